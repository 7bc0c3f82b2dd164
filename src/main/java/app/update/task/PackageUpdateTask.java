/*
 * Base for tasks that install one package: performUpdate checks the battery, holds a partial wake
 * lock, then runs prepareUpdate and the subclass's applyUpdate in that order. Below 20% charge, or
 * below 50% on battery power, it shows a status message, registers one of the two inner receivers
 * for ACTION_BATTERY_CHANGED and calls waitForEvent; that receiver unregisters itself and calls
 * resumeUpdate once the condition clears. prepareUpdate empties downloadDirectory, then copies a
 * local package there or downloads a remote one, reporting each failure through
 * UpdateManager.finishUpdate before returning false. The service field used throughout comes from
 * UpdateTask.
 */
package app.update.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.common.download.LargeFileDownloader;
import com.tallavia.common.download.LargeFileDownloader.DownloadResult;
import com.tallavia.prodigiupdater.R;
import com.tallavia.updateservice.service.UpdateCheckService;
import com.tallavia.updateservice.service.UpdateService;

import java.io.File;
import java.io.IOException;

public abstract class PackageUpdateTask extends UpdateTask {
	
	/**
	 * Folder that prepareUpdate empties first and then copies or downloads the package into.
	 */
	public final String downloadDirectory;
	public final UpdateInfo update;
	/**
	 * Only read for local packages; when false, a local package is used where it already is and
	 * its path is left unchanged.
	 */
	public final boolean copyToExternal;
	
	public PackageUpdateTask(UpdateService service, UpdateInfo packageToInstall, String downloadDirectory, boolean copyToExternal) {
		super(service);
		this.update = packageToInstall;
		this.downloadDirectory = downloadDirectory;
		this.copyToExternal = copyToExternal;
	}
	
