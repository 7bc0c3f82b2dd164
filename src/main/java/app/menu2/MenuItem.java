package app.menu2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.menu.MenuItemAction;
import app.menu.MenuTouchProvider;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.speech.verbosity.LocalizedString;
import tts.client.TtsClientApi;

public interface MenuItem {

	/**
	 * Title with the current state text appended when there is one.
	 */
	String getTitle();

	/**
	 * A {@link LocalizedString} corresponding to the title of this menu item.
	 * @return The string.
	 */
	LocalizedString getTitleText();

	/**
	 * Returns true if the menu item has sub options available
	 * @return true if the menu item has sub options available
	 */
	boolean isExpandable();

	boolean isSelectable();

	boolean isHighlighted();

	boolean isVisible();

	MenuContainer getParent();


	boolean isChecked();

	/**
	 * Returns the contextual sub-title corresponding to the item's state.
	 * @return The string or null.
	 */
    LocalizedString getCurrentTitle();

	MenuType getType();


	/**
	 * Returns whether activation should count as handled.
	 */
	boolean activate(boolean toNext);

	/**
	 * Returns whether the state changed.
	 */
	boolean toggle(boolean next);


	View createView(Context context, LayoutInflater inflater, ViewGroup parent);

	void bindView(View view, ColorScheme scheme, boolean useBold, boolean underlined, MenuTouchProvider touchProvider);

	void onRelease();

	MenuItemAction getAction();

	MenuItemAction getOverrideAction();

	MenuItemAction getDefaultAction();

	boolean isEnabled();


	void speak(TtsClientApi ttsApi, boolean interrupt);

	void speakTitle(TtsClientApi ttsApi, boolean interrupt);

	String getContentDescription();

    /**
     * The parent may be held weakly, so getParent() can return null.
     */
    void setParent(MenuContainer parent);
}
