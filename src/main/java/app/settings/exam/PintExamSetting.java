/*
 * Plain string preference stored under "examModePintPref", with no labels or default set here;
 * ExamModeGroup creates and refreshes it.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.StringPreference;

public class PintExamSetting extends StringPreference {
    public PintExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModePintPref", registry);
    }
}
