/*
 * Catches touches on a thin, transparent overlay strip at the screen's left edge and turns a
 * two-finger horizontal swipe into a switch between apps. Each accepted swipe launches the next
 * package from the user's RapidToggleListPref list, in list order, and announces it by toast and
 * speech. Once the list is exhausted, the swipe brings the launcher task to the front instead. The
 * static nextAppIndex is the cursor through that list, lastSwipeTime enforces a one-second gap
 * between swipes, and exam-mode settings can block single apps or the whole swipe.
 */
package app.overlay.battery;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.preferences.RapidToggleListPref;
import app.preferences.SettingsManager;
import app.settings.exam.ExamModeGroup;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.support.SoundPlayer;
import app.toast.ToastDuration;
import app.toast.ToastManager;
import app.toast.ToastPosition;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Arrays;
import java.util.List;

public class RapidToggleBar {

    public static final String TAG = RapidToggleBar.class.getName();
    /**
     * These four packages are announced by their localized string resources in announceApp. Any
     * other package is announced by its label from the package manager.
     */
    public static final List<String> togglePackages = Arrays.asList(
                                                        "com.tallavia.iris.activity",
                                                        "com.tallavia.books",
                                                        "com.tallavia.calculator",
                                                        "com.tallavia.distance");

    public final WindowManager windowManager;
    public final WindowManager.LayoutParams layoutParams;
    public final LinearLayout overlayLayout;
    public static RapidToggleBar instance;
    public final RapidToggleListPref toggleSettings;
    public final ActivityManager activityManager;
    public final PackageManager packageManager;

    /**
     * Because it is static, the position is shared by every instance. For example, with three
     * packages, swipes launch indices 0, 1 and 2. The fourth swipe fails the index + 1 <= size
     * check, goes to the launcher branch and resets the index to 0. If the list shrinks below the
     * index, the next swipe also lands in that branch.
     */
    public static int nextAppIndex;   // Index variable used as the track to implement the toggle workflow
    /**
     * Recorded on ACTION_DOWN and compared with the x position at ACTION_POINTER_UP.
     */
    public float touchStartX;
    public boolean overlayAttached = false;
    /**
     * Holds the event time of the last accepted swipe, taken from MotionEvent.getEventTime.
     */
    public long lastSwipeTime = 0;  // This value is to make sure we do not do a second swipe for the SAME swipe.

