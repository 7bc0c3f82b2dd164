/*
 * Three fixed viewport presets, each tying a name to one ViewportSize.
 */
package c.c.b.a.j.presets;

public enum Resolution {

    LIVE(new ViewportSize(64, 108, 128, 64, 108)),

    HI_RES(new ViewportSize(64, 116, 128, 64, 116)),

    UI(new ViewportSize(128, 128, 128, 128, 128));

    public final ViewportSize size;

    Resolution(ViewportSize size) {
        this.size = size;
    }
}
