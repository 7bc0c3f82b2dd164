package app.preferences;

import android.content.SharedPreferences;

/**
 * Device and product switches that the core app's settings carry; each reads a boolean from the
 * imported file, and an absent key gives a device with a clock and an unrestricted button banner.
 */
public class DeviceSettings {

    public final SharedPreferences preferences;

    public DeviceSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Both banner switches are off when the key is absent, so the banner is neither suppressed nor
     * overridden.
     */
    public boolean suppressesButtonBanner() {
        return preferences.getBoolean("suppressButtonBanner", false);
    }

    public boolean overridesButtonBanner() {
        return preferences.getBoolean("overrideButtonBanner", false);
    }

    public boolean hasClockDisplay() {
        // An absent key counts as on, like the time announcement below.
        return preferences.getBoolean("hasClockDisplay", true);
    }

    public boolean hasTimeAnnouncement() {
        return preferences.getBoolean("hasTimeAnnouncement", true);
    }
}
