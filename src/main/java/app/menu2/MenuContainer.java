/*
 * Defines a menu level that lists MenuItem rows and its submenus. It also exposes heading,
 * summary, layout mode and root status. attach takes a TTS API, a parent container and a menu
 * item, and onLeave and invalidate are lifecycle hooks.
 */
package app.menu2;

import app.speech.verbosity.LocalizedString;
import com.tallavia.prodigi.common.menu.MenuListView;
import tts.client.TtsApi;

import java.util.Collection;
import java.util.Vector;

public interface MenuContainer {

	LocalizedString getHeading();

	LocalizedString getSummary();

	MenuType getType();

	MenuListView.BannerMode getListLayout();

	boolean isExpanded();

	String getName();

	boolean isRoot();

	Vector<MenuItem> getItems();


	Collection<MenuContainer> getSubMenus();

	void attach(TtsApi tts, MenuContainer parent, MenuItem menuItem);

	void onLeave();

	boolean hasBackButton();

	void invalidate();
}
