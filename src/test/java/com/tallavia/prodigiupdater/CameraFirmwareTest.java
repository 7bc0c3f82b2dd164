package com.tallavia.prodigiupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.update.UpdateInfo;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.StartRun.AppDriver;
import com.tallavia.prodigiupdater.language.TtsExtractBroadcastReceiverTest;

import dordanor.DordaNorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Camera-module firmware, on a model that has the module: the package is fetched and checked
 * against the appcast key, the module is asked for its storage, and the module's "done" ends it.
 */
@RunWith(RobolectricTestRunner.class)
// its own sandbox, so the device flags are read with this model
@Config(application = CameraFirmwareTest.ConnectApplication.class, instrumentedPackages = "app.ui.events")
public class CameraFirmwareTest {

    /**
     * The model is set in a static initializer, so it is in place when this application class
     * loads, before the app reads its device flags.
     */
    public static class ConnectApplication extends UpdaterApplication {
        static {
            ShadowBuild.setModel("Prodigi Connect 12");
        }
    }

    @After
    public void removeModule() throws Exception {
        // Unregisters the module so a registered DordaNorService does not outlive this test.
        DordaNorService.unregister();
    }

    @Test
    public void verifiedFirmwareGoesToTheCameraModuleAndItsAnswerEndsTheUpdate() throws Exception {
        // The UpdateActivityTest instance is used only for its helpers and its list of seen
        // statuses.
        UpdateActivityTest run = new UpdateActivityTest();
        DordaNorService module = DordaNorService.register(run.app);
        AppDriver driver = new AppDriver();
        driver.serve(StartRun.APPCAST);
        run.charged();
        File firmware = File.createTempFile("firmware", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(firmware))) {
            // The package holds a single entry named "CAM_2.1.7.BRN" with the APK bytes as
            // content.
            zip.putNextEntry(new ZipEntry("CAM_2.1.7.BRN"));
            zip.write(UpdateActivityTest.APK);
        }
        // The signed package is written into the server folder under camera.filename, because the
        // download asks the server for that name.
        TtsExtractBroadcastReceiverTest.sign(run.app, firmware, new File(driver.server.folder, "CAM_2.1.7.zip"));
        UpdateInfo camera = new UpdateInfo();
        camera.md5 = "iCatch";
        camera.filename = "CAM_2.1.7.zip";
        camera.path = driver.server.getUrl();
        camera.downloadUrl = "Release";
        // Every status change is recorded, so passing through INSTALLING_ICATCH can be checked and
        // not only the final status.
        UpdateStatus.getHolder().register((c, status) -> run.seen.add(status));
        UpdateActivity update = run.startUpdate(new Intent(run.app, UpdateActivity.class)
                .putExtra("updateStatus", UpdateStatus.FOUND_REMOTE_APPS.ordinal())
                .putExtra("updatePackages", new ArrayList<>(Collections.singletonList(camera))));
        File downloaded = new File(UpdateActivity.prodigiAppsDir, "CAM_2.1.7.zip");

        // no "HW" volume yet: the module is switched to mass storage
        run.runUntil(() -> module.usbMode == 2);
        assertTrue(run.seen.toString(), run.seen.contains(UpdateStatus.INSTALLING_ICATCH));
        // The package is downloaded before the module is switched, and it must be gone once the
        // update succeeds.
        assertTrue(downloaded.isFile());
        // an unreadable SD card meanwhile is no reason to reformat the module
        run.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTABLE, Uri.parse("file:///storage/1234-5678")));
        // the module reports the flash done (what its update(path) does)
        run.app.sendBroadcast(new Intent("com.tallavia.prodigiupdater.ICATCH_UPDATE"));
        run.runUntil(update::isFinishing);

        assertEquals(UpdateStatus.INSTALL_SUCCESS, UpdateStatus.getCurrent());
        assertEquals(26987, shadowOf(update).getResultCode());
        assertFalse(downloaded.exists());
        // The executor is drained before reformats is read, so work still queued by the update
        // cannot change the count afterwards.
        CommonApplication.executorService.shutdown();
        assertTrue(CommonApplication.executorService.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(0, module.reformats);
    }
}
