/*
 * Base activity for the updater's screens. It tracks the resumed screen in a static field, sends
 * touches through a gesture handler, and sends keys through the application's key handler and key
 * dispatcher into hooks that subclasses override. It also wires the button banner and virtual
 * buttons to those hooks. onCreate sets up the helpers and the process-wide crash handler,
 * onResume registers the screen for volume keys and battery changes, and onPause drops the battery
 * registration again. A subclass can call checkAndMarkCrashed during setup to learn whether it
 * must stop.
 */
package com.tallavia.prodigi.common.application;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import app.banner.actions.BackLongClickListener;
import app.banner.actions.BannerButtonHandler;
import app.banner.actions.VirtualBackButton;
import app.device.input.MediaControls;
import app.device.input.VolumeCallbacks;
import app.gesture.FlingCallbacks;
import app.gesture.SwipeGestureListener;
import app.gesture.TouchGestureHandler;
import app.preferences.ChangeListener;
import app.preferences.SettingsManager;
import app.support.CrashHandler;
import app.support.CrashReporter;
import app.support.SoundPlayer;
import app.ui.events.RecreateRunnable;

import com.tallavia.prodigi.common.system.BatteryEventReceiver;
import com.tallavia.prodigi.common.ui.VirtualButtonView;
import com.tallavia.prodigi.common.ui.banner.AbstractButtonBanner;
import com.tallavia.prodigiupdater.R;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base of every screen: keeps the foreground activity, feeds touches to the gesture handler,
 * serves the button banner and virtual buttons, re-imports settings from the preference service
 * and reports a crash flagged by {@link CrashHandler} on the next launch.
 */
