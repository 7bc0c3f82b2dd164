/*
 * Exam-mode calculator switch stored under "examModeCalculatorPref", defaulting to true; the
 * constructor reads the stored value, or true when absent, and saves it back through saveBoolean
 * at construction.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class CalculatorExamSetting extends BooleanChoicePreference {

    public CalculatorExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeCalculatorPref", registry, R.string.settings_exam_mode_calculator, R.string.settings_exam_mode_calculator_disable, R.string.settings_exam_mode_calculator_enable);

        this.setDefaultValue(true);
        this.saveBoolean(preferences.getBoolean("examModeCalculatorPref", true));
    }
}
