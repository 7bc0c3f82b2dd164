/*
 * Exam start hour as an int from the current hour to 47, where 24 to 47 mean that hour tomorrow.
 * saveValue stores the hour and derives a start day of year and a start minute into two more keys,
 * which ExamModeGroup reads through preferences2. The stepping methods and getCurrentTitle all
 * save through saveValue.
 */
package app.settings.exam;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.settings.prefs.DefaultIntPreference;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Calendar;

public class StartTimeExamSetting extends DefaultIntPreference {

    /**
     * The same SharedPreferences passed to the superclass, exposed so ExamModeGroup can read the
     * day and minute keys.
     */
    public final SharedPreferences preferences2;

    public StartTimeExamSetting(SharedPreferences preferences, PrefsRegistry registry) {
        super(preferences, "examModeStartTimePref", registry, R.string.settings_exam_mode_start_time);
        this.preferences2 = preferences;
    }

    @Override
    public boolean activate(boolean withState) {
        int newValue = getValue();
        newValue++;
        // Steps forward one hour; past 47 it wraps to the current hour, so at 14:00 a stored 47
        // becomes 14.
        if (newValue > 47) {
            //jump back to present hour
            saveValue(getCurrentHour());
        } else {
            saveValue(newValue);
        }
        return true;
    }

    @Override
    public boolean toggle(boolean isChecked) {
        int newValue = getValue();
        newValue--;
        // Steps back one hour; below the current hour it wraps to 47, so at 14:00 a stored 14
        // becomes 47.
        if (newValue < getCurrentHour()) {
            //jump over end, to the last hour of tomorrow
            saveValue(47);
        } else {
            saveValue(newValue);
        }
        return true;
    }

    /**
     * Stores the start hour (values above 23 are hours of the next day) together with
     * the matching start day and minute.
     */
    @Override
    public void saveValue(int start) {
        SharedPreferences.Editor valueEditor = preferences.edit();
        valueEditor.putInt(key, start);
        valueEditor.commit();
        Calendar today = Calendar.getInstance();
        int startDay = today.get(Calendar.DAY_OF_YEAR);
        int startMinute = today.get(Calendar.MINUTE);
        int value = this.getValue();
        // Hours 24 to 47 move the start day to tomorrow; for example, a stored 30 at 14:xx gives
        // tomorrow's day of year and minute 0.
        if (value > 23) {
            value = value - 24;
            today.add(Calendar.DAY_OF_YEAR, 1);
            startDay = today.get(Calendar.DAY_OF_YEAR);
        }
        // The current minute is kept only when starting this hour today, so "now" starts
        // immediately. Any other hour, this hour tomorrow too, starts at minute 0.
        if (start != getCurrentHour()) {
            startMinute = 0;
        }
        SharedPreferences.Editor editor = this.preferences2.edit();
        editor.putInt("examModeStartTimeDayPref", startDay);
        editor.putInt("examModeStartTimeMinutePref", startMinute);
        editor.apply();
    }

    @Override
    public int getDefaultValue() {
        return getCurrentHour();
    }

    public int getCurrentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public LocalizedString getCurrentTitle() {
        ProdigiResources res = CommonApplication.resourceHelper;
        int storedValue = getValue();
        // Values above 47 are reset to the current hour. Hours at or before now read as now, and
        // earlier ones are saved up to the current hour, so 9 at 14:xx saves 14.
        if (storedValue > 47) {
            storedValue = getCurrentHour();
            saveValue(storedValue);
        }
        if (storedValue <= getCurrentHour()) {
            if (storedValue < getCurrentHour()) {
                saveValue(getCurrentHour());
            }
            return res.getLocalized(R.string.settings_TimeSelector_now);
        } else {
            // Hours above 23 are listed as tomorrow with the hour less 24, so 30 reads as tomorrow
            // plus array item 6; later hours today use the array item directly.
            if (storedValue > 23) {
                storedValue -= 24;
                LocalizedString time = res.getLocalizedItem(R.array.settings_TimeSelector, storedValue);
                return LocalizedString.format(res.getLocalized(R.string.settings_TimeSelector_tomorrow), time);
            } else {
                return res.getLocalizedItem(R.array.settings_TimeSelector, storedValue);
            }
        }
    }

    public int getScrollStep() {
        return 8;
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
