/*
 * Boolean preference shown as a checkbox row. Its checked state is the stored boolean, its current
 * title is a localized checked or unchecked string, and bindView puts a check icon on the row's
 * text view while checked. The CHECKBOX type also takes part in PreferenceItem equality, so this
 * item never equals an item of another type that has the same key.
 */
package app.settings.prefs;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigiupdater.R;
import app.menu.MenuTouchProvider;
import app.menu2.MenuType;
import app.preferences.PrefsRegistry;
import app.speech.verbosity.LocalizedString;

public abstract class CheckBoxPreference extends BooleanPreference {

	public CheckBoxPreference(SharedPreferences settings, String key, PrefsRegistry registry, int titleId) {
		super(settings, key, registry, titleId);
	}

	@Override
	public void bindView(View listItem, ColorSchemePreference.ColorScheme scheme, boolean isFocused, boolean isFullMenu, MenuTouchProvider menuWithTouch) {
		super.bindView(listItem, scheme, isFocused, isFullMenu, menuWithTouch);
		// Runs after the base binding, so the icon goes on top of what that binding set. In the
		// unchecked branch all four drawables are cleared, which removes an icon left by an
		// earlier checked binding of the same view.
		TextView descriptionView = listItem
				.findViewById(R.id.menu_item_textView);
		if (isChecked()) {
			Drawable on = CommonApplication.resourceHelper.getDrawable(R.drawable.checked);
			// The icon is a square one row high. It is tinted with the scheme's menu background
			// colour through SRC_ATOP, so it follows the selected colour scheme.
			int iconSize = MenuView.ROW_HEIGHT;
			on.setBounds(0, 0, iconSize, iconSize);
			on.setColorFilter(scheme.menuBackground, PorterDuff.Mode.SRC_ATOP);
			// we want to show only the right drawable so pass null for the leftDrawable
			descriptionView.setCompoundDrawablesRelative(null, null, on, null);
		} else {
			descriptionView.setCompoundDrawablesRelative(null, null, null, null);
		}
	}

	@Override
	public MenuType getType() {
		return MenuType.CHECKBOX;
	}

	@Override
	public boolean isChecked() {
		return getValue();
	}

	@Override
	public final LocalizedString getCurrentTitle() {
		return isChecked() ? CommonApplication.resourceHelper.getLocalized(R.string.settings_checked)
				: CommonApplication.resourceHelper.getLocalized(R.string.settings_unchecked);
	}
}
