/*
 * Runs one update request per intent on the worker thread inherited from CancelableIntentService:
 * runUpdate checks mandatory extras, builds a matching UpdateTask and executes it, reporting
 * missing parameters as ERROR_GENERIC_FAILURE. While a request runs, a status listener forwards
 * each UpdateStatus message to showStatus. showStatus and onProgress record the latest values and
 * pass them to an optional listener that bound clients reach through UpdateBinder. The last status
 * id is saved to default shared preferences on destroy and read back on bind when no task exists
 * in this instance.
 */
package com.tallavia.updateservice.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import app.update.UpdateInfo;
import app.update.UpdateStatus;
import app.update.task.RecoveryInstallTask;
import app.update.task.StatusNotifier;
import app.update.task.UpdateTask;
import app.update.task.VerifiedInstallTask;
import app.update.task.VoiceInstallTask;
import app.update.task.VoicesInstallTask;

import java.util.ArrayList;

public class UpdateService extends CancelableIntentService implements StatusNotifier
{
	public static final String logTag = UpdateService.class.getName();
	/**
	 * Task of the most recent request; null until runUpdate builds one.
	 */
	public UpdateTask updateTask;
	public StatusNotifier listener;
	/**
	 * Latest status and progress, kept so a client that binds later can read them; -1 and null
	 * mean none yet.
	 */
	public int lastStatusId = -1;
	public Object[] lastStatusArgs = null;
	public int lastProgress = -1;
	
	public UpdateService()
	{
		super("UpdateService");
	}
	
	@Override
	public void onHandleIntent(Intent intent)
	{
		final UpdateStatus.StatusListener statusListener =
				new UpdateStatus.StatusListener()
		{
			// Read once, from the request being handled, when the listener is created.
			private boolean cancelTasksOnFailure = intent.getBooleanExtra("cancelTasksOnFailure", false);
			@Override
			public void onStatusChanged(Context context, UpdateStatus updateStatus)
			{
				// On a failure with cancelTasksOnFailure set, every queued request is dropped from
				// the handler and the service asks to stop, so later queued tasks never run.
				if (cancelTasksOnFailure && updateStatus.isFailure())
				{
					Log.w(logTag, "Cancelling other update tasks");
					UpdateService.this.mHandler.removeCallbacksAndMessages(null);
					stopSelf();
				}
				
				UpdateService.this.showStatus(updateStatus.messageId);
			}
		};
		
		// Registered only while runUpdate runs; the finally block removes it even if the task
		// throws.
		UpdateStatus.getHolder().register(statusListener);
		try
		{
			runUpdate(intent);
		}
		finally
		{
			UpdateStatus.getHolder().unregister(statusListener);
		}
	}
	
