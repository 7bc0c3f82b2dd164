/*
 * The left-edge swipe checkbox, stored under "leftEdgePref". It defaults to on only when
 * AccessibilityFlags.useColorMenu is false, so that flag decides its starting state.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.ui.events.AccessibilityFlags;

import com.tallavia.prodigiupdater.R;

public class LeftEdgePref extends GesturePref {

    public LeftEdgePref(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "leftEdgePref", registry, R.string.settings_gestures_swipe_left);
        setDefaultValue(!AccessibilityFlags.useColorMenu);
    }

}
