/*
 * Turns a stored threshold percent and polarity into a color table for a two-color thresholding
 * display. applyState steps the "threashold" property by 5 and maps it into a 38–178 level. It
 * then picks the selected scheme's focus background and text colors in an order set by polarity,
 * and rebuilds cachedColors only when the colors or the level changed. getDescription also writes
 * a level into threshold, and applyState compares against that field, so calling it affects
 * whether the table is rebuilt. The live-size fields and DEFAULT_CONFIG are fixed once at class
 * load.
 */
package app.display.filter;

import android.graphics.Color;

import app.banner.item.BannerItem;
import app.settings.prefs.ColorSchemePreference;
import app.ui.themes.ThemeUtils;
import c.c.b.a.j.presets.Resolution;
import c.c.b.a.j.presets.ViewportSize;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class ThresholdFilter extends BannerItem {
    /**
     * Set in the static block from the live resolution height; passed as the ramp length for
     * general color pairs.
     */
    public static int LIVE_HEIGHT;
    /**
     * Level offsets chosen in HI_RES mode, ordered from the highest percent band to the lowest.
     */
    public static final int[] STEP_OFFSETS = {-8, -4, 0, 4, 8};
    public static int LIVE_WIDTH;
    public static int MIDPOINT;
    /**
     * A level on the 38–178 scale, not a percent; 108 is also the level DEFAULT_CONFIG converts
     * into its default percent.
     */
    public int threshold = 108;
    /**
     * Together with lastSecond and threshold, records the inputs cachedColors was last built from.
     */
    public int lastFirst;
    public int lastSecond;
    public int[] cachedColors = null;
    public final ColorSchemePreference colorScheme;
    /**
     * Only HI_RES adds a band offset to the level; other modes use the level unchanged.
     */
    public Resolution scanMode = Resolution.HI_RES;
    public static final String DEFAULT_CONFIG;

    public ThresholdFilter(ColorSchemePreference colorScheme) {
        this.title = "Threasholding";
        this.colorScheme = colorScheme;
        this.messageIds = new int[]{R.string.settings_brightness};
    }

    public String getLabel() {
        String polarity = (String) ThemeUtils.getJsonValue(this.properties, "polarity");
        return polarity.matches("Positive") ? CommonApplication.resourceHelper.getPlainString(R.string.settings_EnhancedMode_Positive) : CommonApplication.resourceHelper.getPlainString(R.string.settings_EnhancedMode_Negative);
    }

    public String getDescription(int index) {
        StringBuilder builder = new StringBuilder();
        if (index == 0) {
            int percent = (Integer) ThemeUtils.getJsonValue(this.properties, "threashold");
            builder.append(percent);
            builder.append("%");
            // Side effect: the displayed percent is turned into a level and stored in threshold,
            // which applyState later compares with its new level.
            this.threshold = ThemeUtils.interpolatePercent(percent, 38, 178);
        }

        return builder.toString();
    }

    public boolean applyState(int index, boolean increment, boolean wrap) {
        if (index != 0) {
            return false;
        } else {
            int percent = (Integer) ThemeUtils.getJsonValue(this.properties, "threashold");
            int newPercent = 100;
            boolean shouldApply = true;
            if (increment) {
                newPercent = percent + 5;
                // Stepping past 100 wraps to 0 when wrap is set; otherwise nothing is applied and
                // false is returned. The bottom end works the same way with 0 and 100.
                if (newPercent > 100) {
                    if (wrap) {
                        newPercent = 0;
                    } else {
                        newPercent = 100;
                        shouldApply = false;
                    }
                }
            } else {
                newPercent = percent - 5;
                if (newPercent < 0) {
                    if (wrap) {
                        newPercent = 100;
                    } else {
                        newPercent = 0;
                        shouldApply = false;
                    }
                }
            }

            if (shouldApply) {
                // Round to the nearest multiple of 5
                percent = Math.round(newPercent * 2 / 10.0F) * 10 / 2;
                int level = ThemeUtils.interpolatePercent(percent, 38, 178);
                // A negative level falls back to the level of the percent currently stored in the
                // properties.
                if (level < 0) {
                    level = ThemeUtils.interpolatePercent((Integer) ThemeUtils.getJsonValue(this.properties, "threashold"), 38, 178);
                }

                int adjusted = level;
                String polarity = (String) ThemeUtils.getJsonValue(this.properties, "polarity");
                ColorSchemePreference.ColorScheme scheme = this.colorScheme.getSelectedScheme();
                int first;
                int second;
                // Positive polarity puts focusBackground first; a null or any other polarity swaps
                // the pair.
                if (polarity != null && polarity.matches("Positive")) {
                    first = scheme.focusBackground;
                    second = scheme.focusText;
                } else {
                    first = scheme.focusText;
                    second = scheme.focusBackground;
                }

                int value;
                // Rebuilds when no table exists, when either color changed, when the level differs
                // from the stored threshold, or when the level is not positive.
                if (this.cachedColors == null || this.lastFirst != first || this.lastSecond != second || adjusted <= 0 || this.threshold != level) {
                    switch (this.scanMode) {
                        case HI_RES:
                            value = ThemeUtils.toPercent(level, 38, 178);
                            int offset;
                            // Higher percents get a negative offset: 90 and up subtracts 8, 80–89
                            // subtracts 4, 70–79 adds nothing, 60–69 adds 4, and below 60 adds 8.
                            if (value >= 90) {
                                offset = STEP_OFFSETS[0];
                            } else if (value >= 80) {
                                offset = STEP_OFFSETS[1];
                            } else if (value >= 70) {
                                offset = STEP_OFFSETS[2];
                            } else if (value >= 60) {
                                offset = STEP_OFFSETS[3];
                            } else {
                                offset = STEP_OFFSETS[4];
                            }

                            adjusted += offset;
                            break;
                        default:
                            break;
                    }

                    // Blue/yellow pairs use a dedicated contrast table
                    if (first == Color.BLUE && second == Color.YELLOW) {
                        this.cachedColors = ThemeUtils.createContrastLut(LIVE_WIDTH, adjusted, MIDPOINT, false);
                    } else if (first == Color.YELLOW && second == Color.BLUE) {
                        // The reversed order passes true to the same contrast table builder.
                        this.cachedColors = ThemeUtils.createContrastLut(LIVE_WIDTH, adjusted, MIDPOINT, true);
                    } else {
                        // Any other pair gets a ramp from first to second, LIVE_HEIGHT entries
                        // long, built with the adjusted level.
                        this.cachedColors = ThemeUtils.createColorRamp(first, second, LIVE_HEIGHT, adjusted);
                    }

                    int[] colors = this.cachedColors;
                    // Each color expands to four floats: red, green and blue scaled to 0–1, and
                    // alpha fixed at 1. The array is therefore four times the color count.
                    float[] components = new float[colors.length * 4];
                    value = colors.length;
                    int colorIndex = 0;
                    int componentIndex = 0;

                    while (colorIndex < value) {
                        int color = colors[colorIndex];
                        components[componentIndex++] = Color.red(color) / 255.0F;
                        components[componentIndex++] = Color.green(color) / 255.0F;
                        components[componentIndex++] = Color.blue(color) / 255.0F;
                        components[componentIndex++] = 1.0F;

                        ++colorIndex;
                    }

                    // Recorded only after a rebuild, so the next call compares against the inputs
                    // of the table actually built.
                    this.lastFirst = first;
                    this.lastSecond = second;
                    this.threshold = level;
                }

                // The property is stored even when the cached table was reused.
                return this.setProperty("threashold", percent);
            } else {
                return false;
            }
        }
    }

    static {
        // The default percent is derived from level 108, so the default config agrees with the
        // field's initial threshold.
        DEFAULT_CONFIG = (new StringBuilder()).append("{\n \"name\" = \"Threasholding\",\n \"parameters\":\n {\n  \"polarity\": \"Positive\",\n  \"threashold\": ").append(ThemeUtils.toPercent(108, 38, 178)).append(",\n  \"slopeWidth\": 64 }\n}").toString();
        ViewportSize liveSize = Resolution.LIVE.size;
        LIVE_HEIGHT = liveSize.height;
        LIVE_WIDTH = liveSize.width;
        // Center value passed to both contrast table calls.
        MIDPOINT = 128;
    }
}
