/*
 * Exam duration in hours as a float, stepped by half an hour between 0.5 and 8 with wrap-around at
 * both ends, and spoken as hours, minutes or both. ExamModeGroup adds the whole hours and
 * getMinuteFraction to the start time to find when the exam ends.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.FloatPreference;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class DurationExamSetting extends FloatPreference {

    public DurationExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeDurationPref", registry, R.string.settings_exam_mode_duration);
        this.setDefaultValue(2f);
    }

    @Override
    public boolean activate(boolean withState) {
        float newValue = getValue();
        newValue += 0.5f;
        // Stepping past 8 wraps to 0.5; for example, 8 + 0.5 = 8.5 saves 0.5.
        if (newValue > 8f) {
            //jump back to start
            saveFloat(0.5f);
        } else {
            saveFloat(newValue);
        }
        return true;
    }

    @Override
    public boolean toggle(boolean isChecked) {
        float newValue = getValue();
        newValue -= 0.5f;
        // Stepping below 0.5 wraps to 8; for example, 0.5 - 0.5 = 0 saves 8.
        if (newValue < 0.5f) {
            //jump over end
            saveFloat(8f);
        } else {
            saveFloat(newValue);
        }
        return true;
    }

    public int getMinuteFraction() {
        float decimal = getValue();
        // The fractional part times 100 gives 0 or 50 for half-hour steps, and 50 is turned into
        // 30 minutes; for example, 1.5 gives 30.
        int minuteBase = Math.round(decimal % 1 * 100);
        if (minuteBase == 50) {
            minuteBase = 30;
        }
        return minuteBase;
    }

    @Override
    public LocalizedString getCurrentTitle() {
        ProdigiResources res = CommonApplication.resourceHelper;
        int hours = getValue().intValue();
        int minutes = getMinuteFraction();
        // For example, 2.0 reads as 2 hours, 0.5 as 30 minutes, and 1.5 as 1 hour and 30 minutes.
        if (hours != 0 && minutes == 0) {
            return LocalizedString.formatWith(
                    res.getLocalized(R.string.settings_exam_mode_duration_hours),
                    hours);
        } else if (minutes != 0 && hours == 0) {
            return LocalizedString.formatWith(
                    res.getLocalized(R.string.settings_exam_mode_duration_minutes),
                    minutes);
        } else {
            return LocalizedString.formatWith(
                    res.getLocalized(R.string.settings_exam_mode_duration_time),
                    hours,
                    minutes);
        }
    }

    @Override
    public boolean isHighlighted() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
