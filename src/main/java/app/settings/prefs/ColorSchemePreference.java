/*
 * Lets the user pick a menu colour scheme from a list whose order is the declaration order of the
 * ColorScheme enum. Each constant carries an index into the localized name array plus four ARGB
 * colours. getSelectedScheme maps the stored position back to a constant by its ordinal. Stepping
 * uses the inherited ChoicePreference logic with wrapping on, and the item carries the
 * refresh-colors action.
 */
package app.settings.prefs;

import android.content.SharedPreferences;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;
import app.menu.MenuNavigator;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

import java.util.ArrayList;

public class ColorSchemePreference extends ChoicePreference {

	public enum ColorScheme implements ColorSchemeItem {
		 						  //menuBg  menuTxt 	 foc.Bg  foc.Txt
		BLACK_WHITE(0,  			0xFF000000, 0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF),
		WHITE_BLACK(1,  			0xFFFFFFFF, 0xFF000000, 0xFF000000, 0xFFFFFFFF),

		BLACK_GRAY(16,  			0xFF000000, 0xFFCCCCCC, 0xFF000000, 0xFFCCCCCC),
		GRAY_BLACK(17,  			0xFFCCCCCC, 0xFF000000, 0xFF000000, 0xFFCCCCCC),

		BLACK_YELLOW(11,  			0xFF000000, 0xFFFFFF00, 0xFF000000, 0xFFFFFF00),
		YELLOW_BLACK(2,  			0xFFFFFF00, 0xFF000000, 0xFF000000, 0xFFFFFF00),

		BLACK_ORANGE(10,  			0xFF000000, 0xFFFFA500, 0xFF000000, 0xFFFFA500),
		ORANGE_BLACK(3,  			0xFFFFA500, 0xFF000000, 0xFF000000, 0xFFFFA500),

		BLACK_LIGHT_BLUE(9,  		0xFF000000, 0xFF00BFFF, 0xFF000000, 0xFF00BFFF),
		LIGHT_BLUE_BLACK(4,  		0xFF00BFFF, 0xFF000000, 0xFF000000, 0xFF00BFFF),

		BLACK_PURPLE(8,  			0xFF000000, 0xFFA020F0, 0xFF000000, 0xFFA020F0),
		PURPLE_BLACK(5,  			0xFFA020F0, 0xFF000000, 0xFF000000, 0xFFA020F0),

		BLACK_GREEN(7, 				0xFF000000, 0xFF00FF00, 0xFF000000, 0xFF00FF00),
		GREEN_BLACK(6, 				0xFF00FF00, 0xFF000000, 0xFF000000, 0xFF00FF00),

		BLUE_YELLOW(12, 			0xFF0000FF, 0xFFFFFF00, 0xFF0000FF, 0xFFFFFF00),
		YELLOW_BLUE(13, 			0xFFFFFF00, 0xFF0000FF, 0xFF0000FF, 0xFFFFFF00),

		WHITE_BLUE(14, 				0xFFFFFFFF, 0xFF0000FF, 0xFF0000FF, 0xFFFFFFFF),
		BLUE_WHITE(15, 				0xFF0000FF, 0xFFFFFFFF, 0xFF0000FF, 0xFFFFFFFF),

		BEIGE_BLACK(19, 			0xFFB46A55, 0xFF000000, 0xFF000000, 0xFFB46A55),
		BLACK_BEIGE(18, 			0xFF000000, 0xFFB46A55, 0xFF000000, 0xFFB46A55);

		/**
		 * Position of this scheme's name in the localized settings_ColorSchemes array. It is not
		 * the ordinal: BLACK_GRAY, for example, has index 16 but is the third constant.
		 */
		public final int index;
		public final int menuBackground;
		public final int menuText;
		public final int focusBackground;
		public final int focusText;

		ColorScheme(int index, int menuBackground, int menuText,
			int focusBackground, int focusText) {
			this.index = index;
			this.menuBackground = menuBackground;
			this.menuText = menuText;
			this.focusBackground = focusBackground;
			this.focusText = focusText;
		}
	}

	/**
	 * Marker interface with no members, implemented by ColorScheme.
	 */
	public interface ColorSchemeItem {
	}
	
	public ColorSchemePreference(SharedPreferences settings, PrefsRegistry registry) {
		super(settings, "listColorSchemesPref", registry, R.string.settings_color_schemes);
		wrapAround = true;
		action = MenuNavigator.REFRESH_COLORS_ACTION;
	}

	@Override
	public void populateItems(ArrayList<LocalizedString> list) {
		// Names are taken from the resource array by each constant's index, so list position i
		// shows the name of the constant with ordinal i, which getSelectedScheme relies on. The
		// array must have an entry at every index used, up to 19.
		LocalizedString[] colorSchemes = CommonApplication.resourceHelper.getLocalizedArray(R.array.settings_ColorSchemes);
		for (ColorScheme colorScheme : ColorScheme.values()) {
			list.add(colorSchemes[colorScheme.index]);
		}
	}

	/**
	 * The stored value is treated as an ordinal, so reordering the constants changes which scheme
	 * a saved value selects.
	 */
	public ColorScheme getSelectedScheme() {
		return ColorScheme.values()[getValue()];
	}

	@Override
	public int getDefaultValue() {
		// BLACK_WHITE has both index and ordinal 0, so this default means the first list entry
		// under either reading.
		return ColorScheme.BLACK_WHITE.index;
	}
}