public abstract class CommonActivity extends TransitionActivity implements FlingCallbacks, ChangeListener,
        MediaControls, VolumeCallbacks {

    /**
     * CREATED until the first resume and READY while the screen is usable. EXIT is sticky, because
     * onResume never moves a screen out of it.
     */
    public enum ActivityState {
        CREATED,
        READY,
        EXIT
    }

    /**
     * The screen most recently created or resumed. onDestroy clears it only while it still points
     * to the destroyed screen, so a newer screen that has already taken over keeps it.
     */
    public static CommonActivity instance;

    /**
     * Bound to the main looper, so runnables posted through it from any thread run on the UI
     * thread.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public ActivityState state = ActivityState.CREATED;
    public final String tag = logTag;
    public SoundPlayer feedbackPlayer;
    public AbstractButtonBanner buttonBanner;
    public BannerButtonHandler bannerController;
    public TouchGestureHandler gestureController;
    /**
     * Cleared on every real touch in dispatchTouchEvent, so anything waiting on it sees false as
     * soon as the user touches the screen.
     */
    public boolean bannerClickPending = false;

    /**
     * Null until checkAndMarkCrashed first runs; the answer is kept so that the calls along one
     * onCreate chain agree.
     */
    public Boolean crashed;

    public static void postToUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    public static void postDelayedToUiThread(Runnable runnable, long delay) {
        uiHandler.postDelayed(runnable, delay);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so code reached from the parent's onCreate already finds this
        // screen as instance.
        instance = this;
        super.onCreate(savedInstanceState);
        feedbackPlayer = SoundPlayer.getInstance();
        gestureController = new SwipeGestureListener(this, this);
        bannerController = new BannerButtonHandler(this);
        // Stores the current language so that onChanged can later tell whether it has changed.
        SettingsManager.getInstance().recordValue(SettingsManager.getInstance().language, this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The instanceof check installs the crash handler once per process; without it, each new
        // screen would install another one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(preferences));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again here because returning to an earlier screen does not run its onCreate; this
        // makes the screen in front the instance again.
        instance = this;
        // The weak reference lets volume events reach the resumed screen without keeping a
        // finished screen from being collected.
        CommonApplication.keyHandler.keyListener.listenerRef = new WeakReference<VolumeCallbacks>(this);
        if (getApplication() instanceof ExternalApplication) {
            ((ExternalApplication) getApplication()).appSettings.runWhenConnected(this);
        }
        // Only the screen in front hears battery changes.
        BatteryEventReceiver.getState();
        // Paired with the unregister in onPause, which keeps the receiver off screens in the
        // background.
        registerReceiver(BatteryEventReceiver.instance, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A screen marked EXIT, for example by checkAndMarkCrashed, stays EXIT when it resumes.
        if (state != ActivityState.EXIT) {
            state = ActivityState.READY;
        }
        runTransition(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so this depends on the registration made in onResume.
        unregisterReceiver(BatteryEventReceiver.instance);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * True when the previous run crashed: the flags are cleared, the report is offered and the
     * screen closes, so the caller skips its setup.
     */
    public boolean checkAndMarkCrashed() {
        // Example: the first call after a crash reads true, removes both keys and finishes. A
        // second call in the same onCreate chain returns the cached true, even though the
        // preferences no longer hold the flag.
        if (crashed == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            crashed = preferences.getBoolean("CRASHED_APP", false);
            if (crashed) {
                String logFile = preferences.getString("CRASHED_LOG_FILE", null);
                // The keys are removed before the report is sent, so the next launch does not
                // report the same crash again. apply writes them asynchronously.
                preferences.edit().remove("CRASHED_APP").remove("CRASHED_LOG_FILE").apply();
                state = ActivityState.EXIT;
                if (logFile != null) {
                    // With no saved log path the flag is still cleared and the screen still
                    // closes; only the report is not offered.
                    CrashReporter.sendReport(this, new File(logFile));
                }
                finish();
            }
        }
        // Unboxes the cached Boolean, which is set by the branch above on the first call.
        return crashed;
    }

    public void setActivityState(ActivityState state) {
        this.state = state;
    }

    @Override
    public void onChanged() {
        refreshColors();
        SettingsManager manager = SettingsManager.getInstance();
        // Comparing before recordValue matters: recording first would make the language always
        // look unchanged.
        if (manager.hasChanged(manager.language, this)) {
            // Posted rather than run inline, so the recreate happens after onChanged and its
            // callers have returned.
            postToUiThread(new RecreateRunnable(this));
        }
        manager.recordValue(manager.language, this);
    }

    public void refreshColors() {
    }

    /**
     * Every touch goes to the gesture handler first; a real touch ends a pending synthetic banner
     * click.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        bannerClickPending = false;
        // The handler's answer is ignored, so the views get every touch even when it is part of a
        // gesture.
        gestureController.handleTouch(ev);
        return dispatchToViews(ev);
    }

    /**
     * Hands a touch to the views without the gesture handler, for subclasses that feed it
     * themselves.
     */
    public final boolean dispatchToViews(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Keys reach the screen's key hooks before the views: every key goes to the key handler, which
     * turns back into onBackPressed or, held, onBackLongPressed; plus and minus go through the key
     * dispatcher, arrows and enter to the hooks. A key a hook does not consume goes on as usual.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only DOWN and UP events reach the key handler; other actions skip it. getLongPressDelay
        // lets a subclass change how long back must be held to count as a long press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            CommonApplication.keyHandler.onKeyDown(event, getLongPressDelay());
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            CommonApplication.keyHandler.onKeyUp(event);
        }
        // Back is consumed for every action, so super never sees it and the default back handling
        // never runs; back reaches the screen only through the key handler.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        // Hooks see only DOWN events; the matching UP of an arrow or enter key goes on to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && handleKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean handleKey(KeyEvent event) {
        // The dispatcher gets the key's Unicode character first (0 for keys that have none). A
        // character it consumes never reaches the arrow and enter cases.
        if (CommonApplication.keyDispatcher.dispatchKey(event.getUnicodeChar(), this)) {
            return true;
        }
        switch (event.getKeyCode()) {
            // Up and down return the hook's answer, so false lets the views move focus; left,
            // right and enter are always consumed.
            case KeyEvent.KEYCODE_DPAD_UP:
                return onUpArrow();
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return onDownArrow();
            case KeyEvent.KEYCODE_DPAD_LEFT:
                onLeftArrow();
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                onRightArrow();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onEnterKey();
                return true;
            default:
                return false;
        }
    }

    public TouchGestureHandler getInputHelper() {
        return gestureController;
    }

    public VirtualButtonView addVirtualBackButton(boolean visible) {
        // The click and the long-click are both served by the same VirtualBackButton instance.
        VirtualButtonView button = addVirtualButton(R.layout.virtual_back_button);
        final VirtualBackButton backButton = new VirtualBackButton(this);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButton.onVirtualBackButtonClicked(v);
            }
        });
        button.setOnLongClickListener(new BackLongClickListener(backButton));
        // A hidden button is still added to the content and is returned, so the caller can show it
        // later.
        if (!visible) {
            button.hide();
        }
        return button;
    }

    public VirtualButtonView addVirtualButton(int layoutRes) {
        View view = getLayoutInflater().inflate(layoutRes, null);
        // Added over the existing content with MATCH_PARENT in both directions; the inflated
        // layout decides where the button sits.
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        VirtualButtonView button = view.findViewById(R.id.virtual_button);
        // Only the OK and more-options layouts get a click handler here; for any other layout,
        // such as the back button, the caller sets it.
        if (layoutRes == R.layout.virtual_ok_button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleOkPressed();
                }
            });
        } else if (layoutRes == R.layout.virtual_more_options_button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuButtonPressed();
                }
            });
        }
        return button;
    }

    public void onButtonBannerClicked(View view) {
        bannerController.onButtonBannerClicked(view);
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void hideSystemUi() {
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The core application's settings when it is installed; otherwise this screen closes.
     */
    public void openSettings() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getString(R.string.prodigi_package_name));
        // getLaunchIntentForPackage returns null when the package is not installed.
        if (intent != null) {
            intent.putExtra("preferencesExtra", true);
            startActivity(intent);
        } else {
            closeSettings();
        }
    }

    public void closeSettings() {
        finish();
    }

    public void goHome() {
        Intent intent = getPackageManager().getLaunchIntentForPackage("com.tallavia.iris.activity");
        if (intent != null) {
            startActivity(intent);
        }
    }

    public void exitToLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // handleExit runs before the home screen is started.
        handleExit();
        startActivity(intent);
    }

    @Override
    public void onActivate() {
        bannerController.selectButtonBannerItem();
    }

    @Override
    public void onSingleTap(MotionEvent event) {
        onGestureTap(event);
    }

    /**
     * These gesture and key hooks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onSwipeUp(boolean multifinger) {
    }

    @Override
    public void onSwipeDown(boolean multifinger) {
    }

    public boolean swipeLeft() {
        return false;
    }

    public boolean swipeRight() {
        return false;
    }

    public void handleTap() {
    }

    public void onGestureTapEnabled() {
    }

    public void onGestureTapDisabled() {
    }

    public void onGestureTap(MotionEvent event) {
    }

    public void updateButtonHighlight() {
    }

    public void clearButtonHighlight() {
    }

    public void onMenuButtonPressed() {
    }

    public void handleOkPressed() {
    }

    public boolean onDownArrow() {
        return false;
    }

    public boolean onUpArrow() {
        return false;
    }

    public void onRightArrow() {
    }

    public void onLeftArrow() {
    }

    /**
     * These return whether the arrow was handled; the base handles none.
     */
    public boolean handleRightArrow() {
        return false;
    }

    public boolean handleLeftArrow() {
        return false;
    }

    public void onCameraKeyUp() {
    }

    public void onCtrlKeyUp() {
    }

    public void onDownScroll(int amount, long time) {
    }

    public void onUpScroll(int amount, long time) {
    }

    public void onKeyboardF7() {
    }

    public void onLongEnter() {
    }

    public void onNumberKeyUp() {
    }

    public void onReadInfoKey() {
    }

    public void onSettingsKey() {
    }

    public void onBackKey() {
    }

    public void onTabKey() {
    }

    public void onDeleteKeyUp() {
    }

    public void onMenuKeyUp() {
    }

    public void toggleRecentApps() {
    }

    public void openAppChooser() {
    }

    public void onReadButton() {
    }

    public void onDoubleTapEnd() {
    }

    public void onTwoFingerLongPressCheck() {
    }

    public void increaseBrightness() {
    }

    public void decreaseBrightness() {
    }

    public void openMagnifier() {
    }

    public void toggleMute() {
    }

    public void onPlusKey() {
    }

    public void onMinusKey() {
    }

    public void onEnterKey() {
    }

    public void onLongBack() {
    }

    public void onBackLongPressed() {
        // A held back key, reported by the key handler, lands here and reaches subclasses through
        // onLongBack.
        onLongBack();
    }

    public void onVolumeUpPressed(int i) {
    }

    public void onVolumeUpReleased() {
    }

    public void onVolumeDownPressed(int i) {
    }

    public void onVolumeDownReleased() {
    }

    public int getLongPressDelay() {
        // Passed to the key handler on each key down; overriding it changes the hold time for long
        // presses.
        return TouchGestureHandler.LONG_PRESS_TIMEOUT;
    }

    public boolean onPowerStateChanged(int level, boolean charging, boolean stateChanged) {
        // Always returns false here; the screen-on flag follows the charger state on each battery
        // change.
        updateKeepScreenOn();
        return false;
    }

    public void onResetFocus() {
    }

    public void updateKeepScreenOn() {
        // While plugged in the screen is kept on; once unplugged the flag is cleared so the normal
        // timeout applies.
        if (BatteryEventReceiver.getState().plugged) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public int getPosition() {
        // Returns 0 unless a subclass overrides it.
        return 0;
    }
}
