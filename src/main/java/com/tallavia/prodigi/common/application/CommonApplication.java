/*
 * Sets up process-wide shared objects in static fields when the application is created: a thread
 * pool, a wrapped application context, a resource helper, key handling, the subclass-supplied
 * preferences component and the accessibility manager. These statics stay null until onCreate
 * runs, so static accessors such as isTouchExplorationEnabled must not be called earlier. Screen
 * on/off broadcasts reach the screen receiver only between registerScreenReceiver and
 * unregisterScreenReceiver.
 */
package com.tallavia.prodigi.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.view.accessibility.AccessibilityManager;

import app.ui.events.AccessibilityFlags;
import app.ui.events.ActivityLifecycleTracker;
import app.ui.events.TransitionContextWrapper;
import app.device.input.DefaultVolumeListener;
import app.device.input.KeyDispatcher;
import app.device.input.KeyHandler;
import app.device.input.VolumeController;
import app.preferences.PrefsHolder;
import app.speech.verbosity.ProdigiResources;


import com.tallavia.prodigi.common.system.ScreenEventReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CommonApplication extends Application {

    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();

    public static Context context = null;
    public static ProdigiResources resourceHelper = null;
    public static KeyHandler keyHandler = null;
    public static KeyDispatcher keyDispatcher = null;

    public static PrefsHolder component;
    public static AccessibilityManager accessibilityManager;

    public static ExecutorService executorService;

    //----------------Activity and Screen receivers---------------
    public boolean active = true;
    public final ScreenEventReceiver screenReceiver = new ScreenEventReceiver(this);
    public final ActivityLifecycleTracker lifecycleCallbacks = new ActivityLifecycleTracker(this);

    /**
     * The activity argument is not read here; overrides can use it.
     */
    public void registerScreenReceiver(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Android's unregisterReceiver throws IllegalArgumentException if the receiver is not
     * registered, so each call must follow a registerScreenReceiver.
     */
    public void unregisterScreenReceiver() {
        unregisterReceiver(screenReceiver);
    }

    /**
     * Throws NullPointerException if called before onCreate has set accessibilityManager.
     */
    public static boolean isTouchExplorationEnabled() {
        return accessibilityManager.isTouchExplorationEnabled();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Startup stops here, before any static field is set, when the model is flagged as
        // unsupported.
        if (AccessibilityFlags.unsupportedModel)
            throw new RuntimeException(new StringBuilder("UNKNOWN MODEL ").append(Build.MODEL).toString());

        executorService = Executors.newCachedThreadPool();

        context = new TransitionContextWrapper(getApplicationContext());
        resourceHelper = new ProdigiResources(context.getResources());

        // Runs after context and resourceHelper are set, so createComponent can use them, but the
        // key fields and accessibilityManager are still null at this point.
        component = createComponent();
        keyDispatcher = new KeyDispatcher();
        keyHandler = new KeyHandler();
        keyHandler.keyListener = new DefaultVolumeListener();
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        VolumeController.getInstance();

        registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Called once from onCreate; its result is stored in the static component field.
     */
    public abstract PrefsHolder createComponent();
}
