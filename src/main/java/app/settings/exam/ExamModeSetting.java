/*
 * Exam mode on/off switch under "examModePref", defaulting to off and saved back at construction.
 * getValue reports false whenever the interface is not in a simplified mode, whatever is stored,
 * so exam restrictions apply only in those modes.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.preferences.SettingsManager;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class ExamModeSetting extends BooleanChoicePreference {
    public ExamModeSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModePref", registry, R.string.settings_exam_mode, R.string.settings_exam_mode_on, R.string.settings_exam_mode_off);

        this.setDefaultValue(false);
        this.saveBoolean(preferences.getBoolean("examModePref", false));
    }

    @Override
    public Boolean getValue() {
        if (!SettingsManager.getInstance().uiMode.isSimplifiedMode()) {
            return false;
        }
        return super.getValue();
    }
}