    @SuppressLint("ClickableViewAccessibility")
    public RapidToggleBar() {
        this.windowManager = (WindowManager) CommonApplication.context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams();

        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

        // The strip is 3% of the display width and 60% of its height. For example, a 1080 x 1920
        // display gives (int) 32.4 = 32 by 1152 pixels.
        this.layoutParams.width = (int)(displayMetrics.widthPixels * 0.03);
        this.layoutParams.height = (int)(displayMetrics.heightPixels * 0.60);

        // FLAG_NOT_TOUCH_MODAL sends touches outside the strip to the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE events, which onTouchOverlay ignores in
        // its default branch.
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // The window type depends on the SDK level: TYPE_SYSTEM_ALERT on API 25 only, TYPE_TOAST
        // on every other level.
        this.layoutParams.type = (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST);
        this.layoutParams.format = PixelFormat.TRANSPARENT;
        this.layoutParams.gravity = Gravity.START;

        this.overlayLayout = new LinearLayout(CommonApplication.context);

        // getX() without an index gives the first pointer's x position. The event time is passed
        // on so swipes can be spaced apart.
        this.overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return RapidToggleBar.this.onTouchOverlay(event.getActionMasked(), event.getX(), event.getPointerCount(), event.getEventTime());
            }
        });
        
        this.overlayLayout.setBackgroundColor(Color.TRANSPARENT);  // Always be "transparent", we're just trying to catch touch events here

        // The list is read again on each touch through getItems, so a changed selection takes
        // effect without rebuilding the bar.
        this.toggleSettings = new RapidToggleListPref(PreferenceManager.getDefaultSharedPreferences(this.overlayLayout.getContext()), null);
        this.packageManager = CommonApplication.context.getPackageManager();
        this.activityManager = (ActivityManager) this.overlayLayout.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Lazily creates the single instance under the class lock. The constructor needs
     * CommonApplication.context to be set already.
     */
    public static RapidToggleBar getInstance() {
        synchronized(RapidToggleBar.class) {
            if(instance == null) {
                instance = new RapidToggleBar();
            }
            return instance;
        }
    }

    /**
     * Returns true only when a swipe has launched an app or returned to the launcher. Every early
     * return in between gives false.
     */
    private boolean onTouchOverlay(int action, float x, int numPointers, final long eventFinish) {
        // Measured in raw pixels along x only.
        final int minSwipeDist = 110;    //offset for the length in pixels that the user needs to swipe.
        final int timeBeforeAnotherSwipe = 1000; //This delay prevents to record a second swipe unintentionally for a same swipe, so that we do not change too quickly from an app to another. The user needs to wait this time between two swipes.

        // With an empty or null list, every event returns false at once, including ACTION_DOWN, so
        // touchStartX is not updated.
        List<String> packageList = toggleSettings.getItems();

        // Do nothing if we have no picks.
        if (packageList == null || packageList.isEmpty()) {
            return false;
        }

        boolean swiped = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.touchStartX = x;
                break;

            case MotionEvent.ACTION_POINTER_UP:  // a finger of a multi-finger swipe is lifted
                // Only the size of the movement counts, so swipes in either direction advance the
                // list. For example, a start of 50 and an end of 200 gives 150 > 110 and is
                // accepted, while an end of 120 gives 70 and is rejected.
                float deltaX = x - this.touchStartX;

                // At ACTION_POINTER_UP the pointer count still includes the finger being lifted,
                // so 2 means the first finger of a two-finger touch is coming up.
                if (Math.abs(deltaX) > minSwipeDist && numPointers == 2) {    //only perform if the amount of fingers used in the swipe is two, this is to distinguish it from other gesture handling
                    // For example, with a last swipe at 5000 ms, an event at 5800 is 800 ms later
                    // and is refused, while one at 6200 is accepted. The time is stored before the
                    // exam-mode checks, so a swipe that exam mode blocks still starts the
                    // one-second wait.
                    if (eventFinish - this.lastSwipeTime > timeBeforeAnotherSwipe) {    //We need to make sure only one swipe has occurred.
                        // User does a swipe.
                        this.lastSwipeTime = eventFinish;
                        SoundPlayer.SoundEffect click = SoundPlayer.SoundEffect.CLICK;

                        // The swipe is ignored when the exam mode blocks it
                        if (!SettingsManager.isInitialized() || !SettingsManager.getInstance().examMode.examMode.getValue() ||
                                !SettingsManager.getInstance().examMode.isPintAllowed(true)) {
                            // The list is read again here, after the earlier empty check, before
                            // it is indexed.
                            packageList = toggleSettings.getItems();
                            if (packageList != null) {
                                boolean isExamModeApp = SettingsManager.getInstance().examMode.isExamActive();
                                Log.i(TAG, "Swipe performed in" + " the Rapid Toggle bar");
                                // This check is the same as nextAppIndex < size.
                                if (nextAppIndex + 1 <= packageList.size()) {
                                    // The index advances before the intent and exam-mode checks. A
                                    // package that has no launch intent or is blocked is therefore
                                    // passed over on the next swipe, not retried.
                                    String nextAppToStart = packageList.get(nextAppIndex++);
                                    Intent nextIntent = this.packageManager.getLaunchIntentForPackage(nextAppToStart);
                                    if (nextIntent == null) {
                                        Log.e(TAG, "Skip startActivity because the intent is null. The packageName is " + nextAppToStart);
                                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
                                        return swiped;
                                    }
                                    // During an active exam, the books package is checked with
                                    // isBooksAllowed and any package whose name contains
                                    // "calculator" with isCalculatorAllowed. Other packages, and
                                    // intents with no package set, are allowed.
                                    if (isExamModeApp) {  // Make sure the Exam Mode disabled applications are skipped.
                                        ExamModeGroup examModeGroup = SettingsManager.getInstance().examMode;
                                        String nextPackage = nextIntent.getPackage();
                                        boolean disabledApp;
                                        if (nextPackage != null) {
                                            if ("com.tallavia.books".equals(nextPackage)) {
                                                disabledApp = !examModeGroup.isBooksAllowed(true);
                                            } else if (nextPackage.contains("calculator")) {
                                                disabledApp = !examModeGroup.isCalculatorAllowed(true);
                                            } else {
                                                disabledApp = false;
                                            }
                                        } else {
                                            disabledApp = false;
                                        }
                                        if (disabledApp) {
                                            Log.i(TAG, "In Exam Mode.  This application is disabled. " + nextIntent.getPackage());
                                            return swiped;
                                        }
                                    }
                                    // Activities are started from the overlay's context, so
                                    // without one the swipe ends with an error beep.
                                    if (this.overlayLayout == null || this.overlayLayout.getContext() == null) {
                                        Log.i(TAG, "Unable to open " + nextIntent.getPackage() + " because layout.getContext() is null");
                                        SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
                                        return swiped;
                                    }
                                    // The name is announced before the activity starts.
                                    announceApp(nextIntent);
                                    this.overlayLayout.getContext().startActivity(nextIntent);
                                    SoundPlayer.getInstance().play(click);
                                } else {    // We have finished toggling apps
                                    // Resetting the index here makes the next swipe start again
                                    // from the first package in the list.
                                    RapidToggleBar.nextAppIndex = 0;
                                    boolean launcherFound = false;
                                    // Moves the first running task whose base activity's short
                                    // name contains ".ApplicationLauncherActivity" to the front,
                                    // with its home stack behind it.
                                    List<ActivityManager.RunningTaskInfo> runningTasks = this.activityManager.getRunningTasks(Integer.MAX_VALUE);
                                    for (ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                                        if (taskInfo.baseActivity.toShortString().contains(".ApplicationLauncherActivity")) {
                                            announceMessage(CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_prodigi));
                                            SoundPlayer.getInstance().play(click);
                                            this.activityManager.moveTaskToFront(taskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                                            launcherFound = true;
                                            break;
                                        }
                                    }
                                    // If no such task is found, the launcher package is started
                                    // through its launch intent. If it has no launch intent, the
                                    // swipe returns false.
                                    if (!launcherFound) {
                                        // No launcher task is running, so start it through its launch intent
                                        Intent toBring = CommonApplication.context.getPackageManager().getLaunchIntentForPackage("com.tallavia.iris.activity");
                                        if (toBring == null) {
                                            return swiped;
                                        }
                                        announceApp(toBring);
                                        this.overlayLayout.getContext().startActivity(toBring);
                                        SoundPlayer.getInstance().play(click);
                                    }
                                }
                                // Reached after either a launch or a return to the launcher. Both
                                // paths count as a handled swipe.
                                swiped = true;
                            }
                        }
                    } else {
                        // lastSwipeTime is not changed here, so a swipe that comes too early does
                        // not extend the wait.
                        Log.e(TAG, "Swipe is to early, we block changeToNextApplication.");
                    }
                }
                break;

            default:
                break;
        }
        return swiped;
    }

    /**
     * Names the package of the first activity that resolves the intent. It needs at least one
     * match, because get(0) on an empty list throws.
     */
    public final void announceApp(Intent intent) {
        List<ResolveInfo> appsInfo = this.packageManager.queryIntentActivities(intent, 0);
        ResolveInfo resolveInfo = appsInfo.get(0);
        String nextAppToStart = resolveInfo.activityInfo.packageName;
        LocalizedString messageForNextApp = new LocalizedString("");	// Initialize it so that we have a default LocalizedString even if the package has no known name
        // Each of the four known packages has a case in the switch, so the empty default is
        // replaced on every path through this method.
        if (togglePackages.contains(nextAppToStart)){    // Known toggle apps are announced by their localized name
            switch (nextAppToStart){
                case "com.tallavia.iris.activity": {
                    messageForNextApp = CommonApplication.resourceHelper.getLocalized(R.string.settings_announce_prodigi);
                    break;
                }
                case "com.tallavia.books": {
                    messageForNextApp = CommonApplication.resourceHelper.getLocalized(R.string.app_books_name);
                    break;
                }
                case "com.tallavia.distance": {
                    messageForNextApp = CommonApplication.resourceHelper.getLocalized(R.string.app_distance_name);
                    break;
                }
                case "com.tallavia.calculator": {
                    messageForNextApp = CommonApplication.resourceHelper.getLocalized(R.string.app_calculator_name);
                    break;
                }
            }
        }
        else{    // Other packages are announced by their label
            // For any other package, its label serves as both the displayed text and the spoken
            // text.
            String appNameForInit = resolveInfo.loadLabel(this.packageManager).toString();
            messageForNextApp = new LocalizedString(appNameForInit, appNameForInit);
        }
        announceMessage(messageForNextApp);
    }

    /**
     * Empty messages are skipped entirely, with no toast and no speech.
     */
    public final void announceMessage(LocalizedString messageForNextApp) {
        if (!messageForNextApp.isEmpty()) {    //interrupt previous app's announcement
            ToastManager toastMgr = new ToastManager();
            toastMgr.show(messageForNextApp, ToastDuration.SHORT, ToastPosition.CENTERED);
            // The toast shows the message, and its speech field is spoken as uninterruptible.
            SpeechManager.getStrategy().speak(messageForNextApp.speech, true, Interruptibility.UNINTERRUPTIBLE);
        }
    }
}
