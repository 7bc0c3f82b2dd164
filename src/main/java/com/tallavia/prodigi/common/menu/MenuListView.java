/*
 * A ListView for menu pages that moves an active row within the visible rows and draws gradients
 * taken from the color scheme. It reports each activation to the navigator held as
 * positionListener. initList must run after inflation to apply colors and install the
 * accessibility filter, and setBannerMode decides how many rows are visible and whether a padding
 * footer is added. Item indexes are computed as top visible adapter position plus panOffset minus
 * getHeaderCount. Several hooks return constants here so that MenuListViewAccessible can override
 * them.
 */
package com.tallavia.prodigi.common.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.menu.MenuAdapter;
import app.menu.MenuNavigator;
import app.menu.MenuSelectionRunnable;
import app.menu.MenuTouchListener;
import app.menu.MenuTouchProvider;
import app.menu2.MenuItem;
import app.settings.prefs.ColorSchemePreference.ColorScheme;
import app.settings.prefs.ColorSchemePreference.ColorSchemeItem;

import c.c.b.a.display.ColorHelper;

import com.tallavia.prodigiupdater.R;

public class MenuListView extends ListView implements MenuTouchProvider {
    public final static String CLASS_NAME = MenuListView.class.getName();

    /**
     * ROW_HEIGHT / 2 is integer division. Example: a 200 px row gives 200 / 100 = 2.0, which
     * MenuListViewAccessible multiplies by ROW_HEIGHT to get a 400 ms scroll.
     */
    public final static float PANNING_FACTOR = 200.0f / (MenuView.ROW_HEIGHT / 2);

    public Drawable bottomGradient;
    public Drawable topGradient;
    /**
     * Rows between the top visible row and the active row; setPanOffset clamps it to
     * getMinPanOffset()..getMaxVisibleRows().
     */
    public int panOffset = 0;
    public int maxVisibleRows = 3;
    /**
     * Trailing rows that handleTabPan must not pan onto; setBannerMode sets it to 1 when a button
     * footer is present.
     */
    public int extraRowCount = 0;
    public View footerView;
    public ListPositionListener positionListener;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, dispatchTouchEvent swallows ACTION_MOVE so the list cannot be dragged; down and
     * up events still pass, so taps work.
     */
    public boolean scrollLocked;

    public boolean touchMode;

    /**
     * Set during the superclass constructor through the overridable createTouchListener, so a
     * subclass override runs before that subclass's own field initializers.
     */
    public final MenuTouchListener touchListener = createTouchListener();

    public MenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public MenuTouchListener getTouchListener() {
        return touchListener;
    }

    public int getLeadingRows() {
        return 0;
    }

    public int getMinPanOffset() {
        return 0;
    }

