/*
 * Base activity for a navigable menu screen. It builds a MenuNavigator over the menu layout and
 * feeds it keyboard arrows, swipes, taps and touch events, or sends them to the virtual buttons
 * and the expanded button banner instead. In most handlers, BannerState.isSelectionAllowed()
 * decides whether input goes to the banner and virtual buttons or to the menu list. The
 * dialogHolder field is shared by showAccessibleDialog, refreshColors, dismissDialogs and
 * onRightArrow. resumeAnnouncePending links startActivityForResult and handleExit to the
 * transition that re-announces focus. Menu position is saved as parallel index arrays and handed
 * back to MenuNavigator.restoreState.
 */
package com.tallavia.prodigi.common.menu;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

import app.support.SoundPlayer.SoundEffect;
import c.c.b.a.display.ColorHelper;
import c.c.b.a.j.banner.ButtonBannerMap.Direction;
import app.gesture.GestureTracker;
import app.menu.MenuBackClickListener;
import app.menu.MenuDialogCancelListener;
import app.menu.MenuItemState;
import app.menu.MenuNavigator;
import app.menu.MenuRefreshTask;
import app.menu.MenuSelectRunnable;
import app.menu.ViewFinder;
import app.menu2.MenuContainer;
import app.menu2.MenuItem;
import app.preferences.SettingsManager;
import app.speech.verbosity.SpeechManager;
import app.speech.verbosity.VerbosityStrategy;
import app.ui.events.EmptyRunnableHolder;
import app.banner.actions.BannerState;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.ui.VirtualButtonView;
import com.tallavia.prodigi.common.ui.banner.AbstractButtonBanner;
import com.tallavia.prodigiupdater.R;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMenuActivity extends CommonActivity implements
        GestureTracker.Callback,
        AccessibilityManager.TouchExplorationStateChangeListener,
        ViewFinder {

    /**
     * Created in onCreate only when no crash was flagged; most handlers below dereference it
     * without a null check.
     */
    public MenuNavigator menuNavigator;
    /**
     * Set by handleExit and by startActivityForResult with code 2001; the key-0 runnable in
     * createTransitions announces focus once and then clears it.
     */
    public boolean resumeAnnouncePending;
    /**
     * Read from the AnnounceMenuClosure intent extra, defaulting to true. It is cleared after
     * finish speaks the closure, and also in onSaveInstanceState, which suppresses that
     * announcement after a state save.
     */
    public boolean announceOnClose;
    /**
     * Combines this base class name with the concrete subclass's simple name in parentheses, so
     * log lines show which menu screen wrote them.
     */
    public final String menuLogTag = AbstractMenuActivity.class.getName() + " (" + getClass().getSimpleName() + ")";
    /**
     * Holds back multi-pointer sequences in dispatchTouchEvent, which reads and writes its events
     * stack, down coordinates and touchSlop directly.
     */
    public GestureTracker touchFilter;
    /**
     * Lazily created by showAccessibleDialog and nulled by dismissDialogs; while non-null it also
     * stops onRightArrow from activating the current item.
     */
    public MenuDialogCancelListener dialogHolder;

    @Override
    public void onChanged() {
        super.onChanged();

        // Skipped until a menu is shown. On the UI thread the menu is redrawn only when
        // SettingsManager reports the speech setting as changed for this activity, measured
        // against the value recorded in onCreate and onStop.
        if (menuNavigator.currentMenu != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SettingsManager manager = SettingsManager.getInstance();

                    if (manager.hasChanged(manager.speech, AbstractMenuActivity.this)) {
                        menuNavigator.showMenu(menuNavigator.currentMenu, true);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a crash was flagged, setup stops here and menuNavigator stays null, so callbacks
        // that use it must not run.
        if (checkAndMarkCrashed()) {
            return;
        }
        // The layout must be set first, because the navigator is given the menu_layout view found
        // in it.
        setContentView(R.layout.menu_layout_basic);

        menuNavigator = new MenuNavigator(this, findViewById(R.id.menu_layout));
        announceOnClose = getIntent().getBooleanExtra("AnnounceMenuClosure", true);

        touchFilter = new GestureTracker(this, this);

        // Records the current speech setting as the baseline that onChanged compares against.
        SettingsManager.getInstance().recordValue(
                SettingsManager.getInstance().speech, this);
        // Registered here and removed in onDestroy.
        CommonApplication.accessibilityManager.addTouchExplorationStateChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // dismissDialogs does nothing when no dialog was ever shown.
        dismissDialogs();
        CommonApplication.accessibilityManager.removeTouchExplorationStateChangeListener(this);
    }

    /**
     * Tears down both parts of the holder. updateLayout(false, false) hides the progress circle
     * and message of the custom view, and the platform Dialog is cancelled. Each reference is
     * nulled so that a later showAccessibleDialog builds fresh ones.
     */
    public void dismissDialogs() {
        if (dialogHolder != null) {
            if (dialogHolder.dialog != null) {
                dialogHolder.dialog.updateLayout(false, false);
                dialogHolder.dialog = null;
            }
            if (dialogHolder.androidDialog != null) {
                dialogHolder.androidDialog.cancel();
                dialogHolder.androidDialog = null;
            }
            dialogHolder = null;
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Relies on onCreate having built menuNavigator; the bundle carries the keys written by
        // onSaveInstanceState.
        menuNavigator.restoreState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current menu
        final MenuContainer currentMenu = menuNavigator.currentMenu;
        // Stays -1 when the current menu is not a key of menuStates. Otherwise it is the menu's
        // position in the LinkedHashMap's insertion order.
        int selectedMenuIndex = -1;
        int i = 0;

        for (final MenuContainer menu : menuNavigator.menuStates.keySet()) {
            if (menu.equals(currentMenu)) {
                selectedMenuIndex = i;
                break;
            }
            i++;
        }

        outState.putInt("selectedMenuKey", selectedMenuIndex);

        // Save the menu state
        final LinkedHashMap<MenuContainer, MenuItemState> states = menuNavigator.menuStates;
        // Fills two parallel arrays in the same key order as the loop above. For each menu they
        // hold the selected item's index in its item list (-1 if List.indexOf finds none) and the
        // stored on-screen index. E.g. menus A then B, with B current and B's item third in its
        // list shown at row 1, give selectedMenuKey 1, itemIndex[1] = 2 and
        // itemPositionOnScreen[1] = 1.
        final int[] itemIndex = new int[states.size()];
        final int[] itemPositionOnScreen = new int[states.size()];
        int index = 0;

        for (final Map.Entry<MenuContainer, MenuItemState> e : states.entrySet()) {
            final MenuItemState state = e.getValue();
            final int itemIndexInMenu = e.getKey().getItems().indexOf(state.item);

            itemIndex[index] = itemIndexInMenu;
            itemPositionOnScreen[index] = state.index;
            index++;
        }

        outState.putIntArray("itemIndex", itemIndex);
        outState.putIntArray("itemPositionOnScreen", itemPositionOnScreen);

        // The menu is closing, cancel any pending announcements about it
        announceOnClose = false;
    }

    @Override
    public void onTouchExplorationStateChanged(final boolean enabled) {
        // Ignored unless the activity is READY, so a change during creation or exit triggers no
        // refresh.
        if (state == ActivityState.READY) {
            runOnUiThread(new MenuRefreshTask(this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Records the speech setting again, resetting the baseline used by onChanged.
        SettingsManager.getInstance().recordValue(
                SettingsManager.getInstance().speech, this);
    }

    @Override
    public void openSettings() {
        // Opening settings from a menu does the same as closing it: a beep, then finish.
        closeSettings();
    }

    @Override
    public void closeSettings() {
        feedbackPlayer.play(SoundEffect.BEEP);
        finish();
    }

    @Override
    public void refreshColors() {
        menuNavigator.refreshColors();

        // possibly update the dialog
        if (dialogHolder != null && dialogHolder.dialog != null) {
            // Only the custom dialog view is re-themed; the platform Dialog window keeps its
            // transparent background.
            dialogHolder.dialog.applyTheme(ColorHelper.currentColorScheme());
        }
    }

    @Override
    public void onActivate() {
        // Menu items are activated through menuNavigator.onActivate from other handlers, such as
        // onEnterKey and onRightArrow.
        if (menuNavigator.hasVisibleVirtualButton()
                || (buttonBanner != null && buttonBanner.expanded)) {
            super.onActivate();
        } // else do nothing; don't activate menu items via keyboard
    }

    @Override
    public EmptyRunnableHolder createTransitions() {
        // Runnables are keyed by the integers 0 and 4. Key 0 speaks the current menu and item once
        // after a return, then posts selection with zero delay. Key 4 re-applies selection after
        // 100 ms, and only while touch exploration is on.
        final EmptyRunnableHolder runnables = new EmptyRunnableHolder(2);
        runnables.runnables.put(
                0,
                new Runnable() {
                    @Override
                    public void run() {
                        if (resumeAnnouncePending) {
                            final VerbosityStrategy verbosity = SpeechManager.getStrategy();
                            verbosity.announceFocus(menuNavigator.currentMenu,
                                    menuNavigator.getCurrentItem());

                            // Delay managing menus
                            menuNavigator.menuView.listView.postDelayed(
                                    new MenuSelectRunnable(menuNavigator), 0);

                            // Cleared after announcing, so later transitions do not repeat the
                            // announcement.
                            resumeAnnouncePending = false;
                        }

                    }
                });
        runnables.runnables.put(
                4,
                new Runnable() {
                    @Override
                    public void run() {
                        if (CommonApplication.isTouchExplorationEnabled()) {
                            // If accessibility is enabled then let's take care of focus
                            // Delay managing menus
                            menuNavigator.menuView.listView.postDelayed(
                                    new MenuSelectRunnable(menuNavigator), 100);
                        }
                    }
                });

        return runnables;
    }

    @Override
    public void startActivityForResult(final Intent intent, final int requestCode) {
        // Request code 2001 is never passed on. It marks that focus should be announced on return
        // and is replaced by 0, so results for such launches arrive with code 0.
        if (requestCode == 2001) {
            resumeAnnouncePending = true;
            super.startActivityForResult(intent, 0);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void handleExit() {
        super.handleExit();

        // Set after the base handling, so the next key-0 transition announces focus again.
        resumeAnnouncePending = true;
    }

    @Override
    public void finish() {
        // Speaks the closure at most once, because clearing announceOnClose keeps a repeated
        // finish call silent.
        if (announceOnClose && menuNavigator.currentMenu != null) {
            SpeechManager.getStrategy().announceMenuClosure(menuNavigator.currentMenu);
            announceOnClose = false;
        }

        super.finish();
    }

    /**
     * Returns true when the input was consumed. An expanded banner is closed first. Otherwise, if
     * a virtual button is visible, the action of the selected button among back, OK and more
     * options is sent to CommonActivity.instance and its gesture controller is reset. Returns
     * false when nothing applies, so callers fall back to their own action.
     */
    public boolean handleBackKey() {
        if (BannerState.isSelectionAllowed() && buttonBanner != null && buttonBanner.expanded) {
            menuNavigator.closeBanner(true);
            return true;
        }
        // Forward the selected virtual button to the current activity
        if (BannerState.isSelectionAllowed() && menuNavigator.hasVisibleVirtualButton()) {
            final CommonActivity activity = CommonActivity.instance;
            // Checked in this order; only the first selected button acts.
            if (menuNavigator.backButton.isSelected()) {
                activity.onBackPressed();
                activity.gestureController.reset();
                return true;
            }
            if (menuNavigator.okButton.isSelected()) {
                activity.openSettings();
                activity.gestureController.reset();
                return true;
            }
            if (menuNavigator.moreOptionsButton.isSelected()) {
                activity.onMenuButtonPressed();
                activity.gestureController.reset();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean handleRightArrow() {
        // Right moves down the list and left moves up. Both always report the key as handled, even
        // when the move fails, unlike onDownArrow and onUpArrow.
        Log.i(menuLogTag, "Next pressed");
        menuNavigator.moveDown();
        return true;
    }

    @Override
    public boolean handleLeftArrow() {
        Log.i(menuLogTag, "Previous pressed");
        menuNavigator.moveUp();
        return true;
    }

    /**
     * When the holder already has a dialog view, only its layout is reset. updateLayout(false,
     * true) shows the progress circle at half scale and hides the message. Otherwise a full-screen
     * platform Dialog is built, and imagePopup adds a virtual back button overlay wired to
     * MenuBackClickListener.
     */
    public void showAccessibleDialog(final boolean imagePopup) {
        if (dialogHolder == null) {
            dialogHolder = new MenuDialogCancelListener();
        }
        final MenuDialogCancelListener holder = dialogHolder;
        // Captured before the dialog opens, so the dialog window and its view copy the activity's
        // system UI flags.
        final int systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        holder.activity = this;
        if (holder.dialog != null) {
            holder.dialog.updateLayout(false, true);
        } else {
            holder.androidDialog = new Dialog(this, R.style.FullscreenDialog);
            holder.androidDialog.setOnCancelListener(holder);
            holder.androidDialog.setContentView(R.layout.accessible_dialog);
            if (imagePopup) {
                final Dialog dialog = holder.androidDialog;
                final View view = dialog.getLayoutInflater().inflate(R.layout.virtual_back_button, null);
                dialog.addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ((VirtualButtonView) view.findViewById(R.id.virtual_button))
                        .setOnClickListener(new MenuBackClickListener(holder));
            }
            if (holder.androidDialog.getWindow() != null) {
                // FLAG_NOT_FOCUSABLE keeps key input going to the activity window, so the arrow
                // and key handlers here keep working while the dialog shows.
                holder.androidDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                holder.androidDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                holder.androidDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                holder.androidDialog.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
            }
            // Once shown, the AccessibleDialog view from accessible_dialog is stored in the
            // holder, then themed and given the same layout and system UI flags as the reuse path.
            holder.androidDialog.show();
            holder.dialog = holder.androidDialog.findViewById(R.id.accessible_dialog);
            holder.dialog.applyTheme(ColorHelper.currentColorScheme());
            holder.dialog.updateLayout(false, true);
            holder.dialog.setSystemUiVisibility(systemUiVisibility);
        }
    }

    @Override
    public void onRightArrow() {
        // Order matters. Banner and virtual-button navigation wins; next, an Arabic language
        // setting turns right into back. Only after that does right activate the current item, and
        // that step is skipped while a dialog holder exists.
        if (BannerState.isSelectionAllowed()) {
            navigateRight();
            return;
        }
        if (SettingsManager.getInstance().language.isArabic()) {
            onBackPressed();
            return;
        }
        if (dialogHolder == null) {
            menuNavigator.onActivate();
        }
    }

    @Override
    public void handleTap() {
        menuNavigator.enterTouchMode();
    }

    @Override
    public void onLeftArrow() {
        // Mirror of onRightArrow: under an Arabic language setting left activates the item,
        // otherwise left goes back. Here the dialog holder does not block activation.
        if (BannerState.isSelectionAllowed()) {
            navigateLeft();
            return;
        }
        if (SettingsManager.getInstance().language.isArabic()) {
            menuNavigator.onActivate();
            return;
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onSingleTap(final MotionEvent e) {
        // A tap first acts like the back/select key for banners and virtual buttons; otherwise it
        // is only logged.
        if (handleBackKey()) {
            return;
        }

        Log.i(tag, "onSingleTap");
    }

    @Override
    public boolean onDownArrow() {
        Log.i(tag, "Keyboard: Down arrow");

        // While selection sits on a visible virtual button, the key is swallowed without moving.
        if (BannerState.isSelectionAllowed() && menuNavigator.hasVisibleVirtualButton()) {
            return true;
        }

        // A move that returns false beeps and consumes the key. A successful move returns false,
        // leaving the event to the caller.
        if (menuNavigator.moveDown() == false) {
            feedbackPlayer.play(SoundEffect.BEEP_ERROR);
            return true;
        }

        return false;
    }

    @Override
    public boolean onUpArrow() {
        Log.i(tag, "Keyboard: Up arrow");

        if (BannerState.isSelectionAllowed() && menuNavigator.hasVisibleVirtualButton()) {
            return true;
        }

        if (menuNavigator.moveUp() == false) {
            feedbackPlayer.play(SoundEffect.BEEP_ERROR);
            return true;
        }

        return false;
    }

    /**
     * With the banner expanded, focus moves between its buttons. Otherwise visible virtual buttons
     * are only updated, and the direction plays no part.
     */
    public void navigateLeft() {
        if (BannerState.isSelectionAllowed()) {
            final AbstractButtonBanner banner = menuNavigator.bannerView;
            if (banner != null && banner.expanded) {
                banner.buttonViews.moveFocus(Direction.LEFT);
            } else if (menuNavigator.hasVisibleVirtualButton()) {
                menuNavigator.updateVirtualButtons();
            }
        }
    }

    public void navigateRight() {
        if (BannerState.isSelectionAllowed()) {
            final AbstractButtonBanner banner = menuNavigator.bannerView;
            if (banner != null && banner.expanded) {
                banner.buttonViews.moveFocus(Direction.RIGHT);
            } else if (menuNavigator.hasVisibleVirtualButton()) {
                menuNavigator.updateVirtualButtons();
            }
        }
    }

    @Override
    public void onGestureTapEnabled() {
        // When banner selection is allowed, enabling tap gestures enters touch mode; otherwise the
        // menu is re-shown.
        if (BannerState.isSelectionAllowed()) {
            menuNavigator.enterTouchMode();
        } else {
            menuNavigator.onShow();
        }
    }

    @Override
    public void onGestureTapDisabled() {
        menuNavigator.onShow();
    }

    @Override
    public boolean swipeLeft() {
        // Each swipe maps to the opposite navigation direction, and both swipes always report
        // handled.
        this.navigateRight();
        return true;
    }

    @Override
    public boolean swipeRight() {
        this.navigateLeft();
        return true;
    }

    @Override
    public void onSwipeUp(final boolean multifinger) {
        final MenuItem item = menuNavigator.getCurrentItem();
        // Opens the banner for the focused item, passing that item's index within the current
        // menu's item list.
        if (item != null) {
            menuNavigator.showBannerFor(item, menuNavigator.currentMenu.getItems().indexOf(item));
        }
    }

    @Override
    public void onSwipeDown(final boolean multifinger) {
        if (buttonBanner != null && buttonBanner.expanded) {
            // When the buttonBanner setting equals 2, only a multi-finger swipe closes the
            // expanded banner; any other value lets a single finger close it too.
            if (multifinger || SettingsManager.getInstance().buttonBanner.getValue() != 2) {
                menuNavigator.closeBanner(true);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        boolean handled = false;

        // During EXIT no view receives touches.
        if (state == ActivityState.EXIT) {
            return false;
        }

        // Every event reaches the input helper before any filtering, including events that are
        // held back below.
        getInputHelper().handleTouch(ev);

        // Any multi-pointer event locks the navigator, and only a plain ACTION_UP unlocks it.
        if (ev.getPointerCount() > 1) {
            // Multi-touch detection
            menuNavigator.locked = Boolean.TRUE;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            menuNavigator.locked = Boolean.FALSE;
        }

        // Hold back multi-touch sequences until they are resolved
        final GestureTracker tracker = touchFilter;
        boolean resolved = false;
        // A held sequence starts when a down arrives with two or more pointers while nothing is
        // held: a copy is stacked and the event is withheld. If the first pointer then moves
        // beyond touchSlop from the recorded down point on either axis, the held copies are
        // dispatched to views. E.g. with a slop of 8 px, a 10 px move in x replays them. If the
        // gesture ends with one pointer left, the copies are discarded.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first finger's down records the origin used by the slop test in
                // ACTION_MOVE.
                tracker.downX = ev.getX(0);
                tracker.downY = ev.getY(0);
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!tracker.hasEvents() && ev.getPointerCount() >= 2) {
                    tracker.events.add(MotionEvent.obtain(ev));
                    handled = true;
                    resolved = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracker.hasEvents()) {
                    final float dx = Math.abs(ev.getX(0) - tracker.downX);
                    final float dy = Math.abs(ev.getY(0) - tracker.downY);
                    final float slop = tracker.touchSlop;
                    // Moved too far: replay the held events
                    if (slop < dx || slop < dy) {
                        while (!tracker.events.isEmpty()) {
                            // Replayed events go straight to dispatchToViews through
                            // superDispatchTouchEvent, with the tracker's callback cast to this
                            // class. Each copy from MotionEvent.obtain is recycled after use.
                            // After a replay the stack is empty, so the current move continues
                            // through normal dispatch.
                            final MotionEvent pending = tracker.events.pop();
                            ((AbstractMenuActivity) tracker.callback).superDispatchTouchEvent(pending);
                            pending.recycle();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still includes the lifting pointer, so this matches the final
                // ACTION_UP. There the held copies are recycled without being dispatched, and the
                // up itself is consumed.
                if (tracker.hasEvents() && ev.getPointerCount() == 1) {
                    while (!tracker.events.isEmpty()) {
                        tracker.events.pop().recycle();
                    }
                    handled = true;
                    resolved = true;
                }
                break;
            default:
                break;
        }
        // While a sequence is held but undecided, each event is copied and withheld, so views see
        // none of them unless a later move replays them.
        if (!resolved && tracker.hasEvents()) {
            tracker.events.add(MotionEvent.obtain(ev));
            handled = true;
        }

        if (handled) {
            return true;
        }

        // Skipped while the list is scroll-locked. touchMode is reset to null before isTouchMode
        // is queried. In touch mode, with the list shown and no banner item open, the adapter is
        // refreshed and the selection re-applied at the same index. Outside touch mode, a hidden
        // list has its selection reset.
        if (!menuNavigator.menuView.listView.scrollLocked) {
            menuNavigator.touchMode = null;

            if (menuNavigator.isTouchMode()) {
                if (menuNavigator.menuView.listView.isShown()
                        && (menuNavigator.bannerState == null
                                || menuNavigator.bannerState.item == null)) {
                    final int selectedIndex = menuNavigator.getSelectedIndex();

                    menuNavigator.menuView.listView.getItemAdapter().notifyDataSetChanged();
                    menuNavigator.menuView.listView.setSelection(selectedIndex);
                }
            } else if (!menuNavigator.menuView.listView.isShown()) {
                menuNavigator.resetSelection();
            }
        }

        // A selected virtual button or an expanded banner consumes the touch
        if (BannerState.isSelectionAllowed()) {
            final MenuNavigator navigator = menuNavigator;
            if ((navigator.backButton != null && navigator.backButton.isSelected())
                    || (navigator.okButton != null && navigator.okButton.isSelected())
                    || (navigator.moreOptionsButton != null && navigator.moreOptionsButton.isSelected())
                    || (buttonBanner != null && buttonBanner.expanded)) {
                handled = true;
            }
        }

        if (handled) {
            return true;
        } else {
            // Unconsumed events reach the views through dispatchToViews.
            return dispatchToViews(ev);
        }

    }

    @Override
    public void onBackPressed() {
        // Casts the current menu container to MenuItem; a menu with a parent resets the gesture
        // controller before going back.
        final MenuItem current = (MenuItem) menuNavigator.currentMenu;
        if (current != null && current.getParent() != null) {
            gestureController.reset();
        }
        // When goBack returns false, the base back handling runs instead.
        if (menuNavigator.goBack()) {
            // Went back to the previous menu; drop the current focus
            final View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.clearFocus();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPlusKey() {
        // Plus and minus act on the focused item only while the list is shown. Plus calls
        // performItemAction and minus calls performAction, both with the selected index and false.
        if (menuNavigator.menuView.listView.isShown()) {
            final MenuItem item = menuNavigator.getCurrentItem();
            if (item != null) {
                menuNavigator.performItemAction(item, menuNavigator.getSelectedIndex(), false);
            }
        }
    }

    @Override
    public void onMinusKey() {
        if (menuNavigator.menuView.listView.isShown()) {
            final MenuItem item = menuNavigator.getCurrentItem();
            if (item != null) {
                menuNavigator.performAction(item, menuNavigator.getSelectedIndex(), false);
            }
        }
    }

    @Override
    public void onEnterKey() {
        // Enter goes first to handleBackKey for banner and virtual-button selections, and
        // activates the menu item only if that consumed nothing.
        if (!this.handleBackKey()) {
            menuNavigator.onActivate();
        }
    }

    @Override
    public void onLongBack() {
        // A long back press leaves the menu the same way closeSettings does: a beep, then finish.
        this.closeSettings();
    }

    /**
     * Entry point for replayed held events; it skips the filtering in dispatchTouchEvent.
     */
    private boolean superDispatchTouchEvent(final MotionEvent ev) {
        return dispatchToViews(ev);
    }
}
