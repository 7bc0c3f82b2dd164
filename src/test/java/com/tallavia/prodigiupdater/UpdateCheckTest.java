/*
 * Runs the update check end to end, from the launcher through the check screen and check service
 * to an appcast served over the network, and asserts which screen the flow ends on and what
 * UpdateStatus holds. Most tests build their own AppDriver, install the reader at some build,
 * serve an appcast and then launch; serving comes before launching so the check has something to
 * fetch. UpdateStatus keeps the current status and infos in static state, so a test can read them
 * after the screens have run. The recovery shadow's installed field is static as well, and the
 * system-package test clears it before each install it checks.
 */
package com.tallavia.prodigiupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.update.UpdateInfo;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigiupdater.StartRun.AppDriver;
import com.tallavia.updateservice.service.UpdateCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The update check as the app runs it: launcher, check screen, check service, stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Test
    public void launcherOpensTheCheckAndANewerBuildIsOffered() throws Exception {
        AppDriver driver = new AppDriver();
        // Build 4 is one below the build 5 that the served appcast is expected to offer, so the
        // check should find a newer build; the up-to-date test installs 5 instead.
        driver.install(StartRun.READER, 4);
        driver.serve(StartRun.APPCAST);

        // The returned activity is the one the flow ended on, which the assertions below inspect.
        Activity last = driver.launch();

        // screenNames is passed as the failure message so a failure shows the whole sequence of
        // screens; only the first two names are fixed.
        assertTrue(driver.screenNames(), driver.screenNames().startsWith("InitializationActivity UpdateCheckActivity"));
        assertEquals(UpdateAvailableActivity.class, last.getClass());
        // The check service writes the status and infos to static state, so they can be read here
        // once the screens are done; the first info's name is the offered build number.
        assertEquals(UpdateStatus.FOUND_REMOTE_APPS, UpdateStatus.getCurrent());
        assertEquals("5", UpdateStatus.getFirstInfo().name);
        // The status notifier tells it in the status bar too
        NotificationManager notifications = (NotificationManager) last.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, so a second post from the notifier would fail here
        // too.
        assertEquals(1, shadowOf(notifications).size());

        // Install answers 102 to the check screen, which goes on to the update
        ((UpdateAvailableActivity) last).confirmListener.run();
        // Robolectric does not hand the result back by itself: index 1 is the check screen, second
        // in the launch order asserted above, and it receives the available screen's intent and
        // result code as if that screen had finished.
        shadowOf(driver.screens.get(1)).receiveResult(last.getIntent(), shadowOf(last).getResultCode(), null);
        // The application's next started activity records what the check screen launched in
        // response to that result.
        assertEquals(UpdateActivity.class.getName(), shadowOf(driver.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = UpdateActivityTest.DeviceRecoverySystem.class)
    public void systemPackageOnTheInternalStorageIsOfferedAndInstalled() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(StartRun.APPCAST);
        // newer than the build that the getprop stand-in gives the device (100, group 3); a longer
        // name that starts with a key is another property
        File ota = new File(UpdateCheckService.internalSdDir, "ota-101.zip");
        // The zip is closed by the try block before the check runs, so its entry is complete on
        // disk. device.compatibility_group.previous comes before device.compatibility_group, so a
        // match on the key as a prefix would read 2 instead of 3.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ota))) {
            zip.putNextEntry(new ZipEntry("system/build.prop"));
            zip.write(("device.compatibility_group.previous=2\n"
                    + "ro.build.version.incremental=101\ncard.compatibility_group=unknown\ndevice.compatibility_group=3\n"
                    + "ro.product.locale.language=en\nro.product.locale.region=US\n").getBytes(StandardCharsets.UTF_8));
        }

        // The appcast is served, but the status the check ends with is the internal-storage one.
        Activity last = driver.launch();

        assertEquals(UpdateStatus.FOUND_INTERNAL_SD, UpdateStatus.getCurrent());
        assertEquals("101", UpdateStatus.getFirstInfo().name);
        // shownText reads the decor view, so the assertion checks the text laid out on screen
        // rather than an extra.
        String shown = AppDriver.shownText(last.getWindow().getDecorView());
        assertTrue(shown, shown.contains(driver.app.getString(R.string.status_update_available_internal_sd)));

        // Install goes on to the update, which needs no network for a local package
        ((UpdateAvailableActivity) last).confirmListener.run();
        // As in the first test, the result goes back to the check screen by hand.
        shadowOf(driver.screens.get(1)).receiveResult(last.getIntent(), shadowOf(last).getResultCode(), null);
        // installed is a static field on the recovery shadow, so it is cleared first so that a
        // value from an earlier run cannot end the wait below.
        UpdateActivityTest.DeviceRecoverySystem.installed = null;
        UpdateActivityTest installing = new UpdateActivityTest();
        // charged runs on the fresh helper instance before the update is started.
        installing.charged();
        shadowOf(driver.app).grantPermissions("android.permission.RECOVERY");
        // The update starts from the intent the check screen just launched, so it carries the
        // extras the check flow put there.
        installing.startUpdate(shadowOf(driver.app).getNextStartedActivity());
        // The install has not finished when startUpdate returns, so the test waits until the
        // shadow records a file.
        installing.runUntil(() -> UpdateActivityTest.DeviceRecoverySystem.installed != null);
        // The installed path equals the zip written above, so the package is installed from where
        // it lies.
        assertEquals(ota.getAbsolutePath(), UpdateActivityTest.DeviceRecoverySystem.installed.getAbsolutePath());

        // a system update asked for with none left fails; the last task does not run again
        UpdateActivityTest.DeviceRecoverySystem.installed = null;
        // This is the list the check filled; emptying it leaves the next command with no update to
        // install.
        UpdateStatus.getHolder().infos.clear();
        // Start id 2 follows the first command; the extras point the system update folder at the
        // zip's directory and turn off copying local updates.
        installing.service.onStartCommand(installing.controller.get().createServiceIntent()
                .putExtra("copyLocalUpdatesToDownloadDir", false).putExtra("systemUpdateDownloadFolder", ota.getParent()), 0, 2);
        AtomicBoolean handled = new AtomicBoolean();
        // The marker runs after whatever the command queued on the same handler, so once it is set
        // the command has been handled and the null check below means something.
        installing.service.mHandler.post(() -> handled.set(true));
        installing.runUntil(handled::get);
        // The zip is deleted before the assertion, so a failure does not leave it under
        // internalSdDir for later tests.
        ota.delete();

        assertNull(UpdateActivityTest.DeviceRecoverySystem.installed);
    }

    @Test
    public void launcherAsksForStorageBeforeOpeningTheCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // With the storage permissions denied, the launcher has to ask for them before it opens
        // the check.
        shadowOf(app).denyPermissions(InitializationActivity.storagePermissions);
        InitializationActivity start = Robolectric.buildActivity(InitializationActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Robolectric records a permission request as a started activity with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        ShadowActivity.PermissionsRequest request = shadowOf(start).getLastRequestedPermission();
        // Robolectric does not call back on its own, so the permissions are granted and the
        // callback is invoked by hand.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // Each 0 is PackageManager.PERMISSION_GRANTED, one per requested permission, so the array
        // assumes exactly two storage permissions.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});

        assertEquals(UpdateCheckActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The launcher finishes itself once it has handed over to the check.
        assertTrue(start.isFinishing());
    }

    @Test
    public void bootStartsTheAutomaticCheckOnANetwork() throws Exception {
        AppDriver driver = new AppDriver();
        driver.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receivers run before the started services are read.
        ShadowLooper.idleMainLooper();

        Intent check = shadowOf(driver.app).getNextStartedService();
        // Other services may start on boot, so the queue is drained until the check service's
        // intent turns up.
        while (check != null && !check.getComponent().getClassName().equals(UpdateCheckService.class.getName())) {
            check = shadowOf(driver.app).getNextStartedService();
        }
        // The extra defaults to false, so this passes only if the boot path sets it.
        assertTrue(check.getBooleanExtra("checkForRemoteUpdates", false));
    }

    @Test
    public void noNewerBuildSaysUpToDate() throws Exception {
        AppDriver driver = new AppDriver();
        // Build 5 is the build the appcast offers, so nothing newer is found.
        driver.install(StartRun.READER, 5);
        driver.serve(StartRun.APPCAST);

        Activity last = driver.launch();

        assertEquals(InfoDialogActivity.class, last.getClass());
        // The dialog's message arrives as a string resource id under MessageString; 0 is the
        // fallback when the extra is absent.
        assertEquals(R.string.ota_update_system_up_to_date, last.getIntent().getIntExtra("MessageString", 0));
    }

    @Test
    public void upToDateOnABranchOffersTheWayBackToRelease() throws Exception {
        AppDriver driver = new AppDriver();
        driver.install(StartRun.READER, 5);
        // Renaming the channel from Release to Beta puts the installed build on a branch while it
        // stays up to date.
        driver.serve(StartRun.APPCAST.replace("name=\"Release\"", "name=\"Beta\""));

        Activity last = driver.launch();

        assertEquals(BranchUpToDateActivity.class, last.getClass());
        String shown = AppDriver.shownText(last.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Beta"));
        ((BranchUpToDateActivity) last).backToReleaseListener.run();
        // The next screen carries BackReleaseAction, which the test below feeds into the check
        // screen.
        assertTrue(shadowOf(driver.app).getNextStartedActivity().getBooleanExtra("BackReleaseAction", false));
    }

    @Test
    public void backToReleaseUninstallsTheBranchAppsThenInstalls() throws Exception {
        AppDriver driver = new AppDriver();
        UpdateInfo reader = new UpdateInfo();
        reader.description = StartRun.READER;
        UpdateInfo updater = new UpdateInfo();
        // The updater's own package is the second of the two packages handed over.
        updater.description = driver.app.getPackageName();
        // Going back to Release with the downgrade that a check found, handed in as extras
        Intent check = new Intent(driver.app, UpdateCheckActivity.class).putExtra("BackReleaseAction", true)
                .putExtra("updateStatus", UpdateStatus.FOUND_REMOTE_DOWNGRADE.ordinal())
                .putExtra("updatePackages", new ArrayList<>(Arrays.asList(reader, updater)));

        // run starts the check screen with this intent and returns the screen it ends on, which
        // here is the uninstall screen.
        UninstallActivity uninstall = (UninstallActivity) driver.run(check);
        uninstall.confirmListener.run();
        // The removal is started for a result, so the uninstall screen learns when it is done.
        ShadowActivity.IntentForResult remove = shadowOf(uninstall).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, remove.intent.getAction());
        assertEquals("package:" + StartRun.READER, remove.intent.getDataString());
        // The updater does not remove itself: once the reader is gone, the update starts
        shadowOf(uninstall).receiveResult(remove.intent, Activity.RESULT_OK, null);
        // Only the reader's removal is asked for; the next plain start is already the update.
        Intent update = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getBooleanExtra("BackReleaseAction", false));
    }

    @Test
    public void tamperedAppcastIsNotOffered() throws Exception {
        AppDriver driver = new AppDriver();
        driver.install(StartRun.READER, 4);
        driver.serve(StartRun.APPCAST);
        // Sign it as served, then point the build elsewhere: the signature no longer matches
        File appcast = new File(driver.server.folder, "appcast.xml");
        // The text is signed as served, and the build path is changed only after signing, so the
        // signature covers the old text.
        String signed = driver.server.signAppcast(new String(Files.readAllBytes(appcast.toPath()), StandardCharsets.UTF_8));
        Files.write(appcast.toPath(), signed.replace("reader-5.apk", "other-5.apk").getBytes(StandardCharsets.UTF_8));

        driver.launch();

        assertFalse(driver.screenNames(), driver.screenNames().contains("UpdateAvailableActivity"));
        // The rejected appcast ends as UP_TO_DATE, with no error screen asserted.
        assertEquals(UpdateStatus.UP_TO_DATE, UpdateStatus.getCurrent());
    }

    @Test
    public void panicFileStopsTheCheck() throws Exception {
        AppDriver driver = new AppDriver();
        driver.install(StartRun.READER, 4);
        driver.serve(StartRun.APPCAST);
        // An empty file under the panic name next to the appcast is enough to stop the check.
        new File(driver.server.folder, UpdateCheck.PANIC_FILE_NAME).createNewFile();

        driver.launch();

        assertFalse(driver.screenNames(), driver.screenNames().contains("UpdateAvailableActivity"));
        assertEquals(UpdateStatus.UP_TO_DATE, UpdateStatus.getCurrent());
    }

    @Test
    public void serverDownSaysNoServer() throws Exception {
        AppDriver driver = new AppDriver();
        driver.install(StartRun.READER, 4);
        driver.serve(StartRun.APPCAST);
        // The server stops before launch, so the check cannot fetch the appcast.
        driver.server.stop();
        driver.server = null;

        Activity last = driver.launch();

        assertEquals(InfoDialogActivity.class, last.getClass());
        // Unlike the tamper and panic cases, which end UP_TO_DATE, an unreachable server ends on
        // the no-server message.
        assertEquals(R.string.status_no_server, last.getIntent().getIntExtra("MessageString", 0));
    }
}
