/*
 * Installs a downloaded system update through the platform recovery system. execute stops if
 * performUpdate reports failure. When the recovery permission is denied, it parks at
 * UPDATE_REQUIRES_TABLET_UPDATER; otherwise it calls installPackage, either at once or after a
 * shutdown broadcast wakes it. applyUpdate checks the package signature with RecoverySystem and
 * passes progress to the service. installPackage flags a voice reinitialization when the locale
 * changes, hands the zip to recovery, and sets ERROR_GENERIC_FAILURE on any failure.
 */
package app.update.task;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.RecoverySystem;
import android.util.Log;

import app.callback.ProgressListener;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.prodigiupdater.R;
import com.tallavia.updateservice.AbstractAutomaticUpdateCheck;
import com.tallavia.updateservice.service.UpdateCheckService;
import com.tallavia.updateservice.service.UpdateService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Task to perform the "standard" system update installation
 */
public class RecoveryInstallTask extends PackageUpdateTask {

    /**
     * Create a new RecoveryInstall task
     * @param service the service
     * @param info the update info
     * @param destination destination folder
     * @param copyToExternal boolean indicating if the update file should be copied to external storage
     */
    public RecoveryInstallTask(UpdateService service, UpdateInfo info, String destination, boolean copyToExternal) {
        super(service, info, destination, copyToExternal);
    }

    @Override
    public boolean applyUpdate(UpdateInfo info) {
        service.showStatus(R.string.update_integrity_check);
        try {
            // verifyPackage throws on a bad signature or an I/O error. Any exception becomes
            // ERROR_INTEGRITY_CHECK_FAILED and a false result, so nothing escapes to the caller.
            // The null certificate argument selects the device's default OTA certificates.
            RecoverySystem.verifyPackage(info.getFile(), new RecoverySystem.ProgressListener() {

                        @Override
                        public void onProgress(int progress) {
                            // Progress is stored on the service whether or not a listener is set.
                            // The listener field is read once into a local, so it cannot turn null
                            // between the check and the call.
                            service.lastProgress = progress;
                            ProgressListener l = service.listener;
                            if (l != null) {
                                l.onProgress(progress);
                            }
                        }
                    }, null);
            return true;
        } catch (Exception e) {
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_INTEGRITY_CHECK_FAILED, null);
            e.printStackTrace();
            return false;
        }
    }

    public final boolean installPackage() {
        // The panic file stops only remote updates; an update from local storage goes ahead
        // regardless.
        if (!update.isLocal && UpdateCheckService.isPanicFilePresent()) {
            Log.w(TAG, "Panic file found, aborting update");
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
            return false;
        }

        // When the update changes the system locale, flag the local text-to-speech voice
        // configuration for reinitialization
        Locale oldLocale = PropertyReader.getSystemLocale();
        Locale newLocale = update.locale;
        File flagFile = new File(Environment.getExternalStorageDirectory() + File.separator + "update_primary_tts_voice.flag");
        // Locales are compared by display language and display country. For example, en_US to
        // fr_FR creates the flag file, while en_US to en_US does not. A failed file creation is
        // only logged, and the install continues.
        if (!(oldLocale.getDisplayLanguage().equals(newLocale.getDisplayLanguage()) &&
            oldLocale.getDisplayCountry().equals(newLocale.getDisplayCountry()))) {
            try {
                flagFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        boolean success = false;
        try {
            Log.i(TAG, "Launching update");
            File updateZipFile = update.getFile();
            String absoluteFilename = updateZipFile.getAbsolutePath();
            String model = Build.MODEL;
            // Only these three exact model strings are remapped. For example,
            // /storage/emulated/0/update.zip becomes /data/media/0/update.zip; a path outside
            // /storage/emulated/0 is left unchanged.
            if (
                model.equals("Reveal 16i") ||
                model.equals("PGI-400") ||
                model.equals("Prodigi Connect 12")
                ) {
                // These models need the update path remapped from /storage/emulated/0 to /data/media/0
                if (absoluteFilename.startsWith("/storage/emulated/0")) {
                    String path = "/data/media/0";
                    File remapUpdateZipFolder = new File(absoluteFilename.replace("/storage/emulated/0", path));
                    updateZipFile = remapUpdateZipFolder;
                }
            }
            // On success this call normally reboots into recovery, so the lines after it may not
            // run.
            RecoverySystem.installPackage(service.getApplicationContext(), updateZipFile);
            success = true;
            AbstractAutomaticUpdateCheck.postponeCheckByDays(7, service);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Is KeyUpdater installed as a system app?");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Any failure, including an IOException, sets ERROR_GENERIC_FAILURE and deletes the flag
        // file created above, so no voice reinitialization is requested for an install that never
        // started.
        if (!success) {
            UpdateManager.getInstance().setStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
            if (flagFile.exists()) {
                flagFile.delete();
            }
        }

        return success;
    }

    @Override
    public void execute() {
        if (!performUpdate()) {
            return;
        }

        // From API 23 on, a missing RECOVERY permission sets UPDATE_REQUIRES_TABLET_UPDATER and
        // blocks until resumeUpdate is called. The task then returns without installing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PackageManager.PERMISSION_DENIED == service.checkCallingOrSelfPermission("android.permission.RECOVERY")) {
            UpdateStatus.getHolder().updateStatus(service, UpdateStatus.UPDATE_REQUIRES_TABLET_UPDATER, null);
            waitForEvent();
            return;
        }

        ActivityManager manager = (ActivityManager) service.getSystemService(Service.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the foreground task. If the list is empty,
        // isTabletRunning stays false and the install runs immediately.
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
        boolean isTabletRunning = false;
        if (!taskList.isEmpty()) {
            // Any top activity other than that UpdateActivity class name counts as another app in
            // the foreground.
            isTabletRunning = !taskList.get(0).topActivity.getClassName().equals("com.tallavia.keyupdater.ui.UpdateActivity");
        }

        // When another activity is in the foreground, the install is put off until a shutdown
        // broadcast resumes this task; an interrupted wait ends the task without installing.
        if (isTabletRunning) {
            UpdateStatus.getHolder().updateStatus(service, UpdateStatus.UPDATE_READY, null);
            ShutdownReceiver receiver = new ShutdownReceiver(this);
            service.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
           
            waitForEvent();

            // The receiver is unregistered after every wake-up, whether from the broadcast or from
            // an interrupt, so it never stays registered on the service.
            service.unregisterReceiver(receiver);
            if (!Thread.currentThread().isInterrupted()) {
                installPackage();
            }
        } else {
            installPackage();
        }
    }
}
