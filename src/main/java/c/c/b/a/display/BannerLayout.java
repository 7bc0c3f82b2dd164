package c.c.b.a.display;

/**
 * Immutable banner metrics plus the font set chosen when it was built.
 */
public class BannerLayout {

    public final FontManager.FontSet fonts;

    public final float margin;

    public final float spacing;

    public final float height;

    /**
     * The third argument is accepted but not stored.
     */
    public BannerLayout(float margin, float spacing, float unused, float height, FontManager.FontSet fonts) {
        this.margin = margin;
        this.spacing = spacing;
        this.height = height;
        this.fonts = fonts;
    }

}
