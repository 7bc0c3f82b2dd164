/*
 * Immutable width and height; for example, LIVE's arguments (64, 108, 128, 64, 108) give width 64
 * and height 64.
 */
package c.c.b.a.j.presets;

public class ViewportSize {
    public final int width;
    public final int height;

    public ViewportSize(int width, int textLabelHeight, int widthAspect, int height, int heightAspect) {
        this.width = width;
        this.height = height;
    }
}
