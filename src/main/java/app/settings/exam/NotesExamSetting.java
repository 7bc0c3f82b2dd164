/*
 * Exam-mode notes switch under "examModeNotesPref", defaulting to true and saved back at
 * construction. It can be changed only while the interface is in standard mode with the vendor
 * flag on, as reported by the shared UiModeSetting.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.preferences.SettingsManager;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class NotesExamSetting extends BooleanChoicePreference {

    public NotesExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeNotesPref", registry, R.string.settings_exam_mode_notes, R.string.settings_exam_mode_notes_disable, R.string.settings_exam_mode_notes_enable);

        this.setDefaultValue(true);
        this.saveBoolean(preferences.getBoolean("examModeNotesPref", true));
    }

    @Override
    public boolean isEnabled() {
        return SettingsManager.getInstance().uiMode.isStandardMode();
    }
}
