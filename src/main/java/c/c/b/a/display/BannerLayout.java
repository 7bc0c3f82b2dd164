/*
 * Immutable holder of banner measurements and fonts; LayoutManager compares its spacing and font
 * set to decide when to build a new one.
 */
package c.c.b.a.display;

public class BannerLayout {

    public final FontManager.FontSet fonts;

    public final float margin;

    public final float spacing;

    public final float height;

    public final float textSize;

    /**
     * The argument order differs from the field order: textSize comes before height.
     */
    public BannerLayout(float margin, float spacing, float textSize, float height, FontManager.FontSet fonts) {
        this.margin = margin;
        this.textSize = textSize;
        this.spacing = spacing;
        this.height = height;
        this.fonts = fonts;
    }

}
