package com.tallavia.prodigiupdater;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.preferences.SettingsManager;
import app.speech.verbosity.SpeechManager;
import app.update.UpdateStatus;
import app.wifi.WifiConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.tallavia.prodigi.common.preferences.PreferenceProviderService;
import com.tallavia.updateservice.service.UpdateCheckService;

import ttsstandin.TtsStandInService;
import updateserver.UpdateServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the app from its launcher under Robolectric, with the stand-in update server offering a
 * newer build of an installed app, and prints each screen it opens with the text it shows.
 * Run: mvn -B test -Dtest=StartRun  (add -Drobolectric.graphicsMode=NATIVE, where Robolectric has
 * native graphics, for a picture of each screen in target/screens/)
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    /**
     * Installed at version 4 by start() and offered as build 5 by APPCAST.
     */
    public static final String READER = "com.example.reader";

    /** A signed appcast offering build 5 of the reader app; %s is the server's URL. */
    public static final String APPCAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<appcast version=\"4.2\">\n"
            + "  <branch name=\"Release\" url=\"%s\" always=\"false\" />\n"
            + "  <signature/>\n"
            + "  <channel title=\"" + READER + "\">\n"
            + "    <locales><appLocale language=\"xx\" country=\"xx\">\n"
            + "      <build buildNumber=\"5\" path=\"%sreader-5.apk\" size=\"1024\" />\n"
            + "    </appLocale></locales>\n"
            + "  </channel>\n"
            + "</appcast>\n";

    @Test
    public void start() throws Exception {
        // The reader must be installed and the server serving before launch(); otherwise the check
        // finds nothing to update.
        AppDriver driver = new AppDriver();
        driver.install(READER, 4);
        driver.serve(APPCAST);
        driver.coreAppSpeechOn();
        System.out.println("Update server: " + driver.server.getUrl() + " (pref remoteAppcastUrl)");
        // describe() writes pictures only when this field is non-null, so pictures are taken only
        // in NATIVE graphics mode.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            driver.pictures = new File("target/screens");
            driver.pictures.mkdirs();
        }
        driver.launch();
        for (String line : driver.log) {
            System.out.println(line);
        }
    }

    /**
     * Runs the app under Robolectric as the system would: from its launcher intent, it starts each
     * activity and service the app asks for, in order, on Wi-Fi, against the stand-in update server.
     */
    public static class AppDriver {

        public final Application app = RuntimeEnvironment.getApplication();
        public final List<Activity> screens = new ArrayList<>();
        public final List<String> log = new ArrayList<>();
        public UpdateServer server;
        public TtsStandInService tts;
        /**
         * Number of entries in tts.spokenTexts already logged; describe() logs only those after
         * it.
         */
        public int said;
        /** Where describe() puts a PNG of each screen, or null. */
        public File pictures;

        public AppDriver() throws Exception {
            // UpdateCheckService keeps the external storage of the test that loaded it; Robolectric removes it after that test
            UpdateCheckService.externalStorageDir.mkdirs();
            // These statics would otherwise carry status and connector state over from an earlier
            // test in the same process.
            UpdateStatus.holder = null;
            WifiConnector.instance = null;
            // Granted up front so the app does not stop to ask the system for storage access.
            shadowOf(app).grantPermissions(InitializationActivity.storagePermissions);
            // What the screens say goes to the stand-in of the core app's speech service
            tts = bindTts();
            String core = app.getString(R.string.prodigi_package_name);
            // The core app is installed at version 1 and gets a launcher entry, which resolves
            // only for a launcher intent limited to its package.
            install(core, 1);
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = core;
            launcher.activityInfo.name = core + ".Launcher";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(core), launcher);
            // Wi-Fi is reported connected, so the app runs as if online.
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }

        /** Binds the TTS stand-in for the core app's speech service; the next speech client connects to it. */
        public static TtsStandInService bindTts() {
            Application app = RuntimeEnvironment.getApplication();
            // Cleared so the next speech client binds again and reaches this TtsStandInService,
            // not one bound in an earlier test.
            SpeechManager.ttsClient = null;
            SpeechManager.speechStrategy = null;
            TtsStandInService standIn = Robolectric.setupService(TtsStandInService.class);
            ComponentName core = new ComponentName(app.getString(R.string.prodigi_package_name), "com.tallavia.iris.tts.ProdigiTtsService");
            Intent bind = new Intent("com.tallavia.iris.tts.service.TtsService.VERBOSITY_CLIENT").setComponent(core);
            // The binder is returned only for a bind intent with this action and this component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, core, standIn.onBind(bind));
            return standIn;
        }

        /** Binds the given binder for the core app's settings service. */
        public static void bindCoreSettings(IBinder binder) {
            Application app = RuntimeEnvironment.getApplication();
            ComponentName settings = new ComponentName(app.getString(R.string.prodigi_package_name), PreferenceProviderService.class.getName());
            Intent bind = new Intent("com.tallavia.prodigi.common.preferences.READ_PREFERENCES").setComponent(settings);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, settings, binder);
        }

        /** Binds the core app's settings service, with speech on: each screen takes its settings from there and speaks. */
        public void coreAppSpeechOn() {
            // A separate "core" preferences file keeps the core app's settings apart from the
            // updater's own.
            SettingsManager core = new SettingsManager(app.getSharedPreferences("core", Context.MODE_PRIVATE));
            core.speech.saveValue(core.speech.indexOfKey("settings_speech_on"));
            bindCoreSettings(served(core));
        }

        /** The core app's PreferenceProviderService, answering from its own settings as in its own process. */
        public static IBinder served(SettingsManager core) {
            // Captured once, when served() is called; each transaction restores this instance, not
            // whatever was current before that call.
            SettingsManager local = SettingsManager.getInstance();
            IBinder served = Robolectric.setupService(PreferenceProviderService.class).onBind(new Intent());
            return new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // For the length of one transaction, the service answers from the core
                    // settings. The finally block puts the local instance back even when the call
                    // throws.
                    SettingsManager.instance = core;
                    try {
                        return served.transact(code, data, reply, flags);
                    } finally {
                        SettingsManager.instance = local;
                    }
                }
            };
        }

        /** Serves an appcast (%s stands for the server's URL) and points the app at the server. */
        public void serve(String appcast) throws Exception {
            File folder = Files.createTempDirectory("www").toFile();
            server = new UpdateServer(folder);
            // Port 0 takes any free port. Every %s in the appcast becomes this URL, and
            // remoteAppcastUrl holds the bare URL, not the appcast file.
            String url = server.start(0);
            Files.write(new File(folder, "appcast.xml").toPath(), appcast.replace("%s", url).getBytes(StandardCharsets.UTF_8));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("remoteAppcastUrl", url).commit();
        }

        public void install(String packageName, int versionCode) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = versionCode;
            // The version name mirrors the code; for example, 4 gives "4".
            info.versionName = Integer.toString(versionCode);
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        /** Starts the app from its launcher and runs it until it waits for the user; returns the last screen. */
        public Activity launch() throws Exception {
            return run(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }

        /**
         * Runs at most 40 steps. Each step first idles the main looper, then handles one started
         * service or one started activity. It stops at the first step with neither, and the last
         * activity started is returned even if it has finished.
         */
        public Activity run(Intent intent) throws Exception {
            Activity last = start(intent);
            for (int step = 0; step < 40; step++) {
                ShadowLooper.idleMainLooper();
                Intent service = shadowOf(app).getNextStartedService();
                // Services are taken before activities, so a started check runs before the next
                // screen opens. Services of other packages are consumed but not run.
                if (service != null) {
                    if (service.getComponent() != null && service.getComponent().getPackageName().equals(app.getPackageName())) {
                        runService(service);
                        describe(last, "then");
                    }
                    continue;
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next == null) {
                    describe(last, "then");
                    break;
                }
                // Activities of other packages are only logged, never started.
                if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                    log.add("(asks the system for " + next + ")");
                    continue;
                }
                last = start(next);
            }
            if (server != null) {
                // The server is stopped after every run, so a driver serves only one run unless
                // serve() is called again.
                server.stop();
            }
            return last;
        }

        @SuppressWarnings("unchecked")
        public Activity start(Intent intent) throws Exception {
            // The intent must name its component; an implicit intent throws a NullPointerException
            // here.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            screens.add(activity);
            describe(activity, activity.isFinishing() ? "(finished)" : "");
            return activity;
        }

        /** Runs a started service until it stops itself (the check works on its own thread). */
        @SuppressWarnings("unchecked")
        public void runService(Intent intent) throws Exception {
            // Each service is created and given one start command (flags 0, start id 1). Only
            // UpdateCheckService is waited on.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            if (service instanceof UpdateCheckService) {
                // Polls for at most 300 × 50 ms = 15 s of real time, idling the main looper each
                // time so results posted from the service's thread are delivered. The end status
                // is logged even if the service never stops itself.
                for (int wait = 0; wait < 300 && !shadowOf(service).isStoppedBySelf(); wait++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper();
                }
                log.add("  " + type.getSimpleName() + " ends with " + UpdateStatus.getCurrent());
            }
        }

        /** Logs what a screen shows and what has been said since the last line. */
        public void describe(Activity screen, String when) throws Exception {
            // The looper is idled first so pending UI updates appear in the text and the picture.
            ShadowLooper.idleMainLooper();
            View view = screen.getWindow().getDecorView();
            log.add(screen.getClass().getSimpleName() + " " + when + " shows: " + shownText(view));
            // Only views that have been laid out (width above 0) are drawn.
            if (pictures != null && view.getWidth() > 0) {
                Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(picture));
                // The log size as prefix keeps picture names unique and in order, for example
                // "3-UpdateActivity.png".
                File file = new File(pictures, log.size() + "-" + screen.getClass().getSimpleName() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                log.add("  picture: " + file);
            }
            if (said < tts.spokenTexts.size()) {
                log.add("  says: " + tts.spokenTexts.subList(said, tts.spokenTexts.size()));
                said = tts.spokenTexts.size();
            }
        }

        /** The texts a screen shows, in layout order. */
        public static String shownText(View view) {
            // Walks the views depth-first and quotes each visible, non-empty TextView, for example
            // "Update" "Later"; an empty tree gives "".
            StringBuilder text = new StringBuilder();
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
                text.append('"').append(((TextView) view).getText()).append("\" ");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    text.append(shownText(((ViewGroup) view).getChildAt(i)));
                }
            }
            return text.toString().trim();
        }

        public String screenNames() {
            StringBuilder names = new StringBuilder();
            // Lists screens in the order they were started, including those that finished at once.
            for (Activity screen : screens) {
                names.append(screen.getClass().getSimpleName()).append(' ');
            }
            return names.toString().trim();
        }
    }
}
