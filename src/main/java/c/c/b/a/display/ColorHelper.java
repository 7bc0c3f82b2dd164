/*
 * Color helpers for the selected color scheme.
 */
package c.c.b.a.display;

import android.animation.ArgbEvaluator;

import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.settings.prefs.ColorSchemePreference.ColorSchemeItem;

public class ColorHelper {

    /**
     * Interpolates 35% of the way from the scheme's menu text color toward its menu background
     * color; it throws a cast exception if the item is not a ColorScheme.
     */
    public static int evaluateColor(ColorSchemeItem scheme) {
        return (int) evaluator.evaluate(0.35f, ((ColorScheme) scheme).menuText, ((ColorScheme) scheme).menuBackground);
    }

    public static ColorSchemeItem currentColorScheme() {
        return SettingsManager.getInstance().colorScheme.getSelectedScheme();
    }

    public final static ArgbEvaluator evaluator = new ArgbEvaluator();
}
