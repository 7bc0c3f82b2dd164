/*
 * The pinch-zoom gesture checkbox, stored under "pinchZoomPref", which is on by default.
 */
package app.preferences;

import android.content.SharedPreferences;

import com.tallavia.prodigiupdater.R;

public class PinchZoomPref extends GesturePref {

    public PinchZoomPref(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "pinchZoomPref", registry, R.string.settings_gestures_pinch_zoom);

        setDefaultValue(Boolean.TRUE);
    }

}
