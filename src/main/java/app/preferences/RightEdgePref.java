/*
 * The right-edge swipe checkbox, on by default, which also gives the x position where the edge
 * zone starts.
 */
package app.preferences;

import android.content.SharedPreferences;

import c.c.b.a.display.ScreenInfo;

import com.tallavia.prodigiupdater.R;

public class RightEdgePref extends GesturePref {

    public RightEdgePref(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "rightEdgePref", registry, R.string.settings_gestures_swipe_right);
        setDefaultValue(Boolean.TRUE);
    }

    public int getEdgeWidth() {
        // Example: with a raw width of 1080, enabled gives 1080 - 154 = 926; disabled gives the
        // full 1080.
        return getValue() ? ScreenInfo.rawScreenWidth - (ScreenInfo.rawScreenWidth / 7) : ScreenInfo.rawScreenWidth;
    }

}
