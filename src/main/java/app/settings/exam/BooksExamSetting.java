/*
 * Exam-mode books switch under "examModeBooksPref", defaulting to true; the constructor saves back
 * the stored value, or true when absent, so the key is written at construction.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class BooksExamSetting extends BooleanChoicePreference {

    public BooksExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeBooksPref", registry, R.string.settings_exam_mode_books, R.string.settings_exam_mode_books_disable, R.string.settings_exam_mode_books_enable);

        this.setDefaultValue(true);
        this.saveBoolean(preferences.getBoolean("examModeBooksPref", true));
    }
}
