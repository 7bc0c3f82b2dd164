/*
 * Wraps a menu item so it can sit in a menu as a ConfigurableList, passing almost every call on to
 * that item. Only the parent container, an optional group action and the override action are held
 * here. The ConfigurableList methods cast the item to that interface, so the item must implement
 * it or those calls throw ClassCastException.
 */
package app.settings.prefs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.menu.MenuItemAction;
import app.menu.MenuTouchProvider;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.preferences.ConfigurableList;
import app.speech.verbosity.LocalizedString;
import tts.client.TtsClientApi;

import java.util.Objects;

public class PreferenceItemWrapper implements ConfigurableList {

	public final MenuItem delegate;
	public MenuContainer parent;
	/**
	 * When set, this replaces the item's own action in getAction.
	 */
	public MenuItemAction group;

	public PreferenceItemWrapper(MenuItem delegate) {
		this.delegate = delegate;
	}

	@Override
	public MenuItemAction getAction() {
		return group != null ? group : delegate.getAction();
	}

	@Override
    public MenuItemAction getOverrideAction() {
		// Always null, whatever the wrapped item would return.
		return null;
	}

	/**
	 * The parent is kept on the wrapper only; the wrapped item's own parent is not changed.
	 */
	@Override
	public void setParent(MenuContainer parent) {
		this.parent = parent;
    }

	@Override
	public MenuContainer getParent() {
		return parent;
	}

	/**
	 * Like getEntries and select, this needs the wrapped item to be a ConfigurableList.
	 */
	@Override
	public boolean isAlwaysSpoken() {
		return ((ConfigurableList) delegate).isAlwaysSpoken();
	}

	@Override
	public Iterable<LocalizedString> getEntries() {
		return ((ConfigurableList) delegate).getEntries();
	}

	@Override
	public String getContentDescription() {
		return delegate.getContentDescription();
	}

	@Override
	public MenuItemAction getDefaultAction() {
		return delegate.getDefaultAction();
	}

	@Override
	public MenuType getType() {
		return delegate.getType();
	}

	@Override
	public String getTitle() {
		return delegate.getTitle();
	}

	@Override
	public LocalizedString getTitleText() {
		return delegate.getTitleText();
	}

	@Override
	public void bindView(View view, ColorSchemePreference.ColorScheme scheme, boolean isTwoWay, boolean isFullMenu, MenuTouchProvider menuWithTouch) {
		delegate.bindView(view, scheme, isTwoWay, isFullMenu, menuWithTouch);
	}

	@Override
	public void onRelease() {
		delegate.onRelease();
	}

	@Override
	public boolean isHighlighted() {
		return delegate.isHighlighted();
	}

	@Override
	public boolean isExpandable() {
		return delegate.isExpandable();
	}

	@Override
	public boolean isVisible() {
		return delegate.isVisible();
	}

	@Override
	public String toString() {
		return PreferenceItemWrapper.class.getSimpleName() + "[" + getTitle() + "]";
	}

	@Override
	public boolean isEnabled() {
		return delegate.isEnabled();
    }

	@Override
	public LocalizedString getCurrentTitle() {
		return delegate.getCurrentTitle();
	}

	@Override
	public boolean isChecked() {
		return delegate.isChecked();
	}

	@Override
	public boolean isSelectable() {
		return delegate.isSelectable();
	}

	@Override
	public View createView(Context context, LayoutInflater inflater, ViewGroup listView) {
		return delegate.createView(context, inflater, listView);
	}

	/**
	 * Equality and hashCode depend only on the wrapped item, so two wrappers around equal items
	 * are equal even when their parents or groups differ. For PreferenceItem delegates, that means
	 * the same type and key.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof PreferenceItemWrapper)) {
			return false;
		}
		PreferenceItemWrapper other = (PreferenceItemWrapper) obj;
		return Objects.equals(delegate, other.delegate);
	}

	@Override
	public int hashCode() {
		return Objects.hash(delegate);
	}

	@Override
	public boolean activate(boolean isPressed) {
		return delegate.activate(isPressed);
	}

	@Override
	public boolean toggle(boolean isPressed) {
		return delegate.toggle(isPressed);
	}

	@Override
	public void select(int entryIndex) {
		((ConfigurableList) delegate).select(entryIndex);
	}
	
	@Override
	public void speakTitle(TtsClientApi tts, boolean forceTTS) {
		delegate.speakTitle(tts, forceTTS);
	}

	@Override
	public void speak(TtsClientApi tts, boolean forceTTS) {
		delegate.speak(tts, forceTTS);
	}
}
