/*
 * Drives UpdateActivity and a directly built UpdateService through apk, voice and system-package
 * installs, fetching files from a local UpdateServer started by AppDriver. Each test first builds
 * an AppDriver and serves the appcast. It then either launches the app to reach the offer screen
 * or opens UpdateActivity with prepared UpdateInfo extras. startUpdate binds the service before
 * the activity is set up. runUntil then pumps the main looper, forwards started UpdateService
 * intents to that service and collects all other started services in others. Statuses are recorded
 * in seen by a listener on the UpdateStatus holder, and DeviceRecoverySystem replaces
 * RecoverySystem so system installs are only recorded.
 */
package com.tallavia.prodigiupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.RecoverySystem;

import app.update.UpdateInfo;
import app.update.UpdateStatus;
import app.update.task.VoicesInstallTask;

import com.tallavia.prodigi.common.menu.template.QuestionActivity;
import com.tallavia.prodigiupdater.StartRun.AppDriver;
import com.tallavia.updateservice.service.UpdateCheckService;
import com.tallavia.updateservice.service.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Installing what the check found, as the app runs it: UpdateActivity binds and starts
 * UpdateService, whose tasks fetch the packages from the stand-in update server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateActivityTest.DeviceRecoverySystem.class)
public class UpdateActivityTest {

    /**
     * The bytes written as the served files; tests compare downloaded or installed files against
     * them byte for byte.
     */
    public static final byte[] APK = "reader build 5".getBytes(StandardCharsets.UTF_8);
    public static final byte[] VOICE = "PK voice".getBytes(StandardCharsets.UTF_8);
    public static final byte[] OTA = "PK ota".getBytes(StandardCharsets.UTF_8);

    /** The device's recovery: checks the package is there and takes it for the reboot. */
    @Implements(RecoverySystem.class)
    public static class DeviceRecoverySystem {
        /**
         * Static so tests can read it after the shadow has run. A null value after a run means
         * recovery was never asked to install.
         */
        public static File installed;

        @Implementation
        protected static void verifyPackage(File file, RecoverySystem.ProgressListener listener, File certs) throws IOException {
            // Only the file's existence is checked, so any served bytes pass verification.
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
        }

