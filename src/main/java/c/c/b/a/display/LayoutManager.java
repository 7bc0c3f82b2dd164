package c.c.b.a.display;

import app.ui.events.AccessibilityFlags;
import app.preferences.SettingsManager;
import app.settings.prefs.FontSizePreference;
import app.settings.prefs.IntPreference;

public class LayoutManager {
    /**
     * Singleton instance.
     */
    public static LayoutManager instance = null;

    /**
     * Lazy singleton created under the class lock.
     */
    public static LayoutManager getInstance() {
        synchronized (LayoutManager.class) {
            if (instance == null)
                instance = new LayoutManager();
        }
        return instance;
    }

    /**
     * Cached banner layout, rebuilt when the text unit or the font set changes.
     */
    public BannerLayout layout = null;

    public BannerLayout getLayout() {
        // Spacing is always set from getTextUnit, so a change in the large text setting rebuilds
        // the layout; so does a language change that needs another font set.
        if (this.layout == null || getTextUnit() != this.layout.spacing
                || this.layout.fonts != FontManager.getInstance().currentFontSet()) {
            int height = ScreenInfo.rawScreenHeight;
            // Integer division first: a raw height of 1080 gives 216, times 0.5 is 108.
            float margin = height / 5 *
                    (AccessibilityFlags.compactBanner ? 0.46F : 0.5F);

            if (SettingsManager.getInstance().language.isArabic())
                margin *= HC_MARGIN_SCALE;
            float spacing = getTextUnit();

            IntPreference fontSizePreference = SettingsManager.getInstance().fontSize;
            // The font size index must be within the FontSize values or this throws.
            final float fontSize = height
                    / FontSizePreference.FontSize.values()[fontSizePreference.getValue()].scale
                    * FONT_HEIGHT_FROM_SPACING;

            float textSize;
            final float maxFontSize = height / BANNER_MAX_FONT_SIZE_DIVISOR;
            final float minFontSize = height / BANNER_MIN_FONT_SIZE_DIVISOR;
            // Clamped to between a tenth and a third of the raw height; for 1080 that is 108 to
            // 360.
            textSize = fontSize > maxFontSize ? maxFontSize :
                    (fontSize < minFontSize ? minFontSize : fontSize);
            // For 1080 with normal text this is 180 times 0.9, about 162.
            float cellHeight = getTextUnit() * CELL_HEIGHT_FROM_SPACING;

            FontManager.FontSet fonts = FontManager.getInstance().currentFontSet();
            this.layout = new BannerLayout(margin, spacing, textSize, cellHeight, fonts);
        }

        return this.layout;
    }

    /**
     * Gets a base unit of measurement used for various banner-related layout elements.
     *
     * @return a sixth of the raw screen height
     */
    public float getBaseUnit() {
        return (float)ScreenInfo.rawScreenHeight / UNIT_DIVISOR;
    }

    public final float getTextUnit() {
        if (SettingsManager.getInstance().language.isArabic()) {
            // Large text gives base unit times 1.25 times 0.935, about 1.17 times the base.
            return getBaseUnit() * HC_UNIT_SCALE * HC_TEXT_SCALE;
        } else {
            return getBaseUnit();
        }
    }

    private static final float UNIT_DIVISOR = 6.0f;

    private static final float HC_UNIT_SCALE = 1.25f;

    public static final float HC_TEXT_SCALE = 0.935f;

    // Heights from spacing
    public static final float FONT_HEIGHT_FROM_SPACING = 0.8f;
    public static final float CELL_HEIGHT_FROM_SPACING = 0.9f;

    private static final int BANNER_MAX_FONT_SIZE_DIVISOR = 3;

    private static final int BANNER_MIN_FONT_SIZE_DIVISOR = 10;

    private static final float HC_MARGIN_SCALE = 1.25f;
}
