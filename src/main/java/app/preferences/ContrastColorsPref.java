/*
 * A string preference under "listMagContrastColorsPref". The constructor fills its value with the
 * black-white and white-black scheme names, in that order and joined by a comma, and copies the
 * same text to the static currentColors.
 */
package app.preferences;

import android.content.SharedPreferences;

import app.settings.prefs.ColorSchemePreference;
import app.settings.prefs2.StringPref;

public class ContrastColorsPref extends StringPref {
	public static String currentColors = "";

	public static final String DEFAULT_COLORS = ColorSchemePreference.ColorScheme.BLACK_WHITE.name();

	public ContrastColorsPref(SharedPreferences p, PrefsRegistry r) {
		super(p, "listMagContrastColorsPref", r);
		currentColors = DEFAULT_COLORS;
		currentColors +=  ",";
		currentColors +=  ColorSchemePreference.ColorScheme.WHITE_BLACK.name();
		// The field is assigned directly, so the constructor never reads this key's stored value.
		value = currentColors;
	}
}