        @Implementation
        protected static void installPackage(Context context, File file) {
            // Records the file in place of a reboot into recovery.
            installed = file;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<UpdateStatus> seen = new ArrayList<>();
    AppDriver driver;
    /**
     * Built in startUpdate and also used by runUntil to receive start commands. Tests read its
     * handler's looper thread to watch the install task.
     */
    UpdateService service;
    ActivityController<UpdateActivity> controller;
    /**
     * Incremented before each forwarded start, so ids begin at 1 and rise with each command.
     */
    int startId;
    /** The services the app started other than UpdateService. */
    final List<Intent> others = new ArrayList<>();

    /** Launches the app against a server offering reader build 5 and answers "install" on the offer. */
    UpdateCheckActivity offerAndInstall(boolean apkServed) throws Exception {
        driver = new AppDriver();
        driver.install(StartRun.READER, 4);
        driver.serve(StartRun.APPCAST);
        // Without the apk on the server, the download fails; the lost-server test relies on this.
        if (apkServed) Files.write(new File(driver.server.folder, "reader-5.apk").toPath(), APK);
        // The port is saved because AppDriver.run stops the server when launch returns. Restarting
        // it below on the same port keeps the URLs in the served appcast valid.
        int port = new URL(driver.server.getUrl()).getPort();
        Activity offer = driver.launch();
        assertEquals(UpdateAvailableActivity.class, offer.getClass());
        driver.server.start(port);
        UpdateCheckActivity check = null;
        // The loop overwrites check on each match, so the last UpdateCheckActivity among the
        // opened screens is kept.
        for (Activity screen : driver.screens) {
            if (screen instanceof UpdateCheckActivity) check = (UpdateCheckActivity) screen;
        }
        // Registered after launch, so seen holds only the statuses from the install onward.
        UpdateStatus.getHolder().register((c, status) -> seen.add(status));
        // Delivering result code 102 for the offer screen's intent to the check screen answers the
        // offer. The caller then reads the activity this starts.
        shadowOf(check).receiveResult(offer.getIntent(), 102, null);
        return check;
    }

    /** Starts the UpdateActivity the app asked for, with the service it binds. */
    UpdateActivity startUpdate(Intent intent) {
        // Fails at once if the app asked for some other activity.
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(UpdateService.class).create().get();
        // The binder is registered before the activity is set up, so the bind made during setup
        // receives this service instance rather than a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service.onBind(null));
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs the main thread and hands started UpdateService intents to the bound service until done. */
    void runUntil(BooleanSupplier done) throws Exception {
        // At most 600 rounds. Each round advances the main looper 20 ms and sleeps 20 ms so worker
        // threads can progress. When the limit is reached it returns without failing and leaves
        // the checks to the assertions that follow.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // the binding shows in the list too, as an intent without extras
                if (started.getComponent() != null && started.getComponent().getClassName().equals(UpdateService.class.getName())
                        && started.getExtras() != null) {
                    // onStartCommand is called by hand because Robolectric only records
                    // startService calls.
                    service.onStartCommand(started, 0, ++startId);
                } else {
                    // Everything else, including the binding intent, is kept for tests that look
                    // at other started services.
                    others.add(started);
                }
            }
            Thread.sleep(20);
        }
        // A final idle runs callbacks posted during the last round.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newerApkIsDownloadedAndInstalledThenTheCoreAppIsReopened() throws Exception {
        // With INSTALL_PACKAGES granted, the install goes through a PackageInstaller session
        // rather than a confirmation screen.
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        UpdateCheckActivity check = offerAndInstall(true);
        UpdateActivity update = startUpdate(shadowOf(app).getNextStartedActivity());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();

        // The tasks run on the handler's looper thread; TIMED_WAITING shows the task is blocked in
        // a timed wait for the install result.
        Thread installing = service.mHandler.getLooper().getThread();
        // the install is committed and the task waits for the system's answer
        runUntil(() -> !installer.getAllSessions().isEmpty() && installing.getState() == Thread.State.TIMED_WAITING);
        assertEquals(StartRun.READER, installer.getAllSessions().get(0).getAppPackageName());
        assertArrayEquals(APK, Files.readAllBytes(new File(UpdateActivity.prodigiAppsDir, "reader-5.apk").toPath()));
        // the system installs it and says so
        driver.install(StartRun.READER, 5);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + StartRun.READER)));
        runUntil(update::isFinishing);

        assertTrue(seen.toString(), seen.contains(UpdateStatus.DOWNLOADING_UPDATE));
        assertEquals(UpdateStatus.INSTALL_SUCCESS, UpdateStatus.getCurrent());
        assertEquals(26987, shadowOf(update).getResultCode());
        Intent core = shadowOf(update).getResultIntent();
        // Hands the update's result back to the check screen, which is expected to start the
        // returned intent and finish.
        shadowOf(check).receiveResult(update.getIntent(), 26987, core);
        assertEquals(core, shadowOf(app).getNextStartedActivity());
        assertTrue(check.isFinishing());
    }

    @Test
    public void withoutInstallPermissionTheUserConfirmsTheDownloadedApk() throws Exception {
        offerAndInstall(true);
        UpdateActivity update = startUpdate(shadowOf(app).getNextStartedActivity());
        Thread installing = service.mHandler.getLooper().getThread();

        // the package installer is open and the task waits for the user to come back
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null && installing.getState() == Thread.State.WAITING);
        // peek left the intent queued, so it is taken here.
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, confirm.getAction());
        // The view intent's data path points at the downloaded apk.
        assertArrayEquals(APK, Files.readAllBytes(new File(confirm.getData().getPath()).toPath()));
        driver.install(StartRun.READER, 5);
        // Pausing and resuming the activity acts as the user's return from the installer, which
        // the waiting task depends on.
        controller.pause().resume();
        runUntil(update::isFinishing);

        assertEquals(UpdateStatus.INSTALL_SUCCESS, UpdateStatus.getCurrent());
        assertEquals(26987, shadowOf(update).getResultCode());
    }

    @Test
    public void failedDownloadEndsInLostServerAndRetryChecksAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // reader-5.apk is left off the server, so the download fails.
        UpdateCheckActivity check = offerAndInstall(false);
        UpdateActivity update = startUpdate(shadowOf(app).getNextStartedActivity());

        runUntil(() -> seen.contains(UpdateStatus.ERROR_LOST_SERVER) && shadowOf(app).peekNextStartedActivity() != null);
        Intent question = shadowOf(app).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), question.getComponent().getClassName());
        // The question screen carries the status string id in the QuestionInt extra.
        assertEquals(R.string.status_lost_server, question.getIntExtra("QuestionInt", 0));
        // No install session was opened for the failed download.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // Answering the question with 102 makes the update finish with 5678. The check screen then
        // answers 5678 by starting UpdateCheckService again.
        shadowOf(update).receiveResult(question, 102, null);
        assertEquals(5678, shadowOf(update).getResultCode());
        shadowOf(check).receiveResult(update.getIntent(), 5678, null);
        assertEquals(UpdateCheckService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** Serves the voice zips given and hands UpdateActivity the voices named, as the language selection does. */
    UpdateActivity startVoices(String[] served, String... names) throws Exception {
        driver = new AppDriver();
        driver.serve(StartRun.APPCAST);
        List<UpdateInfo> voices = new ArrayList<>();
        for (String name : names) {
            // Only names listed in served get a file on the server, so any other name fails to
            // download.
            if (Arrays.asList(served).contains(name)) Files.write(new File(driver.server.folder, name).toPath(), VOICE);
            UpdateInfo voice = new UpdateInfo();
            voice.md5 = "Voices";
            voice.filename = name;
            voice.path = driver.server.getUrl();
            voices.add(voice);
        }
        // The voices are handed over through the status holder, not through the intent; the intent
        // carries only the voicesChange flag.
        UpdateStatus.getHolder().setAvailableUpdates(app, voices, UpdateStatus.FOUND_REMOTE_APPS);
        UpdateStatus.getHolder().register((c, status) -> seen.add(status));
        return startUpdate(new Intent(app, UpdateActivity.class).putExtra("voicesChange", true));
    }

    @Test
    public void voiceZipLandsInTheVoicesFolder() throws Exception {
        // The expected path comes from VoicesInstallTask.getVoicesDirectory, the same folder the
        // task writes to.
        File installed = new File(VoicesInstallTask.getVoicesDirectory(app), "fr-FR_julie.zip");
        // the same voice fetched before: the new download replaces it
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), VOICE);
        UpdateActivity update = startVoices(new String[] {"fr-FR_julie.zip"}, "fr-FR_julie.zip");

        runUntil(update::isFinishing);

        assertEquals(UpdateStatus.INSTALL_SUCCESS, UpdateStatus.getCurrent());
        assertArrayEquals(VOICE, Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void failedVoiceDownloadRemovesTheVoicesOfTheRunAndEndsInFailure() throws Exception {
        // Two voices are asked for and only one is served: the first downloads and the second
        // fails.
        startVoices(new String[] {"fr-FR_julie.zip"}, "fr-FR_julie.zip", "de-DE_klaus.zip");

        runUntil(() -> seen.contains(UpdateStatus.UNINSTALLING) && shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(R.string.status_lost_server, shadowOf(app).getNextStartedActivity().getIntExtra("QuestionInt", 0));
        // Waits until the newest status is a failure, so that the run has ended after
        // uninstalling.
        runUntil(() -> seen.get(seen.size() - 1).isFailure());
        assertFalse(seen.toString(), seen.contains(UpdateStatus.INSTALL_SUCCESS));
        // The voice that did download in this run is removed again.
        assertFalse(new File(VoicesInstallTask.getVoicesDirectory(app), "fr-FR_julie.zip").exists());
    }

    /**
     * A sticky battery broadcast at level 80 of scale 100, so later registrations read a level as
     * soon as they register.
     */
    void charged() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Serves a system package and opens UpdateActivity on it, as the check's notification does. */
    void startSystemUpdate() throws Exception {
        driver = new AppDriver();
        driver.serve(StartRun.APPCAST);
        Files.write(new File(driver.server.folder, "ota-5.zip").toPath(), OTA);
        charged();
        UpdateInfo system = new UpdateInfo();
        system.md5 = "System";
        system.filename = "ota-5.zip";
        system.path = driver.server.getUrl();
        system.downloadUrl = "Release";
        system.locale = Locale.US;
        // Cleared because the field is static and would otherwise keep a file from an earlier
        // test.
        DeviceRecoverySystem.installed = null;
        startUpdate(new Intent(app, UpdateActivity.class).putExtra("updateStatus", UpdateStatus.FOUND_REMOTE_SYSTEM.ordinal())
                .putExtra("updatePackages", new ArrayList<>(Collections.singletonList(system))));
    }

    @Test
    public void systemPackageIsDownloadedAndHandedToRecovery() throws Exception {
        // Granting RECOVERY selects the RecoverySystem path, which the shadow records.
        shadowOf(app).grantPermissions("android.permission.RECOVERY");
        startSystemUpdate();

        runUntil(() -> DeviceRecoverySystem.installed != null);

        assertNotNull(DeviceRecoverySystem.installed);
        assertArrayEquals(OTA, Files.readAllBytes(DeviceRecoverySystem.installed.toPath()));
    }

    @Test
    public void aSystemUpdateWaitingForShutdownIsNotInstalledWhenItsThreadIsInterrupted() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECOVERY");
        // A top task from another package is reported, so the run stops at UPDATE_READY, which the
        // wait below depends on.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.tallavia.keysoft", "Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        startSystemUpdate();
        runUntil(() -> UpdateStatus.getCurrent() == UpdateStatus.UPDATE_READY);

        // Interrupting the task thread while it waits must end the service without reaching
        // installPackage, so installed stays null.
        service.mHandler.getLooper().getThread().interrupt();
        runUntil(() -> shadowOf(service).isStoppedBySelf());

        assertNull(DeviceRecoverySystem.installed);
    }

    @Test
    public void withoutRecoveryPermissionTheTabletUpdaterTakesThePackage() throws Exception {
        startSystemUpdate();

        // Without RECOVERY, the package is handed over by starting a service with this action,
        // which runUntil collects in others.
        String tabletUpdater = "android.rockchip.update.service";
        runUntil(() -> others.stream().anyMatch(started -> tabletUpdater.equals(started.getAction())));

        // The command extra of the first such intent is expected to be 1.
        assertEquals(1, others.stream().filter(started -> tabletUpdater.equals(started.getAction()))
                .findFirst().get().getIntExtra("command", 0));
        assertEquals(UpdateStatus.UPDATE_REQUIRES_TABLET_UPDATER, UpdateStatus.getCurrent());
        // The downloaded package is kept at UpdateActivity.updateZipFile for that updater to read.
        assertArrayEquals(OTA, Files.readAllBytes(UpdateActivity.updateZipFile.toPath()));
        assertNull(DeviceRecoverySystem.installed);
    }
}
