package com.tallavia.prodigi.common.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.ui.events.EmptyRunnableHolder;
import app.preferences.SettingsManager;
import app.settings.exam.ExamModeGroup;
import app.settings.prefs.DisableExitPreference;
import app.support.SoundPlayer;
import app.speech.verbosity.SpeechManager;

import java.util.List;

/**
 * Base activity that keeps the user inside Prodigi when exit is blocked, and records an exit code
 * after user exits and transitions.
 */
public abstract class TransitionActivity extends Activity {

    public final String logTag = TransitionActivity.class.getName() + " (" + this.getClass().getSimpleName() + ")";

    /**
     * Exit state, set when the user leaves the application or after a transition has run
     */
    public static int exitState = 0;

    public EmptyRunnableHolder transitions;

    public boolean returningFromActivity = false;

    public abstract EmptyRunnableHolder createTransitions();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        transitions = createTransitions();

        // Key 3 is always mapped to a no-op, replacing any entry createTransitions put there.
        transitions.runnables.put(3, new Runnable() {
            @Override
            public void run() {
                // Nothing to do for this transition
            }
        });

    }

    /**
     * {@link Activity#onTrimMemory(int)} is called by Android when the UI is hidden.
     * If exiting to Android is not allowed, the launcher is brought back to the front.
     */
    @Override
    public void onTrimMemory(int memLevel) {
        super.onTrimMemory(memLevel);
        // Only the UI-hidden level triggers the checks; other trim levels just go to the
        // superclass.
        if (memLevel == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            boolean restartProdigi = false;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            DisableExitPreference disableExitPreference = new DisableExitPreference(settings, null);
            if (disableExitPreference.getValue()) {
                Log.i(logTag, "Exit to Android is disabled");
                SoundPlayer.getInstance().play(SoundPlayer.SoundEffect.BEEP_ERROR);
                restartProdigi = true;
            } else {
                ExamModeGroup ems = new ExamModeGroup(settings, null);
                if (ems.isExamActive()) {
                    String appPackageName = this.getPackageName();
                    boolean isRestrictedApp = false;
                    if (appPackageName != null) {
                        boolean isAppAllowed = false;
                        if ("com.tallavia.books".equals(appPackageName)) {
                            isAppAllowed = ems.isBooksAllowed(false);
                            isRestrictedApp = !isAppAllowed;
                        } else if (appPackageName.contains("calculator")) {
                            isAppAllowed = ems.isCalculatorAllowed(false);
                            isRestrictedApp = !isAppAllowed;
                        }
                    }

                    // An app not allowed in exam mode is left hidden; otherwise the launcher is
                    // restored when isPintAllowed returns true.
                    if (isRestrictedApp) {
                        Log.i(logTag, "In Exam Mode and application is enabled");
                    } else {
                        if (ems.isPintAllowed(true)) {
                            Log.i(logTag, "In Exam Mode and exit to Android is disabled");
                            restartProdigi = true;
                        }
                    }
                }
            }
            if (restartProdigi) {
                Log.i(logTag, "onTrimMemory -> start Prodigi");
                //Find the running tasks
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Integer.MAX_VALUE asks for every running task so the launcher task is found
                // wherever it sits.
                List<RunningTaskInfo> recentActivityList = activityManager.getRunningTasks(Integer.MAX_VALUE);

                //Go through each running task and look for Prodigi
                boolean foundProdigi = false;
                for (final RunningTaskInfo runningTaskInfo : recentActivityList) {
                    // Only the first task whose base activity matches is brought to the front,
                    // together with the home task.
                    if (runningTaskInfo.baseActivity.toShortString().contains(".ApplicationLauncherActivity")) {
                        activityManager.moveTaskToFront(runningTaskInfo.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        foundProdigi = true;
                        break;
                    }
                }
                //If Prodigi was not in the list start it from scratch
                if (!foundProdigi) {
                    // When no launcher task is running, a fresh launch is attempted; if the
                    // package has no launch intent, nothing is started.
                    Intent i = getPackageManager().getLaunchIntentForPackage("com.tallavia.iris.activity");
                    if (i != null && !foundProdigi) {
                        startActivity(i);
                        foundProdigi = true;
                    }
                }
                if (foundProdigi) {
                    Log.i(logTag, "Exit to Android is disabled, reopening Prodigi");
                }
            }
        }
    }

    /**
     * Called when the user is leaving this activity due to some action of the user that has lead
     * to a new activity or the user leaving the application
     */
    @Override
    public void onUserLeaveHint() {
        // One leave hint is skipped after each startActivityForResult, so opening a child activity
        // does not count as exiting.
        if (returningFromActivity) {
            returningFromActivity = false;
            return;
        }
        Log.i(logTag, "Exiting application");
        handleExit();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // Set before the call, because the leave hint can arrive while the new activity is
        // starting.
        returningFromActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    public void handleExit() {
        exitState = 1;
        // Speech is only stopped once settings are initialised, since the strategy may not exist
        // yet.
        if (SettingsManager.isInitialized()) {
            SpeechManager.getStrategy().stop();
        }
    }

    /**
     * The screen came on again: runs the given transition (1 re-speaks the screen's status).
     */
    public void onWakeUp(int transition) {
        runTransition(transition);
    }

    public void onSleep() {
    }

    public final void runTransition(final int transition) {
        Runnable r = transitions.runnables.get(transition);
        // Fall back to the default transition
        r = r != null ? r : transitions.runnables.get(0);
        r.run();
        // exitState takes the code from the holder after the runnable runs, not the requested
        // transition number.
        exitState = transitions.code;
    }
}
