/*
 * Exam-mode setting for exiting to Android, stored under "examModeExitToAndroidPref" with a title
 * and two choice labels; its behaviour comes from DisableExitPreference, and no default is set
 * here.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.DisableExitPreference;

import com.tallavia.prodigiupdater.R;

public class ExitToAndroidExamSetting extends DisableExitPreference {

    public ExitToAndroidExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeExitToAndroidPref", registry, R.string.settings_exam_mode_exit_to_android, R.string.settings_exam_mode_exit_to_android_disable, R.string.settings_exam_mode_exit_to_android_enable);
    }

}
