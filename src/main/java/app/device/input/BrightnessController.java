/*
 * Shows screen brightness as a menu item: activate steps it up and toggle steps it down by 5
 * percent. The title shows the current percentage. Every read and write goes straight to the
 * system screen_brightness setting on its 0-255 scale, converted to and from percent, so the
 * object keeps no brightness state.
 */
package app.device.input;

import android.provider.Settings;

import app.menu2.BaseMenuItem;
import app.menu2.MenuType;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

public class BrightnessController extends BaseMenuItem {
    public BrightnessController(PrefsRegistry registry) {
        super(R.string.settings_screen_brightness, null);
        // The key is fixed, so only the first instance registers itself and later instances stay
        // out of the registry.
        if (!registry.items.containsKey("BrightnessController")) {
            registry.items.put("BrightnessController", this);
        }
    }

    /**
     * Raises brightness by 5 percent. Past 100 it wraps to 1 when cycle is true; otherwise it
     * clamps to 100. It returns false only when the start was exactly 100, so 98 becomes 100 and
     * still returns true.
     */
    @Override
    public boolean activate(boolean cycle) {
        boolean changed = true;
        int brightnessPercent = getBrightnessPercent() + 5;
        if (brightnessPercent > 100) {
            if (cycle) {
                brightnessPercent = 1;
            } else {
                if (brightnessPercent == 105) {
                    changed = false;
                }
                brightnessPercent = 100;
            }
        }
        setBrightnessPercent(brightnessPercent);
        return changed;
    }

    public int getBrightnessPercent() {
        int brightness;
        try {
            // For example a raw 128 gives round(50.2) = 50 percent, and the fallback of 60 used
            // when the setting is missing gives 24.
            brightness = Settings.System.getInt(CommonApplication.context.getContentResolver(), "screen_brightness");
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            brightness = 60;
        }
        return Math.round((brightness / 255.0f) * 100.0f);
    }

    /**
     * For example 47 gives round(9.4) = 9, then 90 / 2 = 45, which is written as round(114.75) =
     * 115; any value of 1 or less, including 0, is written as 1 percent, that is 3.
     */
    public final void setBrightnessPercent(int percent) {
        // Snaps the percentage to a multiple of 5 (minimum 1) and converts it to the 0-255 range
        int brightness = Math.round((percent > 1 ? Math.round((percent * 2) / 10.0f) * 10 / 2 : 1) / 100.0f * 255.0f);
        // Manual mode is set first so that the level written next takes effect rather than being
        // overridden by automatic brightness.
        Settings.System.putInt(CommonApplication.context.getContentResolver(), "screen_brightness_mode", Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(CommonApplication.context.getContentResolver(), "screen_brightness", brightness);
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return true;
    }

    @Override
    public boolean toggle(boolean cycle) {
        int brightnessPercent = getBrightnessPercent();
        if (brightnessPercent == 1) {
            return false;
        }
        // A start of 5 gives 0, which passes this check and is written as 1 percent by
        // setBrightnessPercent; only starts below 5 reach the clamp.
        int lowered = brightnessPercent - 5;
        if (lowered < 0) {
            lowered = 1;
        }
        setBrightnessPercent(lowered);
        return true;
    }

    @Override
    public MenuType getType() {
        return MenuType.ITEM;
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return new LocalizedString(getBrightnessPercent() + "%");
    }
}
