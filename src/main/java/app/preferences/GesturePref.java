/*
 * An abstract base for the gesture checkboxes. It adds nothing to CheckBoxPreference, so each
 * subclass supplies only its key, title and default.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.settings.prefs.CheckBoxPreference;

public abstract class GesturePref extends CheckBoxPreference {

    public GesturePref(SharedPreferences preferences, String key, PrefsRegistry registry, int titleResId) {
        super(preferences, key, registry, titleResId);
    }

}
