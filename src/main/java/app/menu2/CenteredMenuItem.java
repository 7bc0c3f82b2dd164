/*
 * A fixed-title row drawn with a centred layout. It has no subtitle, and both activate and toggle
 * report false.
 */
package app.menu2;

import app.menu.MenuNavigator;
import app.speech.verbosity.LocalizedString;
import com.tallavia.prodigiupdater.R;

public class CenteredMenuItem extends BaseMenuItem {


	public CenteredMenuItem(LocalizedString title) {
		// Always given SCROLL_ACTION as its action.
		super(title, MenuNavigator.SCROLL_ACTION);
	}

	@Override
	public MenuType getType() {
		return MenuType.CENTERED_ITEM;
	}

	public int getLayoutId() {
		return R.layout.menu_item_centered;
	}


	@Override
	public LocalizedString getCurrentTitle() {
		return LocalizedString.EMPTY;
	}

	@Override
	public boolean activate(boolean toNext) {
		return false;
	}

	@Override
	public boolean toggle(boolean cw) {
		return false;
	}

}
