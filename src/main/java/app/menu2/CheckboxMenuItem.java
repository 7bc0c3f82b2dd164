/*
 * Adds a boolean check state to a row. toggle flips the state, and bindView shows a tinted check
 * mark and adds a checked note to the row's content description when the box is set. Subclasses
 * supply any other behaviour.
 */
package app.menu2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.menu.MenuTouchProvider;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigiupdater.R;

public abstract class CheckboxMenuItem extends BaseMenuItem {

	/**
	 * Flipped by toggle and read by isChecked and bindView. It is not saved anywhere by this
	 * class.
	 */
	public boolean checked;

	public CheckboxMenuItem(LocalizedString title) {
		// A null action makes getAction return SCROLL_ACTION.
		super(title, null);
	}

	public int getLayoutId () {
		return R.layout.menu_item;
	}

	public int getTextViewId() {
		return R.id.menu_item_textView;
	}


	public MenuType getType() {
		return MenuType.CHECKBOX;
	}

	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public LocalizedString getCurrentTitle() {
		return LocalizedString.EMPTY;
	}

	@Override
	public boolean toggle(boolean toNext) {
		// Always reports the toggle as handled. The direction argument is ignored.
		checked = !this.isChecked();
		return true;
	}

	@Override
	public void bindView(View view, ColorScheme scheme, boolean useBold, boolean underlined, MenuTouchProvider touchProvider) {

		super.bindView(view, scheme, useBold, underlined, touchProvider);

		final TextView tv = view.findViewById(R.id.menu_item_textView);

		if (isChecked()) {
			final Drawable checkedDrawable = CommonApplication.resourceHelper.getDrawable(R.drawable.checked);

			final int size = MenuView.ROW_HEIGHT;
			// The check mark is a square as tall as the row.
			checkedDrawable.setBounds(0,0, size, size);
			// Tinted with the same scheme colour used for the text.
			checkedDrawable.setColorFilter(scheme.menuBackground, PorterDuff.Mode.SRC_ATOP);
			tv.setCompoundDrawablesRelative(null, null, checkedDrawable, null);


			final CharSequence titleText = tv.getText();
			final LocalizedString checked = CommonApplication.resourceHelper.getLocalized(R.string.settings_checked);
			// This replaces the row description that bindText set. The title and checked text are
			// joined without a separator.
			view.setContentDescription(titleText + checked.display);
		} else {
			tv.setCompoundDrawablesRelative(null, null, null, null);
			// Set on the TextView; the row's description was set anew by bindText, so a checked
			// note does not remain.
			tv.setContentDescription(tv.getText());
		}
	}
}
