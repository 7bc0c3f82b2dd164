/*
 * Checks ThemeUtils.applyFilter on a three-pixel bitmap: black maps to the first color, white to
 * the second, and a transparent pixel stays transparent.
 */
package app.ui.themes;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import c.c.b.a.j.presets.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

    @Test
    public void filterMapsDarkAndLightPixelsThroughTheLookupTableKeepingAlpha() {
        Bitmap icon = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        icon.setPixel(0, 0, Color.BLACK);
        icon.setPixel(1, 0, Color.WHITE);
        icon.setPixel(2, 0, Color.TRANSPARENT);

        // Black comes out red and white comes out green, so the first color argument is used for
        // dark pixels.
        Bitmap out = ThemeUtils.applyFilter(icon, Color.RED, Color.GREEN, Resolution.UI, 128);

        assertEquals(Color.RED, out.getPixel(0, 0));
        assertEquals(Color.GREEN, out.getPixel(1, 0));
        assertEquals(0, Color.alpha(out.getPixel(2, 0)));
    }
}
