/*
 * Stores the 12 or 24 hour clock choice as a boolean under clockFormat, defaulting to true. The
 * choice is enabled only when the device settings report a clock display or a time announcement.
 */
package app.device.input;

import android.content.SharedPreferences;

import app.preferences.PrefsRegistry;
import app.preferences.SettingsManager;
import app.settings.prefs.BooleanChoicePreference;

import com.tallavia.prodigiupdater.R;

public class ClockFormatPref extends BooleanChoicePreference {
    public ClockFormatPref(SharedPreferences sharedPreferences, PrefsRegistry registry) {
        super(sharedPreferences, "clockFormat", registry, R.string.settings_clock_format, R.string.format_clock_12, R.string.format_clock_24);
        setDefaultValue(Boolean.valueOf(true));
        // Passes the stored value to saveBoolean at construction, or true when nothing is stored
        // yet.
        saveBoolean(sharedPreferences.getBoolean("clockFormat", true));
    }

    @Override
    public boolean isEnabled() {
        return SettingsManager.getInstance().deviceSettings.hasClockDisplay()
                || SettingsManager.getInstance().deviceSettings.hasTimeAnnouncement();
    }
}
