/*
 * Installs a list of voice archives into the prodigi_voices folder by copying local ones and
 * downloading remote ones, removes voices by name, and reports a final status. execute holds a
 * partial wake lock around the work and runs installVoices before any removal. installVoices
 * records each stored file name in installedVoices; if it fails, execute deletes those files as a
 * rollback instead of removing the requested voices. The final status is chosen from the status
 * the work left in UpdateStatus, either directly in execute or through finishTask.
 */
package app.update.task;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.common.download.LargeFileDownloader;
import com.tallavia.updateservice.service.UpdateCheckService;
import com.tallavia.updateservice.service.UpdateService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VoicesInstallTask extends UpdateTask {

	public final File voiceDirectory;
	/**
	 * One downloader is reused for every remote voice in the list.
	 */
	public final LargeFileDownloader downloader;
	/**
	 * Each name is matched as a case-insensitive substring of the zip file names; may be null, in
	 * which case nothing is removed on success.
	 */
	public final ArrayList<String> removedVoiceNames;
	/**
	 * May be null, in which case execute skips installation and only removes voices.
	 */
	public final ArrayList<UpdateInfo> voices;
	/**
	 * File names stored during this run; an unknown download failure also adds its name, so the
	 * rollback removes any file left under it.
	 */
	public final ArrayList<String> installedVoices;

	public VoicesInstallTask(UpdateService service, ArrayList<UpdateInfo> voices, ArrayList<String> removedVoiceNames) {
		super(service);
		this.downloader = new LargeFileDownloader(service, service);
		this.voiceDirectory = new File(getVoicesDirectory(service.getApplicationContext()));
		this.voices = voices;
		this.removedVoiceNames = removedVoiceNames;
		installedVoices = new ArrayList<>();
	}

	public static String getVoicesDirectory(Context context) {
		// The path of getFilesDir() followed by "/prodigi_voices/", with a trailing slash.
		return new ContextWrapper(context).getFilesDir() + "/prodigi_voices/";
	}

	/**
	 * For each name, deletes at most one zip file: the first in listing order whose lowercase name
	 * contains the lowercase name, so "Anna" matches "voice_anna_22k.zip". The status becomes
	 * UNINSTALLING even when nothing matches.
	 */
	public final void removeVoices(ArrayList<String> voices) {
		UpdateStatus.getHolder().updateStatus(service, UpdateStatus.UNINSTALLING, null);
		if (voiceDirectory.exists()) {
			File[] voiceFiles = voiceDirectory.listFiles(new ZipFileUtils.ZipNameFilter());
			String fileName;
			for (String voiceName : voices) {
				for (File file : voiceFiles) {
					fileName = file.getName().toLowerCase();
					if (fileName.contains(voiceName.toLowerCase())) {
						file.delete();
						break;
					}
				}
			}
		} else {
			Log.e(TAG, voiceDirectory.getAbsolutePath() + " does not exist");
		}
	}

	/**
	 * Verifies the panic file existence, if found the updater will not continue
	 * the current task and will exit instead.
	 * 
	 * @return true if the panic file is present, false otherwise
	 */
	public final boolean abortOnPanicFile() {
		if (UpdateCheckService.isPanicFilePresent()) {
			Log.w(TAG, "Panic file found, aborting update");
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return true;
		}
		return false;
	}

	/**
	 * Handles voices in list order and returns false at the first failure, with the status already
	 * set; it returns true only when every voice is stored and no panic file appears after any
	 * downloads.
	 */
	public final boolean installVoices() {
		Log.i(TAG, "Retrieving voices");

		boolean success = true;
		boolean dirCleaned = false;
		boolean voiceDownloaded = false;

		for (int i = 0; i < voices.size(); i++) {
			UpdateInfo voiceUpdate = voices.get(i);
			boolean isDownloaded = false;
			Bundle infoExtras = new Bundle();
			// The loop index travels with the status update so listeners can tell which voice is
			// being handled.
			infoExtras.putInt("dowloadedAppIndex", i);

			if (voiceUpdate.isLocal) {
				// The folder is cleared at most once per call, just before the first local copy.
				if (!dirCleaned) {
					ZipFileUtils.clearDirectory(voiceDirectory);
					dirCleaned = true;
				}
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.COPYING_VOICE, infoExtras);
				try {
					if (!isPlainFileName(voiceUpdate.filename)) {
						Log.e(TAG, "Invalid voice file name");
						UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
						return false;
					}
					File file = new File(voiceDirectory, voiceUpdate.filename);
					ZipFileUtils.copyFile(voiceUpdate.getFile(), file, service);
					installedVoices.add(voiceUpdate.filename);
					// The source is deleted only after the copy returned without an IOException.
					voiceUpdate.getFile().delete();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				// The panic file is checked before each download.
				if (abortOnPanicFile()) {
					return false;
				}
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.DOWNLOADING_VOICE, infoExtras);
				if (!isPlainFileName(voiceUpdate.filename)) {
					Log.e(TAG, "Invalid voice file name");
					UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
					return false;
				}
				File destFile = new File(voiceDirectory, voiceUpdate.filename);
				// Only SUCCESS goes on; other results set an error status and end the method with
				// false.
				switch (downloader.download(voiceUpdate.getFullPath(), destFile)) {
					case ERROR_MISSING_SPACE:
						UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_MEMORY_FULL, null);
						break;
					case ERROR_CANT_CONNECT:
					case ERROR_HTTP:
						UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_LOST_SERVER, null);
						break;
					case SUCCESS:
						isDownloaded = true;
						// Add new voice to the installed voices
						installedVoices.add(voiceUpdate.filename);
						// Set the path to absolute
						voiceUpdate.path = voiceDirectory.getAbsolutePath() + File.separator;
						break;
					default:
						UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
						installedVoices.add(voiceUpdate.filename);
						break;
				}
				if (!isDownloaded) {
					return false;
				}
				voiceDownloaded = true;
			}
		}
		// A final panic check runs only when something was downloaded; failing it returns false,
		// so execute rolls back.
		if (voiceDownloaded) {
			if (abortOnPanicFile()) {
				success = false;
			}
		}

		return success;
	}

	@Override
	public void execute() {
		// mkdirs also creates missing parent folders.
		if (!voiceDirectory.exists())
			voiceDirectory.mkdirs();
		PowerManager power = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakelock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		wakelock.acquire();
		try {
			boolean success = true;

			if (voices != null) {
				success = installVoices();
				if (success) {
					Log.i(TAG, "Voices retrieved");
				}
			}

			// The status the retrieval ended in; the rollback below replaces it with UNINSTALLING.
			UpdateStatus retrieval = UpdateStatus.getCurrent();
			// Example: a failure after two voices were stored deletes those two; a failure before
			// anything was stored falls through to removing removedVoiceNames.
			if (!success && !installedVoices.isEmpty()) {
				Log.w(TAG, "An error occurred while retrieving voices. Removing retrieved voices.");
				removeVoices(installedVoices);
			} else if (removedVoiceNames != null) {
				removeVoices(removedVoiceNames);
			}

			// finishTask reads the status set above, so it must run after installation and
			// removal; a failed retrieval ends in its own error.
			if (!success) {
				// Keeps the status the retrieval ended in when it is a failure; otherwise
				// ERROR_GENERIC_FAILURE is reported.
				UpdateManager.getInstance().finishUpdate(service,
						retrieval.isFailure() ? retrieval : UpdateStatus.ERROR_GENERIC_FAILURE, null);
			} else {
				finishTask();
			}
		} catch (Exception e) {
			// Exceptions are only printed here, so no final status is sent from this method in
			// that case.
			e.printStackTrace();
		} finally {
			// The finally block releases the wake lock on every exit path.
			wakelock.release();
		}
	}

	/**
	 * Same rule as the package task: rejects null, empty, ".", "..", and any name containing '/'
	 * or the platform separator.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0;
	}

	public final void finishTask() {
		// Failure, package-install failure and cancellation are kept; any other status counts as
		// success.
		switch (UpdateStatus.getCurrent()) {
		case ERROR_GENERIC_FAILURE:
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			break;
		case ERROR_INSTALL_PACKAGE_FAILURE:
			UpdateManager.getInstance()
					.finishUpdate(service, UpdateStatus.ERROR_INSTALL_PACKAGE_FAILURE, UpdateStatus.getHolder().extras);
			break;
		case INSTALL_CANCELLED:
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.INSTALL_CANCELLED, null);
			break;
		default:
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.INSTALL_SUCCESS, null);
			break;
		}
	}

}
