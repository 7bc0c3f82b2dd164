/*
 * Drives a hierarchical menu shown in a MenuView list, moving a selection up and down by adding a
 * pan offset to the list's top visible row. Each registered menu has a MenuItemState (remembered
 * item and on-screen row index) in an insertion-ordered map; showMenu switches menus from that
 * state, and restoreState rebuilds it from a Bundle by iteration order. Selections from list
 * callbacks or key navigation flow through onItemSelected or activateItem into MenuItemAction
 * objects, and several static actions call back into setAnchor and showMenu. A button banner is
 * built lazily for highlighted items and opened or closed around selection changes, switching the
 * list's touch mode and the locator image. A menu and its submenus must go through registerMenu
 * before showMenu reaches them, because showMenu throws for an unregistered menu.
 */
package app.menu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.themes.ThemeUtils;
import app.banner.actions.BannerButtonHandler;
import app.banner.actions.BannerControllerHolder;
import app.banner.actions.BannerState;
import c.c.b.a.display.LayoutManager;
import c.c.b.a.display.ScreenInfo;
import c.c.b.a.display.ColorHelper;
import c.c.b.a.j.banner.ButtonBannerMap;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.menu2.MenuType;
import app.preferences.SettingsManager;
import app.settings.prefs.ColorSchemePreference;
import app.speech.verbosity.AccessibilityEventStrategy;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.speech.verbosity.VerbosityStrategy;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.AbstractMenuActivity;
import com.tallavia.prodigi.common.menu.MenuListView;
import com.tallavia.prodigi.common.menu.MenuView;
import com.tallavia.prodigi.common.ui.VirtualButtonView;
import com.tallavia.prodigi.common.ui.banner.AbstractButtonBanner;
import com.tallavia.prodigi.common.ui.banner.ButtonBannerView;
import com.tallavia.prodigiupdater.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class MenuNavigator implements MenuView.ItemActionListener, MenuListView.ListPositionListener {
    /**
     * Log tag written by refreshColors.
     */
    public static final String TAG = "c.c.b.a.g.j";
    /**
     * Cast to CommonActivity and AbstractMenuActivity in the constructor, initListView and
     * showBannerFor, so the host must be an instance of both or those casts throw
     * ClassCastException.
     */
    public final ViewFinder host;

    /**
     * Iteration order is registration order, which restoreState relies on to match saved array
     * slots and the saved menu key to menus.
     */
    public final MenuStateMap menuStates = new MenuStateMap();
    /**
     * Null until the first showMenu, which is why activateItem, moveUp, moveDown and
     * getCurrentItem check it first.
     */
    public MenuContainer currentMenu;
    /**
     * While true, onItemSelected drops every selection.
     */
    public Boolean locked = Boolean.FALSE;
    /**
     * Null means isTouchMode falls back to the root view's touch mode; the constructor seeds it
     * from the launching intent and resetSelection clears it.
     */
    public Boolean touchMode;

    public final MenuView menuView;
    public final VirtualButtonView backButton;
    public final VirtualButtonView moreOptionsButton;
    public final VirtualButtonView okButton;
    /**
     * Stays null until showBannerFor first builds the banner for a highlighted item.
     */
    public ButtonBannerView bannerView;
    /**
     * Records the item and list position the banner is open for; a position of -1 means none, and
     * closeBanner resets both.
     */
    public MenuAccessibilityListener bannerState;
    /**
     * Looked up again after every list rebuild and may be null for the inflated layout, so every
     * use is null-checked.
     */
    public ImageView locatorImage;

    /**
     * Snaps the list to whole rows when scrolling stops, and closes the banner without focus as
     * soon as the user starts dragging or flinging.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MenuListView lv = (MenuListView) view;
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    View item = lv.getChildAt(0);
                    int y;
                    // If the first visible row is more than half scrolled off the top, the target
                    // becomes the next row: with a 100 px row at y = -70, -70 < -50 gives y = 30,
                    // while y = -30 keeps -30 to realign the same row.
                    if (item.getY() < -item.getHeight() / 2) {
                        y = (int) item.getY();
                        y += item.getHeight();
                    } else {
                        y = (int) item.getY();
                    }
                    // A leftover of 0 or 1 pixel counts as aligned, so only the top item is
                    // reselected and no scroll is posted.
                    if (Math.abs(y) > 1) {
                        // Only auto-scroll if current offset differs from an entire item
                        lv.uiHandler.post(new MenuScrollRunnable(lv, y));
                    } else {
                        lv.reselectTopItem();
                    }
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // Scroll callbacks still queued from the previous settle are dropped before
                    // the banner is closed, so they cannot pull the list back while the user moves
                    // it.
                    lv.cancelPendingCallbacks();
                    closeBanner(false);
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Builds the three virtual buttons and configures both title lines. It then builds the list
     * view variant for the current speech strategy and applies colors last, after every button
     * exists.
     */
    public MenuNavigator(ViewFinder host, MenuView menuView) {
        this.host = host;

        backButton = ((CommonActivity) host).addVirtualBackButton(true);
        moreOptionsButton = ((CommonActivity) host).addVirtualButton(R.layout.virtual_more_options_button);
        okButton = ((CommonActivity) host).addVirtualButton(R.layout.virtual_ok_button);

        // Defaults to touch mode when the intent carries no "startInTouchMode" extra.
        touchMode = ((AbstractMenuActivity) host).getIntent().getBooleanExtra("startInTouchMode", true);

        this.menuView = menuView;
        this.menuView.itemListener = this;
        TextView titleLine1 = menuView.findViewById(R.id.menu_titleLine1);
        titleLine1.setGravity(Gravity.CENTER);
        titleLine1.setSingleLine();
        titleLine1.setHeight(MenuView.ROW_HEIGHT);
        this.menuView.titleView = titleLine1;

        TextView titleLine2 = menuView.findViewById(R.id.menu_titleLine2);
        titleLine2.setGravity(Gravity.CENTER);
        titleLine2.setSingleLine();
        titleLine2.setHeight(MenuView.ROW_HEIGHT);
        this.menuView.subtitleView = titleLine2;

        // No menu is known yet, so the list variant is chosen by asking the strategy about a null
        // menu; showMenu rebuilds the list if the real menu needs the other variant.
        initListView(SpeechManager.getStrategy().isSpeakable(null));

        this.refreshColors();
    }

    /**
     * The click is announced for any in-range index. The row is selected and its default action
     * run only when shouldAnnounce holds, which means a panning list or no touch mode. An index
     * past the end is ignored.
     */
    public void activateItem(int index) {
        if (currentMenu != null) {
            if (index >= currentMenu.getItems().size()) {
                return;
            }
            MenuItem item = currentMenu.getItems().get(index);
            SpeechManager.getStrategy().announceClick(item);
            if (this.shouldAnnounce()) {
                menuView.listView.selectEntry(item);
                MenuItemAction action = item.getDefaultAction();
                if (action != null) {
                    action.performAction(this, item, index);
                }
            }
        }
    }

    public boolean hasVisibleVirtualButton() {
        return (backButton != null && backButton.isShowing())
                || (moreOptionsButton != null && moreOptionsButton.isShowing())
                || (okButton != null && okButton.isShowing());
    }

    /**
     * Registers depth-first, parent before its submenus; this order fixes the numbering that
     * restoreState uses for selectedMenuKey and the saved arrays. Registering a menu again
     * replaces its state with a fresh one, and LinkedHashMap keeps the key's original place in the
     * order.
     */
    public void registerMenu(MenuContainer menu) {
        menuStates.put(menu, new MenuItemState());
        for (MenuContainer submenu : menu.getSubMenus()) {
            registerMenu(submenu);
        }

    }

    /**
     * Returns the list position to put at the top so that the item at position lands on the
     * remembered row. A panning list always uses the leading row count. Otherwise the stored row
     * index is used, and when it is -1 the item is placed by page. With maxVisibleRows 4 the page
     * size is 5, so for 12 items and position 9, 12 - 9 = 3 < 5 and the page start 9 - 9 % 5 = 5
     * is returned directly. With more items left, the leading row count is subtracted instead.
     */
    public final int getItemOffset(MenuItemState menustate, int position) {
        int offset;
        if(menuView.listView.isPanningEnabled()) {
            offset = menuView.listView.getLeadingRows();
        } else {
            offset = menustate.index;
            if(offset == -1) {
                int pageSize = menuView.listView.getMaxVisibleRows() +1;
                if((currentMenu.getItems().size() - position) < pageSize) {
                    return position - (position%pageSize);
                } else {
                    offset = menuView.listView.getLeadingRows();
                }
            }
        }
        return position - offset;
    }

    /**
     * Forgets the remembered item and row so the next showMenu of this menu starts at its first
     * item.
     */
    public void resetMenuState(MenuContainer menu) {
        MenuItemState menustate = menuStates.get(menu);
        if(menustate != null) {
            menustate.item = null;
            menustate.index = -1;
        }
    }

    /**
     * Only acts on an expanded banner. When announcements are off, meaning touch mode without
     * panning, and the banner's item belongs to the current menu, it clears the list entry,
     * redraws that row and puts the pan offset back at its minimum. It then closes the banner and,
     * if BannerState allows selection, leaves list touch mode, restores colors and the locator,
     * and sets BannerState.enabled to false.
     */
    public void closeBanner(boolean focus) {
        if(bannerView != null) {
            if(bannerView.expanded) {
                MenuContainer submenu = null;
                int position = bannerState.position;
                if(position != -1) {
                    submenu = bannerState.item.getParent();
                    bannerState.item = null;
                    bannerState.position = -1;
                    if(!shouldAnnounce()) {
                        if(submenu == currentMenu) {
                            this.menuView.listView.clearEntry(null);
                            this.menuView.refreshItemView(position);
                            menuView.listView.panOffset = menuView.listView.getMinPanOffset();
                        }
                    }
                }
                if(focus) {
                    bannerView.close(true);
                } else {
                    bannerView.close(false);
                }
                if(BannerState.isSelectionAllowed()) {
                    MenuListView listView = this.menuView.listView;
                    listView.touchMode = false;
                    this.menuView.applyColors();
                    if(locatorImage != null) {
                        locatorImage.setVisibility(View.VISIBLE);
                    }
                    BannerState.enabled = false;
                }
            }
        }
    }

    /**
     * Replaces the list view inside its layout with the speech-on (locator) or speech-off variant.
     * The new list gets a fresh adapter and focus state, menuView as its click and long-click
     * listener, this scroll listener, and this object as its position listener. Selection and pan
     * offset start over on the new list, so showMenu repositions it after calling this.
     */
    public final void initListView(boolean showlocator) {
        final LinearLayout layout = host.findViewById(R.id.menu_listView_layout);
        layout.removeAllViews();
        if(showlocator) {
            ((AbstractMenuActivity) host).getLayoutInflater().inflate(R.layout.menu_listview_speech_on, layout);
        } else {
            ((AbstractMenuActivity) host).getLayoutInflater().inflate(R.layout.menu_listview_speech_off, layout);
        }
        MenuListView listView = host.findViewById(R.id.menu_listView);
        MenuFocusState state = new MenuFocusState(this);
        menuView.listView = listView;
        MenuAdapter adapter = new MenuAdapter(menuView.getContext());
        adapter.focusState = state;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(menuView);
        listView.setOnItemLongClickListener(menuView);
        listView.initList();

        locatorImage = host.findViewById(R.id.menu_locator);

        listView.setOnScrollListener(scrollListener);
        listView.positionListener = this;
    }

    /**
     * Clearing the override makes isTouchMode follow the view again before the row under the
     * cursor is activated.
     */
    public final void resetSelection() {
        touchMode = null;
        int selectedIndex = getSelectedIndex();
        activateItem(selectedIndex);
    }

    /**
     * Absolute item index of the cursor: with the top row at item 10 and a pan offset of 2, the
     * selected index is 12.
     */
    public int getSelectedIndex() {
        return menuView.getTopRowIndex() + menuView.listView.panOffset;
    }

    /**
     * An open banner's item takes precedence over the list cursor. Otherwise the selected index is
     * clamped to the last item, so with 5 items and index 7, item 4 is returned; an empty or
     * absent menu gives null.
     */
    public MenuItem getCurrentItem() {
        if(bannerState != null && bannerView.expanded && bannerState.item != null) {
            return bannerState.item;
        }
        if (currentMenu != null) {
            Vector<MenuItem> items = currentMenu.getItems();
            if (items.size() > 0) {
                return items.get(Math.min(getSelectedIndex(), items.size() -1));
            }
        }
        return null;
    }

    /**
     * Has two paths. When the menu or the required list variant changes, it restores the
     * remembered item, sets title, subtitle, page, selection and pan offset, closes the banner,
     * and updates the buttons and accessibility focus. When the same menu is shown again, it
     * redraws the page and re-finds the remembered item, falling back to the same row if that item
     * is gone.
     */
    public void showMenu(MenuContainer menu, boolean notify) {
        boolean showLocator = SpeechManager.getStrategy().isSpeakable(menu);
        // The panning list is the locator variant, so a mismatch with the menu's speakability
        // requires rebuilding the list.
        final boolean changeListView = menuView.listView.isPanningEnabled() != showLocator;
        int indexToSelect = 0;

        final MenuItemState menustate = menuStates.get(menu);
        if (menustate == null) {
            throw new RuntimeException("Menu \"" + menu + "\" not added to the menu list.");
        }

        if (currentMenu != menu || changeListView) {
            if (changeListView) {
                initListView(showLocator);
            }

            // A null or removed remembered item falls back to the first item with an unknown row;
            // an empty menu makes Vector.firstElement throw NoSuchElementException here.
            indexToSelect = menu.getItems().indexOf(menustate.item);
            if (indexToSelect == -1) {
                menustate.item = menu.getItems().firstElement();
                menustate.index = -1;
                indexToSelect = 0;
            }

            if(shouldAnnounce()) {
                menuView.listView.selectEntry(menustate.item);
            }
            if (menustate.item.isSelectable()) {
                menustate.item.getDefaultAction();
            }

            currentMenu = menu;
            // Set only after currentMenu is updated.
            menuView.listView.setBannerMode(menu.getListLayout());

            // Heading and Summary
            final float textSize = LayoutManager.getInstance().getLayout().textSize * 1.1f;
            menuView.titleView.setText(menu.getHeading().speech);
            // The title width leaves room for the buttons: a 800 x 480 screen gives 800 - 2 * (480
            // / 5) = 608 px when a back button or expanded menu is present.
            int edgeSpace = ScreenInfo.rawScreenWidth;
            if (menu.hasBackButton() || menu.isExpanded()) {
                // leave room for the virtual buttons beside the heading
                edgeSpace -= 2 * (ScreenInfo.rawScreenHeight / 5);
            }
            ThemeUtils.fitTextToWidth(menuView.titleView, textSize, edgeSpace);

            LocalizedString summary = menu.getSummary();
            if (summary.isEmpty()) {
                menuView.subtitleView.setVisibility(View.GONE);
            } else {
                menuView.subtitleView.setText(summary.speech);
                ThemeUtils.fitTextToWidth(menuView.subtitleView, textSize, ScreenInfo.rawScreenWidth);
                menuView.subtitleView.setVisibility(View.VISIBLE);
            }

            // List
            menuView.showPage(menu);

            // The row index is capped at indexToSelect, since an item cannot sit below more rows
            // than there are items before it. If getItemOffset puts the item itself at the top,
            // the row is 0. An unknown row becomes indexToSelect % (maxVisibleRows + 1): with 4
            // visible rows, 20 items, item 7 and 2 leading rows, the top is 5 and the row 7 % 5 =
            // 2, so 5 + 2 = 7.
            int itemOffset = getItemOffset(menustate, indexToSelect);

            menustate.index = Math.min(menustate.index, indexToSelect);
            if(indexToSelect == itemOffset) {
                menustate.index = 0;
            } else if(menustate.index == -1){
                menustate.index = indexToSelect%(menuView.listView.getMaxVisibleRows() + 1);
            }

            // Header rows precede the items in the list, so they are added before selecting. The
            // selection is repeated through a posted MenuSelectionRunnable, which runs later on
            // the UI thread.
            final int position = menuView.listView.getHeaderCount() + itemOffset;
            menuView.listView.setSelection(position);
            menuView.listView.post(new MenuSelectionRunnable(menuView.listView, position));

            menuView.listView.setPanOffset(menustate.index);

            // Any open banner belonged to the previous menu's item.
            closeBanner(false);

            // The back button follows hasBackButton, more-options follows isExpanded, and OK is
            // shown only on a root menu.
            if(backButton != null) {
                if(currentMenu != null && currentMenu.hasBackButton()) {
                    backButton.show();
                } else {
                    backButton.hide();
                }
            }
            if(moreOptionsButton != null) {
                if(currentMenu != null && currentMenu.isExpanded()) {
                    moreOptionsButton.show();
                } else {
                    moreOptionsButton.hide();
                }
            }
            if(okButton != null) {
                if(currentMenu != null && currentMenu.isRoot()) {
                    okButton.show();
                } else {
                    okButton.hide();
                }
            }

            if (notify) {
                SpeechManager.getStrategy().announceFocus(currentMenu, menustate.item);
            }

            // With touch exploration on, a window-state event announces the new menu. The posted
            // runnable then runs after layout, when the target row exists.
            if (CommonApplication.isTouchExplorationEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setClassName(MenuNavigator.class.getName());
                event.setSource(menuView.getRootView());
                event.setPackageName(CommonApplication.context.getPackageName());
                CommonApplication.accessibilityManager.sendAccessibilityEvent(event);

                final int focusIndex = indexToSelect;
                menuView.listView.post(new Runnable() {

                    @Override
                    public void run() {
                        // Prepend the pending announcement to the focused row and move accessibility focus to it
                        MenuView view = menuView;
                        VerbosityStrategy strategy = SpeechManager.getStrategy();
                        ListView listView = view.listView;
                        // Converts the item index to a child index among the attached rows; the
                        // child is null when that row is not on screen.
                        View child = listView.getChildAt(focusIndex - listView.getFirstVisiblePosition());
                        if (child != null && strategy instanceof AccessibilityEventStrategy) {
                            // The buffered announcement is moved onto the focused row's
                            // description and then cleared, so the screen reader speaks it once
                            // together with the row when accessibility focus lands there.
                            AccessibilityEventStrategy.BufferingSpeaker announcement = ((AccessibilityEventStrategy) strategy).bufferingSpeaker;
                            String pendingText = announcement.text;
                            announcement.text = "";
                            child.setContentDescription(pendingText + " " + child.getContentDescription());
                            child.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                        }
                    }
                });
            }

        } else {
            // When no item was remembered, indexToSelect stays 0 and the first item is reselected.
            menuView.showPage(currentMenu);
            if(menustate.item != null) {
                indexToSelect = menu.getItems().indexOf(menustate.item);
            }
            if(indexToSelect == -1) {
                //if previous item has been deleted, select the one at the same position or the last one
                Vector<MenuItem> items = currentMenu.getItems();
                // A deleted item is replaced by the one now at the cursor's index, or the last
                // item if the list shrank below it, with an unknown row.
                indexToSelect = Math.min(getSelectedIndex(), items.size() -1);
                menustate.item = items.get(indexToSelect);
                menustate.index = -1;
                if(shouldAnnounce()) {
                    menuView.listView.selectEntry(menustate.item);
                }
            } else {
                if(shouldAnnounce()){
                    // activateItem also runs the item's default action, not only the selection.
                    activateItem(indexToSelect);
                }
            }
            int offset = getItemOffset(menustate, indexToSelect);

            menuView.listView.setSelection(menuView.listView.getHeaderCount() + offset);

            menuView.listView.setPanOffset(menustate.index);
        }
    }

    /**
     * Only a current menu that is itself a MenuItem can go back. Its state is reset and onLeave
     * runs before the parent is shown with an announcement. Both still happen when the item has no
     * parent, and false is returned then, as it is for a plain container.
     */
    public boolean goBack() {
        MenuContainer liveMenu = currentMenu;
        if ((liveMenu instanceof MenuItem)) {
            resetMenuState(liveMenu);
            currentMenu.onLeave();
            MenuItem menuItem = (MenuItem) currentMenu;
            if (menuItem.getParent() != null) {
                showMenu(menuItem.getParent(), true);
                return true;
            }
        }
        return false;
    }

    public static final MenuItemAction NO_OP_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
        }
    };

    /**
     * Redraws only the row at position.
     */
    public static final MenuItemAction SCROLL_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            navigator.menuView.refreshItemView(position);
        }
    };

    /**
     * Anchors the current menu on the item so returning restores that row; the item must also be a
     * MenuContainer for the cast to succeed.
     */
    public static final MenuItemAction OPEN_SUBMENU_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            navigator.setAnchor(navigator.currentMenu, item, position);
            navigator.showMenu((MenuContainer) item, true);
        }
    };

    /**
     * Anchors the parent on the item before showing it, so the parent reopens on the row that led
     * out of it.
     */
    public static final MenuItemAction GO_PARENT_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            MenuContainer parent = item.getParent();
            navigator.setAnchor(parent, item, position);
            navigator.showMenu(parent, true);
        }
    };

    /**
     * Redraws all rows, skipping an empty adapter.
     */
    public static final MenuItemAction REFRESH_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            MenuAdapter adapter = navigator.menuView.listView.getItemAdapter();
            if (adapter.getCount() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public static final MenuItemAction REFRESH_COLORS_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            navigator.refreshColors();
        }
    };

    /**
     * The explicit override wins; a null override defers to the root view's own touch mode.
     */
    public final boolean isTouchMode() {
        return touchMode != null ? touchMode : menuView.getRootView().isInTouchMode();
    }

    /**
     * When selectable items exist, the cursor's item is handled as if the user selected it;
     * otherwise the cursor row is activated through resetSelection.
     */
    public void onActivate() {
        if(menuView.listView.hasSelectableItems()) {
            MenuItem currentItem = getCurrentItem();
            int currentIndex = getSelectedIndex();
            onItemSelected(currentItem, currentIndex);
        } else {
            resetSelection();
        }
    }

    /**
     * Returns false at the last item, which is count - 1 - extraRowCount in adapter terms. The pan
     * offset grows until it reaches maxVisibleRows, and after that the list scrolls one row
     * instead. With 4 visible rows, pan 4 and top 3, selectItem(4) leaves the cursor on 8. Without
     * selectable items it only reactivates the cursor row and reports true.
     */
    public boolean moveDown() {
        if(currentMenu == null) {
            return false;
        }
        if(currentMenu.getItems().isEmpty()) {
            return false;
        }
        if(menuView.listView.hasSelectableItems()) {
            closeBanner(true);
            boolean moved = false;

            MenuListView listView = menuView.listView;
            int topPosition = listView.getTopVisiblePosition();

            if ((listView.panOffset + topPosition) < (listView.getAdapter().getCount() - 1 - listView.extraRowCount)) {
                if(listView.panOffset < listView.getMaxVisibleRows()) {
                    listView.panOffset++;
                    listView.reselectTopItem();
                } else {
                    listView.selectItem(topPosition + 1);
                }

                moved = true;
            }

            return moved;
        } else {
            resetSelection();
            return true;
        }
    }

    /**
     * Mirrors moveDown. It stops once top + pan reaches the header count. The pan offset shrinks
     * to getMinPanOffset first, and after that the list scrolls up one row.
     */
    public boolean moveUp() {
        if(currentMenu == null) {
            return false;
        }
        if(currentMenu.getItems().isEmpty()) {
            return false;
        }
        if(menuView.listView.hasSelectableItems()) {
            closeBanner(true);
            boolean moved = false;

            MenuListView listView = menuView.listView;
            int topPosition = listView.getTopVisiblePosition();
            int last = topPosition + listView.panOffset;
            if ((listView.getHeaderCount()) < last) {
                if(listView.getMinPanOffset() < listView.panOffset) {
                    listView.panOffset--;
                    listView.reselectTopItem();
                } else {
                    listView.selectItem(topPosition - 1);
                }

                moved = true;

            }

            return moved;
        } else {
            resetSelection();
            return true;
        }

    }

    /**
     * A highlighted item handled by the banner is only marked in the list. Any other item is
     * stepped forward through performItemAction.
     */
    public void onItemSelected(MenuItem item, int position) {
        if(locked) {
            return;
        }

        if (item != null) {
            if(showBannerFor(item, position)) {
                menuView.listView.selectEntry(item);
                return;
            }
            performItemAction(item, position, true);
        }
    }

    /**
     * activate returns whether the value changed. A refused change beeps at its limit, except for
     * expandable, MENU_NO_ARROW and ACTION_ITEM items; expandable and MENU_NO_ARROW items still
     * run their action. On success the action runs, then an expandable item plays the select sound
     * and others announce their new value, and onRelease comes last.
     */
    public void performItemAction(MenuItem item, int position, boolean forward) {
        boolean act = item.activate(forward);
        if(!act && !item.isExpandable() && item.getType() != MenuType.MENU_NO_ARROW) {
            if(item.getType() != MenuType.ACTION_ITEM) {
                SpeechManager.getStrategy().playMinMaxBeep();
            }
        } else {
            item.getAction().performAction(this, item, position);
            if (item.isExpandable()) {
                SpeechManager.getStrategy().playSelectSound();
            } else {
                SpeechManager.getStrategy().announceValueChange(item);
            }
            item.onRelease();
        }
    }


    /**
     * Like performItemAction but driven by toggle, and any refused toggle beeps regardless of item
     * type.
     */
    public void performAction(MenuItem item, int position, boolean forward) {
        boolean toggle = item.toggle(forward);
        if(toggle) {
            item.getAction().performAction(this, item, position);
            SpeechManager.getStrategy().announceValueChange(item);
            item.onRelease();
        } else {
            SpeechManager.getStrategy().playMinMaxBeep();
        }
    }

    /**
     * Reapplies colors to the list, each existing virtual button and the banner after a scheme
     * change.
     */
    public void refreshColors() {
        Log.i(TAG, "refreshColors");
        menuView.applyColors();
        if (backButton != null) {
            backButton.applyStateDrawable();
        }
        if(moreOptionsButton != null) {
            moreOptionsButton.applyStateDrawable();
        }
        if(okButton != null) {
            okButton.applyStateDrawable();
        }
        if (bannerView != null) {
            bannerView.refreshLayout();
        }
    }

    /**
     * Reads two parallel arrays from the bundle whose slots follow menuStates order: slot i gives
     * that menu's on-screen row and item index. An index of -1 or one past the menu's end clears
     * the remembered item, and arrays shorter than the map throw ArrayIndexOutOfBoundsException.
     * selectedMenuKey counts menus in registration order, so 2 picks the third registered one. A
     * null bundle or out-of-range key falls back to the first menu.
     */
    public void restoreState(Bundle bundle) {
        int selectedMenuKey = 0;
        if (bundle != null) {
            selectedMenuKey = bundle.getInt("selectedMenuKey", 0);
            int[] itemIndex = bundle.getIntArray("itemIndex");
            int[] itemPositionOnScreen = bundle.getIntArray("itemPositionOnScreen");
            if(itemIndex != null && itemPositionOnScreen != null) {
                int index = 0;
                for (Map.Entry<MenuContainer, MenuItemState> entry : menuStates.entrySet()) {
                    MenuItemState state = entry.getValue();
                    state.index = itemPositionOnScreen[index];
                    int itemindex = itemIndex[index];
                    if (itemindex != -1 && entry.getKey().getItems().size() > itemindex) {
                        state.item = entry.getKey().getItems().elementAt(itemindex);
                    } else {
                        state.item = null;
                    }
                    index++;
                }
            }
        }

        int menuKey = 0;
        MenuContainer selectedMenu = null;
        for (MenuContainer menu : menuStates.keySet()) {
            if (menuKey == selectedMenuKey) {
                selectedMenu = menu;
                break;
            }
            menuKey++;
        }
        if (selectedMenu == null && !menuStates.isEmpty()) {
            selectedMenu = menuStates.keySet().iterator().next();
        }

        showMenu(selectedMenu, true);
    }

    /**
     * Only acts when a locator exists: the list leaves touch mode, the locator is shown, the
     * cursor row is activated and every button highlight is cleared.
     */
    public void onShow() {
        if(locatorImage != null) {
            menuView.listView.touchMode = false;
            locatorImage.setVisibility(View.VISIBLE);
            menuView.applyColors();
            activateItem(getSelectedIndex());
            if(backButton != null) {
                backButton.clearHighlight();
            }
            if(moreOptionsButton != null) {
                moreOptionsButton.clearHighlight();
            }
            if(okButton != null) {
                okButton.clearHighlight();
            }

        }
    }

    /**
     * For the current menu the row is stored relative to the top row, so position 12 with top row
     * 10 stores 2. For any other menu it stores -1 and lets getItemOffset place the item.
     * Unregistered menus are ignored.
     */
    public void setAnchor(MenuContainer menu, MenuItem item, int position) {
        if (menu != null) {
            MenuItemState state = menuStates.get(menu);
            if (state != null) {
                state.item = item;
                if (menu == currentMenu) {
                    state.index = position - menuView.getTopRowIndex();
                } else {
                    state.index = -1;
                }
            }
        }
    }

    /**
     * position is already a screen row here; rows beyond maxVisibleRows are ignored.
     */
    public void setAnchorOnScreen(MenuContainer menu, MenuItem item, int position) {
        if (menu != null && position <= (menuView.listView.getMaxVisibleRows() ) ) {
            MenuItemState state = menuStates.get(menu);
            if (state != null) {
                state.item = item;
                state.index = position;
            }
        }
    }

    public static final MenuItemAction ANCHOR_ACTION = new MenuItemAction() {
        @Override
        public void performAction(MenuNavigator navigator, MenuItem item, int position) {
            navigator.setAnchor(item.getParent(), item, position);
        }
    };

    /**
     * LinkedHashMap keeps registration order, which restoreState needs.
     */
    public static class MenuStateMap extends LinkedHashMap<MenuContainer, MenuItemState> {

    }

    /**
     * Acts only while the back button is showing and the locator is hidden. It then swaps the
     * highlight between back and more-options, or between back and OK when more-options is hidden.
     */
    public final void updateVirtualButtons() {
        if (backButton.isShowing()) {
            if ((locatorImage != null) && (locatorImage.getVisibility() == View.INVISIBLE)) {
              if (moreOptionsButton.isShowing()) {
                  backButton.toggleHighlight();
                  moreOptionsButton.toggleHighlight();
              } else if (okButton.isShowing()) {
                  backButton.toggleHighlight();
                  okButton.toggleHighlight();
              }
            }
        }
    }

    /**
     * Does nothing unless BannerState allows selection. The list switches to touch mode with a
     * transparent selector. With a locator present, the locator is hidden and, unless the banner
     * is open, the back button is highlighted and the adapter's selection is cleared and redrawn.
     */
    public void enterTouchMode() {
        if (!BannerState.isSelectionAllowed()) {
            return;
        }

        MenuListView listView = this.menuView.listView;
        listView.touchMode = true;
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        if (locatorImage != null) {
            locatorImage.setVisibility(View.INVISIBLE);
            if (bannerView != null && bannerView.expanded) {
                return;
            }
            if (backButton != null && backButton.isShowing()) {
                backButton.highlight();
            }
            this.menuView.listView.getItemAdapter().selectedItem = null;
            this.menuView.listView.invalidateViews();
        }
    }

    /**
     * Returns whether the banner handles the item: it must be highlighted and the buttonBanner
     * setting must not be 1. The banner is built and styled on first use. A second selection of
     * the item whose banner is open closes it; otherwise the list scrolls, the banner opens and
     * the item and position are recorded. A non-highlighted item closes an open banner and returns
     * false.
     */
    public final boolean showBannerFor(MenuItem item, int position) {
        boolean accessible = item.isHighlighted()
                && SettingsManager.getInstance().buttonBanner.getValue().intValue() != 1;
        if(accessible) {
            if(bannerView == null) {
                MenuAccessibilityListener listener = new MenuAccessibilityListener(this);
                bannerState = listener;
                final AbstractButtonBanner.ButtonId[] ids = new AbstractButtonBanner.ButtonId[]{
                        AbstractButtonBanner.ButtonId.DOWN,
                        AbstractButtonBanner.ButtonId.UP};
                BannerButtonHandler controllerHolder = ((CommonActivity) host).bannerController;
                AbstractButtonBanner.Orientation horizontal = AbstractButtonBanner.Orientation.HORIZONTAL;
                int layoutId;
                int sliderId;
                // Picks the layout and slider id by the isVendorAphEnabled ui mode.
                if (!SettingsManager.getInstance().uiMode.isVendorAphEnabled()) {
                    layoutId = R.layout.button_banner_view;
                    sliderId = R.id.slider;
                } else {
                    layoutId = R.layout.aph_button_banner_view;
                    sliderId = R.id.aph_slider;
                }
                View bannerLayout = controllerHolder.activity.getLayoutInflater().inflate(layoutId, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                controllerHolder.activity.addContentView(bannerLayout, params);
                ButtonBannerView banner = controllerHolder.activity.findViewById(sliderId);
                banner.orientation = horizontal;
                // Styling is done once per banner view and the styled flag prevents repeating it.
                if (!banner.styled) {
                    banner.colors = ColorHelper.currentColorScheme();
                    int thickness = ThemeUtils.getIconSize();
                    if (banner.orientation == horizontal) {
                        banner.arrowView = banner.findViewById(R.id.imageview_arrow);
                        ViewGroup.LayoutParams arrowParams = banner.arrowView.getLayoutParams();
                        // The arrow is twice as wide as the banner height and as tall as it; the
                        // same value is the corner radius of the background.
                        int arrowSize = AbstractButtonBanner.bannerHeight;
                        arrowParams.width = arrowSize * 2;
                        banner.arrowView.getLayoutParams().height = arrowSize;
                        banner.arrowView.setImageResource(R.drawable.arrow_up);
                        banner.background = new GradientDrawable();
                        // rounded top corners only
                        float radius = arrowSize;
                        banner.background.setCornerRadii(new float[]{
                                radius, radius, radius, radius, 0.0f, 0.0f, 0.0f, 0.0f});
                        banner.background.setStroke(ButtonBannerMap.strokeWidth, ThemeUtils.getSelectedColor());
                        banner.container = banner.findViewById(R.id.layout);
                        // The horizontal container spans the full screen width at icon-size height
                        // and stays hidden until the banner opens.
                        banner.container.getLayoutParams().width = ScreenInfo.rawScreenWidth;
                        banner.container.getLayoutParams().height = thickness;
                    } else {
                        banner.container = banner.findViewById(R.id.uvc_layout);
                        banner.container.getLayoutParams().width = thickness;
                        banner.container.getLayoutParams().height = ScreenInfo.rawScreenHeight;
                    }
                    banner.container.setGravity(Gravity.CENTER);
                    banner.container.setBackgroundColor(((ColorSchemePreference.ColorScheme) banner.colors).menuText);
                    banner.container.setVisibility(View.GONE);
                    banner.bindButtons(thickness);
                    banner.setVisibility(View.VISIBLE);
                    banner.styled = true;
                    banner.refreshLayout();
                }
                // Only the DOWN and UP buttons are made visible.
                for (AbstractButtonBanner.ButtonId id : ids) {
                    banner.buttonViews.getButton(id).setVisibility(View.VISIBLE);
                }
                // The listener and banner are stored on controllerHolder and again on the
                // controller reached through controllerHolder.activity. Both references then point
                // at this listener and banner, and the activity's buttonBanner is set too.
                banner.buttonListener = new BannerControllerHolder(listener);
                controllerHolder.controller = listener;
                controllerHolder.bannerView = banner;
                CommonActivity activity = controllerHolder.activity;
                BannerButtonHandler activityController = activity.bannerController;
                activityController.controller = listener;
                activityController.bannerView = banner;
                activity.buttonBanner = banner;
                bannerView = banner;
                banner.buttonViews.updateColorScheme(AbstractButtonBanner.ButtonId.DOWN, true);
                bannerView.arrowHidden = true;
            }
            if(bannerView.expanded && bannerState.item == item) {
                closeBanner(true);
            } else {
                // Scrolls so the item ends up on the second row when enough items follow. With top
                // 0, position 5 and 20 items, offset 5 and limit 20 - 0 - 4 = 16 give a 4-row
                // scroll in 600 ms, leaving offset 1. With 6 items the limit is 2, so offset
                // becomes 3. A one-row scroll takes 400 ms.
                int currentUpOffset = menuView.getTopRowIndex();
                int offset = position - currentUpOffset;
                if(2 <= offset) {
                    int itemCount = currentMenu.getItems().size();
                    int scrollPosition = (itemCount - currentUpOffset - 4);
                    int scrollValue = Math.min((offset - 1), scrollPosition);
                    if(0 < scrollValue) {
                        offset -= scrollValue;
                        final int scrollDuration = scrollValue == 1 ? 400 : 600;
                        menuView.listView.smoothScrollBy(scrollValue * MenuView.ROW_HEIGHT, scrollDuration);
                    }
                }
                // The banner puts the list into touch mode and hides the locator only when
                // BannerState allows selection.
                if(bannerView != null) {
                    bannerView.open();
                    if(BannerState.isSelectionAllowed()) {
                        MenuListView listView = this.menuView.listView;
                        listView.touchMode = true;
                        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));

                        if (locatorImage != null) {
                            locatorImage.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // The pan offset is the row the item occupies after the scroll, so the cursor
                // stays on it while the banner is open.
                bannerState.item = item;
                bannerState.position = position;
                menuView.listView.setPanOffset(offset);
                menuView.listView.selectEntry(item);
                MenuAdapter adapter = menuView.listView.getItemAdapter();
                if (adapter.getCount() > 0) {
                    adapter.notifyDataSetChanged();
                }
            }
        }  else {
            if(bannerView != null && bannerView.expanded) {
                closeBanner(true);
            }
        }
        return accessible;
    }

    /**
     * True on a panning (locator) list or when not in touch mode; other methods skip list
     * selection and default actions when it is false.
     */
    public final boolean shouldAnnounce() {
        return menuView.listView.isPanningEnabled() || !isTouchMode();
    }
}
