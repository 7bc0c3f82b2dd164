/*
 * Exam-mode capture and gallery switch under "examModeGalleryPref", defaulting to true; the
 * constructor saves back the stored value, or true when absent, so the key holds a value from
 * construction on.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class GalleryExamSetting extends BooleanChoicePreference {

    public GalleryExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeGalleryPref", registry, R.string.settings_exam_mode_capture_gallery, R.string.settings_exam_mode_capture_gallery_disable, R.string.settings_exam_mode_capture_gallery_enable);

        this.setDefaultValue(true);
        this.saveBoolean(preferences.getBoolean("examModeGalleryPref", true));
    }
}
