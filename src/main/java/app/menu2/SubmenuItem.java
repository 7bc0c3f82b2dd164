/*
 * Menu node that holds child items, hands out the enabled ones, and speaks its name and item count
 * when entered. addChild links each child back to this parent and counts the selectable ones.
 * getItems caches the enabled subset in visibleChildren until invalidate or clearChildren empties
 * it. The value, the custom title and the input count together decide the spoken name and the
 * banner layout.
 */
package app.menu2;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.MenuListView;
import com.tallavia.prodigiupdater.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Vector;

import app.menu.MenuNavigator;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;
import app.speech.verbosity.SpeechManager;
import tts.client.TtsApi;
import tts.service.Interruptibility;

public class SubmenuItem extends BaseMenuItem implements MenuContainer {
    
	/**
	 * All children in insertion order, including disabled ones.
	 */
	public final Vector<MenuItem> children = new Vector<MenuItem>();
	/**
	 * Cache of enabled children, filled lazily by getItems; children added after it is filled stay
	 * out of it until it is cleared.
	 */
	public final Vector<MenuItem> visibleChildren = new Vector<MenuItem>();
    /**
     * When non-null, getHeading returns it instead of title.
     */
    public LocalizedString customTitle = null;
	public LocalizedString value = LocalizedString.EMPTY;
	public boolean enabled = true;
	public boolean expanded = false;

	/**
	 * Number of selectable items in this menu
	 */
	public int inputCount = 0;

	@Override
	public Vector<MenuItem> getItems() {
		// Rebuilt only when empty, so a change in a child's enabled state shows only after
		// invalidate; if every child is disabled, the scan repeats on each call.
		if (visibleChildren.isEmpty()) {
			for (final MenuItem child : children) {
				if (!child.isEnabled()) {
					continue;
				}
				visibleChildren.add(child);
			}
		}
		return visibleChildren;
	}

	@Override
	public LocalizedString getSummary() {
		return value;
	}

	public void announceState() {
		// Do nothing
	}

	@Override
	public void attach(final TtsApi ttsContext, final MenuContainer parent, final MenuItem child) {

        // Pending speech is flushed so the parent name leads. The count follows only for two or
        // more items, and the entered child is announced last.
        ttsContext.flush();
        // First, announce the parent menu title
        ttsContext.speak(parent.getName(), true, Interruptibility.UNINTERRUPTIBLE_IN_CONTEXT);

		final int count = parent.getItems().size();
		if (1 < count) {
		    announceCount(ttsContext, count);
		}
		
        SpeechManager.getStrategy().announceClick(child);
	}

	@Override
	public boolean activate(final boolean longClick) {
		return false;
	}

	@Override
	public LocalizedString getHeading() {
	    return customTitle == null ? title : customTitle;
	}
	
	public void addChild(final MenuItem item) {
		// The parent is linked before the child is stored. isSelectable is checked only at this
		// point, so later changes are not reflected in inputCount.
		item.setParent(this);
		children.add(item);
		if (item.isSelectable()) {
			inputCount++;
		}
	}

	public void clearChildren() {
	    children.clear();
	    visibleChildren.clear();
	    inputCount = 0;
	}

	public void announceCount(final TtsApi ttsContext, final int count) {
	    // Announce the number of items.
        final ProdigiResources rH = CommonApplication.resourceHelper;
        // count must be at least 1, because entry count minus 1 is read from this array.
        final LocalizedString[] itemsCount = rH.getLocalizedArray(R.array.settings_items_quantities);
        
        // Fall back to the number when there is no spoken quantity for it
        final String itemsDisplay;
        // e.g. count 3 reads index 2 when the array has more than two entries, and otherwise
        // speaks "3"; the plural word for the count follows either way.
        if (count - 1 < itemsCount.length) {
            itemsDisplay = itemsCount[count - 1].display;
        } else {
            itemsDisplay = String.valueOf(count);
        }
        final String itemsText = rH.getQuantityString(R.plurals.settings_announce_afterItem, count);
        final String verbosityString = itemsDisplay + " " + itemsText;
        ttsContext.speak(verbosityString, false, Interruptibility.UNINTERRUPTIBLE_IN_CONTEXT);
	}

	public void setValueByIndex(final int index) {
		value = CommonApplication.resourceHelper.getLocalized(index);
	}

	@Override
	public String getName() {
	    // Check if there is any values to speak.
		String name = getHeading().display;
		// The value is appended only when its display text is non-empty, e.g. heading "Voice" and
		// value "Fast" give "Voice Fast".
		if (!value.display.isEmpty()) {
		    name += " " + value.display;
		}

		// A menu without arrow is announced by its name only.
		if (this.getType().equals(MenuType.MENU_NO_ARROW)) {
			// This class itself reports MENU_NO_ARROW and gets the plain name; a subclass
			// reporting another type, such as ArrowMenuItem with MENU, gets the name inserted into
			// the localized menu announcement.
			return name;
			// Otherwise the name goes into the menu announcement.
		} else {
            return String.format(
                    CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_menu).display, name);
		}
	}

	@Override
	public MenuType getType() {
		return MenuType.MENU_NO_ARROW;
	}

    @Override
	public MenuListView.BannerMode getListLayout() {
        // Identity comparison, so only the shared EMPTY instance counts as having no value; when
        // both apply, a value takes precedence over inputs.
        if (value != LocalizedString.EMPTY) {
            return MenuListView.BannerMode.TWO_LINE_TITLE;
        } else if (inputCount > 0) {
            return MenuListView.BannerMode.INPUT;
        } else {
            return MenuListView.BannerMode.REGULAR;
        }
    }

    @Override
    public LocalizedString getCurrentTitle() {
        return LocalizedString.EMPTY;
    }

	@Override
	public void onLeave() {
		refresh();
	}

	@Override
	public boolean hasBackButton() {
		return enabled;
	}

    @Override
    public String toString() {
        return "SubmenuItem [" + this.getHeading() + "]";
    }

    @Override
    public boolean isRoot() {
        // Follows expanded, while isExpanded below always returns false.
        return this.expanded;
    }

    @Override
    public Collection<MenuContainer> getSubMenus() {
        final LinkedList<MenuContainer> subMenus = new LinkedList<MenuContainer>();
        // Collects only direct children that are containers, not deeper levels.
        for (final MenuItem child : children) {            
            if (child instanceof MenuContainer) {
                subMenus.add((MenuContainer) child);
            }            
        }        
        return subMenus;
    }

    @Override
    public boolean isExpanded() {
        return false;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public boolean toggle(boolean reverse) {
        return false;
    }

    @Override
    public void invalidate() {
        // Clears only the visible cache; children and inputCount stay, and the next getItems
        // rebuilds the cache.
        visibleChildren.clear();
    }

    public SubmenuItem(final int resId) {
		// customTitle stays null, so the heading comes from title.
		super(resId, MenuNavigator.OPEN_SUBMENU_ACTION);
	}

    public SubmenuItem(final LocalizedString title) {
        super (title, MenuNavigator.OPEN_SUBMENU_ACTION);
        // Also stored as customTitle, so getHeading returns this same string.
        customTitle = title;
    }
}
