/*
 * Submenu that lists the entries of a ConfigurableList as option rows and marks the row whose
 * title matches the list's current title. getItems builds one PreferenceSelectItem per entry the
 * first time the children are empty, and each row calls select with its stored index when chosen.
 * Opening the menu through speechAction anchors on the checked row. A row's default action returns
 * the entry action only when the selection actually changed. Equality and hash use the preference
 * together with the parent menu.
 */
package app.menu2;

import android.util.Log;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Vector;
import java.util.regex.Pattern;

import app.menu.MenuItemAction;
import app.menu.MenuNavigator;
import app.preferences.ConfigurableList;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.common.util.UnicodePatterns;
import tts.service.Interruptibility;

public class PreferenceMenuItem extends ArrowMenuItem {

	public static final String TAG = "c.c.b.a.g.q.o";

	/**
	 * Anchors the navigator on this item within its parent, then on the first checked child by
	 * index, and opens the submenu there; when no child is checked, this action does not open it.
	 */
	public static final MenuItemAction speechAction = new MenuItemAction() {
		@Override
		public void performAction(final MenuNavigator menuNavigator, final MenuItem menuItem, int position) {

            // set the anchor to the parent of the item we are going to display
            menuNavigator.setAnchor(menuItem.getParent(), menuItem, position);

			final PreferenceMenuItem prefMenuItem = (PreferenceMenuItem) menuItem;

			// Set the anchor to the current value
			final Vector<MenuItem> children = prefMenuItem.getItems();
			for (int i = 0; i < children.size(); i++) {
				final MenuItem child = children.get(i);
				if (child.isChecked()) {
					menuNavigator.setAnchor(prefMenuItem, child, i);
					menuNavigator.showMenu(prefMenuItem, true);
					return;
				}
			}
		}
	};

	public final ConfigurableList preference;
	
	public class PreferenceOptionItem extends CheckboxMenuItem {

		@Override
		public boolean activate(final boolean longClick) {
			// Choosing the entry that is already selected does nothing and returns false; any
			// other entry is selected by its index.
			if (isChecked()) {
				return false;
			} else {
				Log.i(TAG, "Item " + index + " selected");
				preference.select(index);
				return true;
			}
		}

		@Override
		public boolean isChecked() {
			// The checked state is derived from the preference's current title and not stored, so
			// entries with equal titles would all read as checked.
			return preference.getCurrentTitle().equals(title);
		}

		@Override
		public void onRelease() {
			preference.onRelease();
		}

		public PreferenceOptionItem(final LocalizedString title, final int index, final MenuItemAction action) {
			super(title);
			this.index = index;
			this.action = action;
		}

		public final int index;

	}
	
	public class PreferenceSelectItem extends PreferenceOptionItem {
		
		@Override
		public MenuItemAction getDefaultAction() {
			// Because selection runs first, the entry action runs only on a change, e.g. choosing
			// the current entry returns the no-op action.
			if (activate(false)) {
				return getAction();
			} else {
				return MenuNavigator.NO_OP_ACTION;
			}
		}

		@Override
		public LocalizedString getCurrentTitle() {
			// Empty, so the row shows no secondary value.
			return LocalizedString.EMPTY;
		}

		public PreferenceSelectItem(final LocalizedString title, final int index, final MenuItemAction action) {
			super(title, index, action);
		}

	}

	public PreferenceMenuItem(final ConfigurableList pref) {
		// pref must also be a BaseMenuItem, since its title resource id is reused; otherwise this
		// cast throws.
		super(((BaseMenuItem) pref).titleResId);
		this.preference = pref;
		// Replaces the inherited open-submenu action, so opening goes through the checked-row
		// anchoring.
		this.action = speechAction;
		updateTitleText();
	}

	@Override
	public Vector<MenuItem> getItems() {
		final Vector<MenuItem> items = super.getItems();
		// Children are built once; later calls return the existing list until it is cleared.
		if (items.isEmpty()) {
			MenuItemAction action = preference.getAction();
			// The no-op and scroll actions are replaced with go-parent, so choosing an entry
			// navigates back to the parent menu.
			if (action == MenuNavigator.NO_OP_ACTION || action == MenuNavigator.SCROLL_ACTION) {
				action = MenuNavigator.GO_PARENT_ACTION;
			}

			int i = 0;
			for (final LocalizedString title : preference.getEntries()) {

				addChild(new PreferenceSelectItem(title, i, action));

				i++;
			}

			// Called again so the newly added children get filtered into the visible list.
			return super.getItems();
		}

		return items;
	}

    @Override
    public void announceState() {
        // The checked announcement is spoken through the settings strategy only when the current
        // strategy treats this item as speakable.
        if (SpeechManager.getStrategy().isSpeakable(this)) {
            final String announcement = CommonApplication.resourceHelper.getLocalized(R.string.settings_checked).display;
            SpeechManager.getStrategyFor("settings_speech_on").speak(
                    announcement, true, Interruptibility.UNINTERRUPTIBLE);
        }
    }

    public final void updateTitleText() {
        final Pattern pattern = UnicodePatterns.TRAILING_COLON_PATTERN;
        // Every match of the shared pattern is removed from both strings, and the result goes into
        // customTitle, which getHeading prefers over title.
        final String speech = pattern.matcher(title.speech).replaceAll("");
        final String display = pattern.matcher(title.display).replaceAll("");
        customTitle = new LocalizedString(speech, display);
    }

    @Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// An exact class check, so no subclass instance is ever equal to a PreferenceMenuItem. The
		// preference and the parent are then compared, and two nulls count as equal.
		if (PreferenceMenuItem.class != obj.getClass()) {
			return false;
		}
		final PreferenceMenuItem other = (PreferenceMenuItem) obj;
		if (preference == null) {
			if (other.preference != null) {
				return false;
			}
		} else if (!preference.equals(other.preference)) {
			return false;
		}
		MenuContainer parent = this.getParent();
		MenuContainer otherParent = other.getParent();
		if (parent == null) {
			if (otherParent != null) {
				return false;
			}
		} else if (!parent.equals(otherParent)) {
			return false;
		}
		return true;
	}

    @Override
    public MenuType getType() {
        return MenuType.PREFERENCE_MENU;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items have the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getParent() == null) ? 0 : getParent().hashCode());
        result = prime * result + ((preference == null) ? 0 : preference.hashCode());
        return result;
    }

    @Override
    public boolean isEnabled() {
        return preference.isEnabled();
    }

	@Override
	public LocalizedString getCurrentTitle() {
		return preference.getCurrentTitle();
	}

    @Override
    public String toString() {
        return "PreferenceMenu [menuTitle=" + this.getHeading() + ", parent=" + this.getParent() + ", preference=" + preference.getClass().getSimpleName() + "]";
    }

    @Override
    public void refresh() {
        super.refresh();
        // The title is derived again after the base refresh, so pattern stripping also applies to
        // refreshed titles.
        updateTitleText();
    }
}
