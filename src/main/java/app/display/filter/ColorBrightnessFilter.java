/*
 * Holds a brightness slope for a banner item, steps it in 5-percent increments through applyState,
 * and rebuilds a 256-entry lookup table that scales each 0–255 channel value by that slope.
 * getDescription and applyState both derive the percent from the shared brightness field, so what
 * is shown matches what is stepped.
 */
package app.display.filter;

import app.banner.item.BannerItem;
import app.ui.themes.ThemeUtils;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class ColorBrightnessFilter extends BannerItem {
    /**
     * Null until the first applied step; afterwards entry i holds i times the slope, clamped to
     * 0–255.
     */
    public int[] lookupTable = null;
    /**
     * Slope applied to channel values; 1.0 leaves them unchanged.
     */
    public float brightness = 1.0f;

    public ColorBrightnessFilter() {
        this.title = "ColorBrightness";
        this.messageIds = new int[]{R.string.settings_brightness};
    }

    @Override
    public String getLabel() {
        return CommonApplication.resourceHelper.getPlainString(R.string.settings_EnhancedMode_Color);
    }

    @Override
    public String getDescription(int index) {
        StringBuilder builder = new StringBuilder();
        if (index == 0) {
            builder.append(ThemeUtils.toPercent(this.brightness, 0.3f, 1.7f));
            builder.append("%");
        }
        return builder.toString();
    }

    @Override
    public boolean applyState(int value, boolean increment, boolean wrap) {
        boolean changed = false;
        if (value != 0) {
            return false;
        }
        // The percent is read back from the stored slope on each call, so no separate percent
        // field has to be kept in sync.
        int currentPercent = ThemeUtils.toPercent(this.brightness, 0.3f, 1.7f);
        int newPercent = 100;
        boolean shouldApply = true;
        if (increment) {
            newPercent = currentPercent + 5;
            // Stepping up from 100 gives 105: with wrap it jumps to 0, otherwise nothing is
            // applied and false is returned.
            if (newPercent > 100) {
                if (wrap) {
                    newPercent = 0;
                } else {
                    shouldApply = false;
                    newPercent = 100;
                }
            }
        } else {
            newPercent = currentPercent - 5;
            if (newPercent < 0) {
                if (wrap) {
                    newPercent = 100;
                } else {
                    shouldApply = false;
                    newPercent = 0;
                }
            }
        }
        if (shouldApply) {
            // Maps 0–100 percent onto a 0.3–1.7 slope: 0 gives 0.3, 50 gives 1.0, 100 gives 1.7.
            float newSlope = (newPercent * 1.4000001f / 100.0f) + 0.3f;
            this.brightness = newSlope;
            int[] lut = new int[256];
            for (int i = 0; i < 256; i++) {
                // With slope 1.7, entry 200 becomes 340 and is clamped to 255; with slope 0.3,
                // entry 200 becomes 60.
                lut[i] = Math.max(Math.min((int) (i * newSlope), 255), 0);
            }
            this.lookupTable = lut;
            float[] optimizedLut = new float[256];
            for (int i = 0; i < 256; i++) {
                optimizedLut[i] = this.lookupTable[i] / 255.0f;
            }
            // The result reports whether setProperty stored the new percent.
            changed = setProperty("slope",  newPercent);
        }
        return changed;
    }
}