	/**
	 * EXTRA_PLUGGED is 0 on battery and non-zero for any power source; because
	 * ACTION_BATTERY_CHANGED is sticky, registering also delivers the current state at once, so
	 * power connected just before registration still resumes.
	 */
	public class PluggedStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			if (plugged != 0) {        // External power connected
				// Unregistering before resumeUpdate stops later battery broadcasts from resuming
				// the update again.
				service.unregisterReceiver(this);
				resumeUpdate();
			}
		}
	}
	
	public class BatteryLevelReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null receiver only returns the current sticky battery intent; nothing is
			// registered.
			Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Integer percentage, truncated: level 19 of scale 100 gives 19, level 199 of scale
			// 1000 also gives 19.
			int batteryPercentage = level*100/scale;
			// Same 20% threshold that performUpdate uses to send the update here, so the update
			// resumes at the first reading of 20% or more.
			if (20 <= batteryPercentage) {
				service.unregisterReceiver(this);
				resumeUpdate();
			}
		}
	}
	
	/**
	 * Returns true only when prepareUpdate and applyUpdate both succeed; an exception thrown by
	 * either is printed and the result stays false.
	 */
	public boolean performUpdate() {
		boolean success = false;
		UpdateManager.getInstance().startUpdate(service, null, UpdateManager.SYSTEM_UPDATE);
		// Reads the sticky battery intent without registering a receiver.
		Intent batteryStatus = service.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryPercentage = level*100/scale;
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		
		// Examples: 15% waits for charge whatever the power state; 35% on battery waits for power;
		// 35% plugged in, or 60% on battery, goes straight on.
		if (batteryPercentage < 20) {
			service.showStatus(R.string.update_batt_below_20);
			service.registerReceiver(new BatteryLevelReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			waitForEvent();
		} else if (batteryPercentage < 50 && plugged == 0) {
			service.showStatus(R.string.update_batt_below_50);
			service.registerReceiver(new PluggedStateReceiver(), new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			waitForEvent();
		}
		
		/* using wakelock to in order to make sure the CPU won't sleep */
		PowerManager power = (PowerManager)service.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen may go off, covering the copy
		// or download and the install.
		PowerManager.WakeLock wakelock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakelock.acquire();
		try {
			// applyUpdate is skipped after a failed prepare, which has already reported its own
			// status.
			success = prepareUpdate(update);
			if (success) {
				success = applyUpdate(update);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Released after the catch, so a caught exception from either step still frees the lock.
		wakelock.release();
		return success;
	}
	
	/**
	 * Returns true with the package ready to apply, or false after a finishUpdate call. On
	 * success, path holds the folder containing the file, except for a local package with
	 * copyToExternal false, whose path is not touched.
	 */
	public boolean prepareUpdate(UpdateInfo packageToPrepare) {
		if (packageToPrepare == null) {
			Log.e(TAG, "Package is null");
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return false;
		}
		
		File downloadFolder = new File(downloadDirectory);
		// Clean the destination folder
		if (downloadFolder.exists() && downloadFolder.isDirectory()) {
			// Only direct children are deleted; File.delete leaves a non-empty subfolder in place.
			// listFiles returns null on an I/O error, hence the check below.
			File[] files = downloadFolder.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}
		
		if (packageToPrepare.isLocal) {
			if (copyToExternal) {
				try {
					File src = packageToPrepare.getFile();
					// Compares usable space on primary external storage with the source size: a
					// 300 MB package with 250 MB free ends with ERROR_MEMORY_FULL before anything
					// is copied.
					if (Environment.getExternalStorageDirectory().getUsableSpace() < src.length()) {
						UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_MEMORY_FULL, null);
						return false;
					}
					UpdateStatus.getHolder().updateStatus(service, UpdateStatus.COPYING_UPDATE, null);
					// The name is checked before it is joined to the folder, so a value such as
					// "../x.apk" or "a/b.apk" cannot place the copy outside downloadFolder.
					if (!isPlainFileName(packageToPrepare.filename)) {
						Log.w(TAG, "Invalid file name, aborting update");
						UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
						return false;
					}
					File file = new File(downloadFolder, packageToPrepare.filename);
					ZipFileUtils.copyFile(src, file, service);
					// path is set to the folder holding the copy, not to the file itself.
					packageToPrepare.path = file.getParent();
				} catch (IOException e) {
					UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_COPY, null);
					e.printStackTrace();
					return false;
				}
			}

		} else {
			// Gathers failures on the remote branch; each one has already been reported through
			// finishUpdate.
			boolean success = true;
			final String path = downloadDirectory;
			// The panic file is checked once, before any download starts.
			if (UpdateCheckService.isPanicFilePresent()) {
				Log.w(TAG, "Panic file found, aborting update");
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				success = false;
			} else {
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.DOWNLOADING_UPDATE, null);
				service.showStatus(UpdateStatus.DOWNLOADING_UPDATE.messageId);
				if (path != null && !path.isEmpty()) {
					// Reads the field update rather than the parameter; performUpdate passes the
					// field, so both are the same object there.
					if (!isPlainFileName(update.filename)) {
						Log.w(TAG, "Invalid file name, aborting update");
						UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
						return false;
					}
					File destFile = new File(path, update.filename);
					// Removes any leftover copy so the download writes a fresh file.
					if (destFile.exists()) {
						destFile.delete();
					}
					DownloadResult result = new LargeFileDownloader(service, service).download(update.getFullPath(), destFile);
					if (result == DownloadResult.SUCCESS) {
						// Set relative path to absolute
						update.path = destFile.getParent();

						// Copies the new absolute path into the first entry of
						// UpdateStatus.getInfos with the same filename, so that list matches this
						// object.
						for (UpdateInfo info : UpdateStatus.getInfos()) {
							if (info.filename.equals(update.filename)) {
								info.path = update.path;
								break;
							}
						}
					} else {
						UpdateStatus status;
						// Maps the download result to a status: missing space becomes
						// ERROR_EXTERNAL_SD_CARD_WRITE under sdCard1Dir and ERROR_MEMORY_FULL
						// elsewhere, connection and HTTP errors become ERROR_LOST_SERVER, and any
						// other result becomes ERROR_GENERIC_FAILURE.
						switch (result) {
							case ERROR_MISSING_SPACE:
								// Plain string prefix test on absolute paths: a target under the
								// sdCard1Dir path counts as the external card.
								if (destFile.getAbsolutePath().startsWith(UpdateCheckService.sdCard1Dir.getAbsolutePath())) {
									status = UpdateStatus.ERROR_EXTERNAL_SD_CARD_WRITE;
								} else {
									status = UpdateStatus.ERROR_MEMORY_FULL;
								}
								break;
							case ERROR_CANT_CONNECT:
							case ERROR_HTTP:
								status = UpdateStatus.ERROR_LOST_SERVER;
								break;
							default:
								status = UpdateStatus.ERROR_GENERIC_FAILURE;
								break;
						}
						UpdateManager.getInstance().finishUpdate(service, status, null);
						success = false;
					}
				} else {
					Log.w(TAG, "Invalid download folder path, aborting update");
					UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
					success = false;
				}
			}
			if (!success) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rejects null, empty, "." and "..", and any name containing '/' or the platform separator:
	 * "update.zip" passes, while "sub/update.zip" and ".." fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	/**
	 * Called only after prepareUpdate returned true, with the same UpdateInfo; its return value
	 * becomes performUpdate's result.
	 */
	public abstract boolean applyUpdate(UpdateInfo update);
	
}