    public void applyColorTheme(ColorScheme colorScheme) {
        int barColor = (int) ColorHelper.evaluator.evaluate(0.4f, colorScheme.menuText, colorScheme.menuBackground);
        // The five colors are spaced evenly, and only the last one differs, so the fade from
        // menuText to barColor covers just the bottom quarter.
        topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                colorScheme.menuText,
                colorScheme.menuText,
                colorScheme.menuText,
                colorScheme.menuText,
                barColor});

        int bottomBarColor = (int) ColorHelper.evaluator.evaluate(0.8f, colorScheme.menuText, colorScheme.menuBackground);
        // Built like the top gradient, but fading from barColor to a blend at fraction 0.8 over
        // its bottom quarter.
        bottomGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                barColor,
                barColor,
                barColor,
                barColor,
                bottomBarColor
        });
    }

    public View createFooterView() {
        View view = inflate(getContext(), R.layout.menu_item_padding, null);
        view.setMinimumHeight(MenuView.ROW_HEIGHT);
        // The background is the topGradient reached through touchListener, which stays null until
        // applyColorTheme has run.
        view.setBackground(touchListener.listView.topGradient);
        view.setOnTouchListener(touchListener);
        return view;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the move as handled, so neither the list nor its children see it.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && scrollLocked) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getMaxVisibleRows() {
        return maxVisibleRows;
    }

    public int getHeaderCount() {
        return 0;
    }

    public MenuAdapter getItemAdapter() {
        final ListAdapter adapter = getAdapter();
        // Adding a header or footer wraps the adapter in HeaderViewListAdapter, so this unwraps
        // it; any other adapter type must itself be a MenuAdapter or the cast throws.
        if (adapter instanceof HeaderViewListAdapter) {
            return (MenuAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (MenuAdapter) adapter;
    }

    public int getTopVisiblePosition() {
        if (getChildCount() == 0) {
            return 0;
        }
        // A first child scrolled up by more than 1 px counts as off-screen. Example: first visible
        // position 5 with the child at y = -40 gives 6; at y = -1 it gives 5.
        if (getChildAt(0).getY() < -1) {
            return super.getFirstVisiblePosition() + 1;
        }
        return super.getFirstVisiblePosition();
    }

    public void initList() {
        applyColorTheme((ColorScheme) ColorHelper.currentColorScheme());
        setItemsCanFocus(true);
        setAccessibilityDelegate(new AccessibilityEventFilter(this));
    }

    public boolean hasSelectableItems() {
        // Reports selectable items only while the adapter holds a selected item.
        return getItemAdapter().selectedItem != null;
    }

    public MenuTouchListener createTouchListener() {
        return new MenuTouchListener(this);
    }

    public boolean isPanningEnabled() {
        return false;
    }

    public boolean handleTabPan() {
        // In touch mode TAB moves focus to the next view below instead of panning, and returns
        // false when there is none.
        if (isInTouchMode()) {
            View currentFocus = findFocus();
            if (currentFocus != null) {
                View focus = currentFocus.focusSearch(View.FOCUS_DOWN);
                if (focus != null) {
                    focus.requestFocus();
                    return true;
                }
            }
            return false;
        }

        int position = getTopVisiblePosition();
        // Panning is allowed while the active row stays before the trailing extra rows. Example:
        // 10 rows, 1 extra, top 0: panOffset 7 gives 7 < 8 and advances; panOffset 8 stops.
        if (position + panOffset < getAdapter().getCount() - 1 - extraRowCount) {
            // Once panOffset reaches the visible-row limit, this method throws instead of
            // scrolling the list; MenuListViewAccessible overrides the whole method to scroll
            // instead.
            if (panOffset < getMaxVisibleRows()) {
                panOffset++;
                if (positionListener != null) {
                    // Turns the top position plus the new offset into an item index by removing
                    // header rows before selecting and activating it.
                    position = position + panOffset - getHeaderCount();
                    setSelection(position);
                    ((MenuNavigator) positionListener).activateItem(position);
                }
                return true;
            } else {
                throw new UnsupportedOperationException("ListView panning with TAB key not supported");
            }
        }
        return false;
    }

    public void cancelPendingCallbacks() {
        // A null token matches everything, so every pending runnable and message on uiHandler is
        // dropped.
        uiHandler.removeCallbacksAndMessages(null);
    }

    public final void reselectTopItem() {
        selectItem(getTopVisiblePosition());
    }

    public final void selectItem(int position) {
        setSelection(position);
        // The MenuSelectionRunnable is queued on the view's message queue and runs after this call
        // returns, unlike setSelection, which acts at once.
        post(new MenuSelectionRunnable(this, position));

        if (positionListener != null) {
            // Example: position 4, panOffset 1 and no header rows activate item 5 on the
            // navigator.
            final int selectedPos = position + panOffset - getHeaderCount();
            ((MenuNavigator) positionListener).activateItem(selectedPos);
        }
    }

    public boolean selectEntry(MenuItem item) {
        return getItemAdapter().setSelectedItem(item, true);
    }

    public void clearEntry(MenuItem item) {
        // The item argument is not used; any current selection is cleared.
        getItemAdapter().setSelectedItem(null, true);
    }

    public void setPanOffset(int panOffset) {
        // Example: with limits 0 and 3, a request of 5 becomes 3 and -2 becomes 0.
        this.panOffset = Math.max(getMinPanOffset(), Math.min(getMaxVisibleRows(), panOffset));
    }

    public enum BannerMode {
        REGULAR,
        INPUT,
        TWO_LINE_TITLE,
        BUTTON_BANNER,
        TWO_LINE_TITLE_BUTTON_BANNER
    }

    public void setBannerMode(BannerMode mode) {
        // If is a button banner we will display last item as a footer
        if (mode == BannerMode.BUTTON_BANNER) {
            extraRowCount = 1;
            maxVisibleRows = 2;
            // The footer count check keeps repeated calls from stacking footers.
            if (getFooterViewsCount() == 0) {
                footerView = createFooterView();
                addFooterView(footerView);
            }
        } else if (mode == BannerMode.TWO_LINE_TITLE_BUTTON_BANNER) {
            extraRowCount = 1;
            maxVisibleRows = 1;

            if (getFooterViewsCount() == 0) {
                footerView = createFooterView();
                addFooterView(footerView);
            }
        } else {
            if (getFooterViewsCount() > 0) {
                // Removes the stored footerView, which is the one this method added.
                removeFooterView(footerView);
            }
            extraRowCount = 0;
            maxVisibleRows = 3;
        }
    }

    /**
     * The interface declares no methods, but selectItem and handleTabPan cast positionListener to
     * MenuNavigator, so any other implementation throws ClassCastException on selection.
     */
    public interface ListPositionListener {
    }
}