	public void runUpdate(Intent intent)
	{
		// The panic file URL is required for every kind of update and is stored statically in
		// UpdateCheckService before any task is built.
		if (!intent.hasExtra("panicFileUrl"))
		{
			Log.e(logTag, "Mandatory parameter missing. Must specify the panic file url.");
			UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return;
		}
		UpdateCheckService.panicFileUrl = intent.getStringExtra("panicFileUrl");
		
		// Extras are checked in a fixed order (one voice, then voice lists, then applications,
		// then system updates) and the first one present decides the task.
		if (intent.hasExtra("voiceToDownload"))
		{
			int voiceIndex = intent.getIntExtra("voiceIndex", -1);
			updateTask = new VoiceInstallTask(this, intent.getParcelableExtra("voiceToDownload"), voiceIndex);
		}
		else if (intent.hasExtra("prodigiVoicesToDownload")
				|| intent.hasExtra("prodigiVoicesToUninstall"))
		{
			@SuppressWarnings("rawtypes")
			ArrayList voicesPackages = (ArrayList) intent.getSerializableExtra("prodigiVoicesToDownload");
			ArrayList<String> voicesToUninstall = intent.getStringArrayListExtra("prodigiVoicesToUninstall");
			
			updateTask = new VoicesInstallTask(this, voicesPackages, voicesToUninstall);
		}
		else if (intent.hasExtra("applicationsToDownload")) {
			@SuppressWarnings("unchecked")
			ArrayList<UpdateInfo> applicationsUpdates = (ArrayList<UpdateInfo>) intent.getSerializableExtra("applicationsToDownload");
			
			if (!intent.hasExtra("applicationUpdateDownloadFolder"))
			{
				Log.e(logTag, "Mandatory parameter missing. Must specify the folder where APK will be downloaded.");
				UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				return;
			}
			
			updateTask = new ApplicationUpdateTask(this,
					applicationsUpdates,
					intent.getStringExtra("applicationUpdateDownloadFolder"),
					intent.getBooleanExtra("singleDownloadStatusProgress", false));
		} else {
			if (!intent.hasExtra("systemUpdateDownloadFolder")) {
				Log.e(logTag, "Mandatory parameter missing. Must specify the folder where OTA package will be downloaded.");
				UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				return;
			}
			
			// Only the presence of the flag is required here; its value is read when the task is
			// built.
			if (!intent.hasExtra("copyLocalUpdatesToDownloadDir")) {
				Log.e(logTag, "Mandatory parameter missing. Must specify if the local OTA update file must be copied to the download folder before installation.");
				UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				return;
			}
			
			
			if (intent.hasExtra("iCatchUpdate")) {
				UpdateInfo update = (UpdateInfo) intent.getSerializableExtra("iCatchUpdate");
				
				String keyAlias = intent.getStringExtra("keyAliasExtra");
				if (keyAlias == null) {
					Log.e(logTag, "Mandatory parameter missing. Must specify key alias for the integrity validation.");
					UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
					return;
				}
				updateTask = new VerifiedInstallTask(this, update,
						intent.getStringExtra("systemUpdateDownloadFolder"),
						intent.getBooleanExtra("copyLocalUpdatesToDownloadDir", true),
						keyAlias);
			}
			else if (intent.hasExtra("androidUpdate")) {
				UpdateInfo update = (UpdateInfo) intent.getSerializableExtra("androidUpdate");
				updateTask = new RecoveryInstallTask(this, update,
						intent.getStringExtra("systemUpdateDownloadFolder"),
						intent.getBooleanExtra("copyLocalUpdatesToDownloadDir", true));
			}
			else
			{
				// launch update of the first in list of updates (if there are any)
				UpdateInfo up = UpdateStatus.getFirstInfo();
				// Cleared so a task from an earlier request is not run again when no stored update
				// exists.
				updateTask = null;
				if (up != null)
				{
					updateTask = new RecoveryInstallTask(this, up,
							intent.getStringExtra("systemUpdateDownloadFolder"),
							intent.getBooleanExtra("copyLocalUpdatesToDownloadDir", true));
				}
			}
		}

		// Only the fallback branch with no stored update reaches this with null.
		if (updateTask == null) {
			Log.e(logTag, "Mandatory parameter missing. Must specify an update package.");
			UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return;
		}
	
		updateTask.execute();
	}

	/**
	 * The status is recorded before forwarding, so the latest one is available even with no
	 * listener attached.
	 */
	@Override
	public void showStatus(int statusId, Object ... args)
	{
		lastStatusId = statusId;
		lastStatusArgs = args;
		if (listener != null)
		{
			listener.showStatus(statusId, args);
		}
	}
	
	@Override
	public void onProgress(int progress) {
		this.lastProgress = progress;
		if (listener != null) {
			listener.onProgress(progress);
		}
	}

	public class UpdateBinder extends Binder
	{
		/**
		 * Bound clients get the service itself, through which they can read the last status or set
		 * listener.
		 */
		public final UpdateService service = UpdateService.this;
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// With no task in this instance, the status id saved by onDestroy is loaded instead.
		if (updateTask == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpdateService.this);
			lastStatusId = sp.getInt("lastStatusIdBackup", -1);
		}
		
		return new UpdateBinder();
	}
	
	/**
	 * Saves lastStatusId with apply so a later instance can report it on bind.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(UpdateService.this);
		sp.edit().putInt("lastStatusIdBackup", lastStatusId).apply();
	}
}
