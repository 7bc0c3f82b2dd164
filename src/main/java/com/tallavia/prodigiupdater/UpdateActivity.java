/*
 * Runs one update session on the device: onCreate sorts the received UpdateInfo list into app or
 * system installs, voice packages and one camera-firmware package, binds UpdateService and starts
 * it with one intent per kind of work. A GenericStateMachine keyed by integer events then drives
 * the screen through binding, download progress, installing, firmware, rockchip install, question
 * and finish states. Status changes reach the machine through showStatus, which maps the current
 * UpdateStatus to an event number, while onStop, onStart and onResume dispatch events 3, 4 and 5.
 * Transitions must be registered and bindServiceState entered before any of these dispatches
 * arrive.
 */
package com.tallavia.prodigiupdater;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import app.ui.themes.ThemeUtils;
import app.dordanor.DordaNorAdapter;
import app.dordanor.DordaNorFactory;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;
import app.speech.verbosity.SpeechManager;
import app.speech.verbosity.VerbosityStrategy;
import app.support.GenericStateMachine;
import app.support.SoundPlayer;
import app.wifi.ProgressTextUpdater;
import app.ui.events.AccessibilityFlags;
import app.ui.events.EmptyRunnableHolder;
import app.banner.actions.BannerState;
import app.callback.ProgressListener;
import app.common.util.ZipFileUtils;
import app.firmware.DownloadStatusTask;
import app.firmware.FailureTimeoutTask;
import app.firmware.FirmwareUpdater;
import app.firmware.PackageOrderComparator;
import app.firmware.ProgressUpdateTask;
import app.firmware.ResetProgressAltTask;
import app.firmware.ResetProgressTask;
import app.firmware.ResumeUpdateTask;
import app.firmware.UpdateCompleteReceiver;
import app.firmware.UpdateFinishedTask;
import tts.service.Interruptibility;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;
import app.update.task.StatusNotifier;
import app.update.sources.ICatchUpdateSource;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.application.TransitionActivity;
import com.tallavia.prodigi.common.menu.template.QuestionActivity;
import com.tallavia.prodigi.common.ui.VirtualButtonView;
import com.tallavia.prodigi.common.wifiLocation.AbstractDownloadActivity;
import com.tallavia.updateservice.service.UpdateService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UpdateActivity
extends AbstractDownloadActivity
implements StatusNotifier
{
	/**
	 * State active while items are downloaded or copied; it receives the service's progress only
	 * while it is the current state, and lastProgress holds the status message resource id from
	 * event 1, not a percentage.
	 */
	public class DownloadProgressHandler extends GenericStateMachine.State implements ProgressListener {
		public int lastProgress;
		public int lastDownloadIndex=0;
		public final UpdateActivity activity=UpdateActivity.this;

		private UpdateActivity getActivity() {
			return UpdateActivity.this;
		}

		/**
		 * Builds a five-part message: status text, newline, the per-item counter, newline,
		 * percentage. Example: two voiceUpdates, three pendingInstalls, dowloadedAppIndex 0 and
		 * status DOWNLOADING_UPDATE give downloadIndex 0+1+2=3 and totalApps 5, formatted through
		 * download_progress as item 3 of 5.
		 */
		public static LocalizedString buildStatus(DownloadProgressHandler downloadProgressHandler, int progressInt, boolean speak){
			ProdigiResources resources=CommonApplication.resourceHelper;
			// When voices changed, the text is fixed: uninstalling if no voice downloads are
			// queued, otherwise the generic voice download text; otherwise the resource id last
			// dispatched by showStatus is used.
			int progressText = downloadProgressHandler.getActivity().voicesChanged?(
					downloadProgressHandler.getActivity().voiceUpdates.isEmpty()?R.string.status_uninstalling:
							R.string.status_downloading_voice_generic) :downloadProgressHandler.lastProgress;
			// A zero id yields empty text rather than a resource lookup.
			LocalizedString progressTextStr=progressText!=0?resources.getLocalized(progressText):new LocalizedString(
					"");
			LocalizedString newLineStr=new LocalizedString("\n");
			LocalizedString downloadPerAppStr=LocalizedString.EMPTY;
			Bundle extras=UpdateStatus.getHolder().extras;
			if (extras!=null) {
				// The extra is zero-based, so one is added for display.
				int downloadIndex=extras.getInt("dowloadedAppIndex")+1;
				int totalApps=(downloadProgressHandler.getActivity().voiceUpdates.size()+downloadProgressHandler.getActivity().pendingInstalls.size());
				// Voice items are counted first, so app items are numbered after all voice items.
				if(UpdateStatus.getCurrent()!=UpdateStatus.COPYING_VOICE&&UpdateStatus.getCurrent()!=UpdateStatus.DOWNLOADING_VOICE) {
					downloadIndex = downloadIndex + downloadProgressHandler.getActivity().voiceUpdates.size();
				}

				UpdateActivity activity=downloadProgressHandler.getActivity();
				downloadPerAppStr=CommonApplication.resourceHelper.getFormatted(R.string.download_progress, downloadIndex, totalApps);
				// The counter is spoken and the download state is replaced only when the item
				// changes, so repeated progress ticks for one item are not announced again.
				if (speak&&downloadIndex !=downloadProgressHandler.lastDownloadIndex){
					SpeechManager.getStrategy().speak(downloadPerAppStr.display, false, Interruptibility.INTERRUPTIBLE);
					activity.clearDownloadState();
					AbstractDownloadActivity.DownloadState state=activity.new DownloadState();
					activity.downloadState=state;
					(state.task=new ProgressTextUpdater(state)).schedule(10000, 10000);
				}
				// Stored even when speak is false, so a later speaking call for the same item
				// stays silent.
				downloadProgressHandler.lastDownloadIndex=downloadIndex;
			}
			// A progress of -1 means no percentage is known and leaves that part empty.
			LocalizedString percentageStr=progressInt!=-1?resources.getFormatted(R.string.percentage_format,
					Integer.valueOf(progressInt)):LocalizedString.EMPTY;
			// Speech and display text are joined separately so each part keeps its own spoken and
			// shown form.
			LocalizedString[]messageParts={progressTextStr,newLineStr,downloadPerAppStr,newLineStr,percentageStr};
			StringBuilder speech=new StringBuilder();
			StringBuilder display=new StringBuilder();
			for (LocalizedString part : messageParts) {
				speech.append(part.speech);
				display.append(part.display);
			}
			return new LocalizedString(speech.toString(), display.toString());

		}

		@Override
		public void onProgress(final int progressInt) {
			UpdateActivity activity=UpdateActivity.this;
			if(activity.downloadState!=null) {
				activity.downloadState.progress = progressInt;
			}
			activity.dialog.post(new Runnable() {
				@Override
				public void run() {
					getActivity().dialog.setMessage(buildStatus(DownloadProgressHandler.this, progressInt, true));
					UpdateActivity.this.dialog.updateLayout(true, false);
				}
			});
		}

		public DownloadProgressHandler() {}

		@Override
		public void onEnter(Object typeObj) {
			Integer typeInt=(Integer)typeObj;
			UpdateActivity activity=UpdateActivity.this;
			AbstractDownloadActivity.DownloadState state=activity.new DownloadState();
			activity.downloadState=state;
			(state.task=new ProgressTextUpdater(state)).schedule(10000, 10000);
			int progress=activity.serviceConnection.service.lastProgress;
			// -1 means the service has reported nothing yet and is shown as zero.
			if (progress==-1)progress=0;
			if(activity.downloadState!=null) {
				activity.downloadState.progress = progress;
			}
			// The message is only refreshed while the status is busy; the updater task runs at
			// once when progress is already nonzero so the first report does not wait for its
			// schedule.
			if (UpdateStatus.isBusy()){
				lastProgress =typeInt;
				if (progress!=0&&activity.downloadState!=null) activity.downloadState.task.run();
				activity.dialog.post(new ResetProgressTask(this));
			}
		}

		@Override
		public void onExit() {
			UpdateActivity activity=UpdateActivity.this;
			activity.clearDownloadState();
		}

		@Override
		public void onEvent(int what, Object obj) {
			Integer typeInt=(Integer)obj;
			if (what==1&& typeInt.intValue()!= lastProgress){
				lastProgress =typeInt;
				UpdateActivity.this.dialog.post(new ResetProgressAltTask(this));
			}
		}
	}

	/**
	 * Events are plain integers; the transition table is built in onCreate.
	 */
	public final GenericStateMachine<Integer> stateMachine=new GenericStateMachine<>();
	/**
	 * Initial state, entered directly from onCreate and again by event 4 after unbindServiceState;
	 * each entry creates a new connection and binds with auto-create.
	 */
	public final GenericStateMachine.State<Integer> bindServiceState=new GenericStateMachine.State(){
		@Override
		public void onEnter(Object obj) {
			serviceConnection=new UpdateServiceConnection();
			bindService(new Intent(UpdateActivity.this, UpdateService.class), serviceConnection,  BIND_AUTO_CREATE| BIND_ABOVE_CLIENT| BIND_IMPORTANT);
		}
	};
	/**
	 * Entered by event 9 for the low-battery messages; event 1 leaves it for the download state,
	 * and leaving hides the virtual button.
	 */
	public final GenericStateMachine.State<Integer> pendingViewState=new GenericStateMachine.State() {
		@Override
		public void onEnter(Object obj) {
			virtualButtonView.post(new UpdateFinishedTask(UpdateActivity.this));
		}

		@Override
		public void onExit(){
			virtualButtonView.post(new Runnable() {
				@Override
				public void run() {
					virtualButtonView.hide();
				}
			});
		}
	};
	public final DownloadProgressHandler downloadProgressHandler=new DownloadProgressHandler();
	/**
	 * Entered by event 10; moves the first update's file to updateZipFile and asks the rockchip
	 * update service to install it. If the move fails it resumes the service task and sets a
	 * generic failure status.
	 */
	public final GenericStateMachine.State<Integer> rockchipInstallState=new GenericStateMachine.State() {
		private static final int RETRY_LIMIT=5;
		// Counts event 5, which onResume dispatches, while this state is current.
		public int count=0;

		@Override
		public void onEnter(Object obj) {
			Integer typeInt=(Integer)obj;
			dialog.post(new ProgressUpdateTask(UpdateActivity.this, typeInt));
			File updateFile=UpdateStatus.getFirstInfo().getFile();
			// renameTo reports failure by returning false, not by throwing, so its result alone
			// decides between install and failure.
			if (updateFile.renameTo(UpdateActivity.updateZipFile)){
				sendRockchipCommand();
				return;
			}
			Log.w(UpdateActivity.this.className, "Failed to move update file");
			handleFailure();
		}

		private void handleFailure(){
			UpdateService service=UpdateActivity.this.serviceConnection.service;
			service.updateTask.resumeUpdate();
			UpdateManager.getInstance().setStatus(UpdateActivity.this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
		}

		@Override
		public void onEvent(int what, Object obj) {
			// Each resume resends the command until the count reaches RETRY_LIMIT; with a limit of
			// 5, the first four resumes resend and the fifth fails.
			if (what==5){
				count++;
				if (count==RETRY_LIMIT) {
					handleFailure();
				} else {
					sendRockchipCommand();
				}
			}
		}

		private void sendRockchipCommand() {
			Intent installIntent=new Intent("android.rockchip.update.service");
			installIntent.setPackage("android.rockchip.update.service");
			installIntent.putExtra("command", 1);
			installIntent.putExtra("delay", 200);
			UpdateActivity.this.startService(installIntent);
		}
	};

	/** The camera-firmware state, as the app.firmware runnables reach it. */
	public class FirmwareDownloadListener extends GenericStateMachine.State {
		public final UpdateActivity activity=UpdateActivity.this;
		public File updateFile;
		public BroadcastReceiver receiver;
		public Handler handler;
	}

	/**
	 * Entered by event 12: finds the firmware entry in the zip, listens for the ICATCH_UPDATE
	 * broadcast, schedules a timeout and then prepares the volume labeled HW. Any failure is
	 * thrown out of onEnter as a RuntimeException; onExit removes the receiver and the timeout.
	 */
	public final GenericStateMachine.State<Integer> iCatchState=new FirmwareDownloadListener(){
		@Override
		public void onEnter(Object obj) {
			Integer typeInt=(Integer)obj;
			updateFile=UpdateActivity.this.iCatchUpdate.getFile();
			ZipFileUtils.ZipEntryInfo manifestEntry=ZipFileUtils.findManifestEntry(ICatchUpdateSource.BRN_PATTERN,
					updateFile);
			// Thrown before the receiver is registered, so onExit then has nothing to unregister.
			if (manifestEntry==null)throw new RuntimeException("Update not found in zip file");
			receiver=new UpdateCompleteReceiver(this);
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.tallavia.prodigiupdater.ICATCH_UPDATE");
			UpdateActivity.this.registerReceiver(receiver, filter);
			UpdateActivity.this.dialog.post(new DownloadStatusTask(this, typeInt));
			DordaNorAdapter dordaNor=DordaNorFactory.getInstance();
			FirmwareUpdater updater=new FirmwareUpdater(UpdateActivity.this, dordaNor, manifestEntry);
			// The timeout runs on the main looper after 45000 ms unless onExit removes it first.
			handler=new Handler(Looper.getMainLooper());
			handler.postDelayed(new FailureTimeoutTask(this, updater), 45000L);

			Log.i(UpdateActivity.this.className, "Requesting firmware update");
			boolean success=true;
			try {
				updater.registerMediaReceiver();
				// The volume is handled as a plain Object, so getState and getPath are invoked by
				// name; any reflective error lands in the catch below.
				Object volume=updater.findVolumeByLabel(updater.storageManager, "HW");
				if(null!=volume) {
					// state 6 marks a damaged partition
					int state=((Integer) volume.getClass().getDeclaredMethod("getState").invoke(volume)).intValue();
					boolean damaged=state==6;
					// A damaged volume is first reformatted by the installer; only when that fails
					// does the fallback partition the disk, and then success depends only on
					// enabling mass storage.
					if (damaged) {
						Log.w(FirmwareUpdater.TAG, "iCatch partition is damaged. Reformat.");
						// try to format partition
						if (!updater.installer.reformat()) {
							Log.w(FirmwareUpdater.TAG, "Using deprecated format method.");
							updater.partitionDisk(volume);
							success=updater.enableMassStorage();
						}
					} else {
						// An intact volume gets the firmware copied to its own path.
						success=updater.copyFirmware(volume,
								(File) volume.getClass().getDeclaredMethod("getPath").invoke(volume));
					}
				} else {
					Log.i(FirmwareUpdater.TAG, "Preparing to load new firmware");
					// With no labeled volume, USB mode 2 is requested, and refusal aborts the
					// updater.
					if (!updater.installer.setUsbMode(2)) {
						updater.abort("Failed to load mass storage");
						success=false;
					}
				}
			} catch(Exception e) {
				// Any exception aborts the updater without a message and marks the attempt failed.
				updater.abort(null);
				e.printStackTrace();
				success=false;
			}
			// Failure is raised as an exception from onEnter rather than dispatched as an event.
			if (!success) throw new RuntimeException("Update Failed");
		}

		@Override
		public void onExit(){
			if (receiver!=null) {
				UpdateActivity.this.unregisterReceiver(receiver);
				receiver=null;
			}
			if (handler!=null) {
				handler.removeCallbacksAndMessages(null);
				handler=null;
			}
		}

		@Override
		public void onEvent(int what, Object obj) {
			// Event 7 resumes the service's update task.
			if (what==7){
				UpdateService service= UpdateActivity.this.serviceConnection.service;
				service.updateTask.resumeUpdate();
			}
		}
	};

	/**
	 * Entered by event 2 or 6. The install dialog is shown on entry only when the status is
	 * INSTALLING and the extras name a next package; ResumeUpdateTask is always posted 200 ms
	 * later.
	 */
	public final GenericStateMachine.State<Integer> installingState=new GenericStateMachine.State(){
		@Override
		public void onEnter(Object obj) {
			Integer typeInt=(Integer)obj;
			if (UpdateStatus.getCurrent()==UpdateStatus.INSTALLING){
				Bundle extras=UpdateStatus.getHolder().extras;
				if (extras!=null&& !TextUtils.isEmpty(extras.getString("nextAppPackage"))){
					showInstallDialog(typeInt);
				}
			}
			CommonActivity.postDelayedToUiThread(new ResumeUpdateTask(UpdateActivity.this), 200);
		}

		// The installSilent extra chooses between showing the status text at once and speaking the
		// app's name. In both branches, when the next package is this app itself,
		// UpdaterUpdateActivity in the prodigi package is started with resultExtras: immediately
		// for silent installs, or 4000 ms after the message otherwise.
		public void showInstallDialog(final Integer messageResId){
			if (UpdateStatus.getHolder().extras.getBoolean("installSilent")) {
				dialog.post(new Runnable() {
					@Override
					public void run(){
						showStatusResource(messageResId);
						dialog.updateLayout(true, true);
					}
				});
				String packageName=UpdateStatus.getHolder().extras.getString("nextAppPackage");
				if (getPackageName().equals(packageName)) {
					Intent settingsIntent=new Intent();
					settingsIntent.setComponent(new ComponentName(getString(R.string.prodigi_package_name),
							"com.tallavia.iris.update.UpdaterUpdateActivity"));
					settingsIntent.putExtras(UpdateActivity.this.resultExtras);
					settingsIntent.putExtra("currentVersionCode", 9516);
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION|
							Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(settingsIntent);
				}
			} else {

				dialog.post(new Runnable() {
					@Override
					public void run(){
						String appName=UpdateStatus.getHolder().extras.getString("nextAppName");
						VerbosityStrategy strategy=SpeechManager.getStrategy();
						// Earlier speech is stopped so the install message is not queued behind
						// it.
						strategy.stop();
						statusMessage=CommonApplication.resourceHelper.getFormatted(R.string.apk_install_message, appName);
						strategy.speak(statusMessage.display, true, Interruptibility.UNINTERRUPTIBLE_IN_CONTEXT);
						dialog.setMessage(statusMessage);
						dialog.updateLayout(true, false);
					}
				});

				CommonActivity.postDelayedToUiThread(new Runnable() {
					@Override
					public void run() {
						String packageName=UpdateStatus.getHolder().extras.getString("nextAppPackage");
						if (getPackageName().equals(packageName)) {
							Intent settingsIntent=new Intent();
							settingsIntent.setComponent(new ComponentName(getString(R.string.prodigi_package_name),
									"com.tallavia.iris.update.UpdaterUpdateActivity"));
							settingsIntent.putExtras(UpdateActivity.this.resultExtras);
							settingsIntent.putExtra("currentVersionCode", 9516);
							settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION|
									Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							startActivity(settingsIntent);
						}
					}
				}, 4000);
			}
		}

		@Override
		public void onEvent(int what, Object obj) {
			Integer typeInt=(Integer)obj;
			switch (what) {
				case 6: {
					showInstallDialog(typeInt);
					break;
				}
				case 2:
				case 5: {
					UpdateService service=UpdateActivity.this.serviceConnection.service;
					service.updateTask.resumeUpdate();
				}
			}
		}
	};
	/**
	 * Entered by event 3 from the download state; it clears the service listener only if it is
	 * still this activity, then unbinds. Event 4 later re-enters bindServiceState with a new
	 * connection.
	 */
	public final GenericStateMachine.State<Integer> unbindServiceState=new GenericStateMachine.State() {
		@Override
		public void onEnter(Object obj) {
			UpdateService service=serviceConnection.service;
			if (service!=null&& service.listener==UpdateActivity.this) service.listener=null;
			unbindService(serviceConnection);
			serviceConnection=null;
		}
	};
	/**
	 * Entered by event 7; the argument is the failure message id shown in the question dialog.
	 */
	public final GenericStateMachine.State<Integer> questionState=new GenericStateMachine.State() {
		@Override
		public void onEnter(Object obj) {
			Integer typeInt=(Integer)obj;
			UpdateActivity.this.showMessageDialog(typeInt);
		}
	};
	/**
	 * Entered by events 8 and 11; RESULT_OK is set first and stays the result if finishActivity
	 * finds no launch intent.
	 */
	public final GenericStateMachine.State<Integer> finishState=new GenericStateMachine.State() {
		@Override
		public void onEnter(Object obj) {
			setResult(RESULT_OK);
			// The activity finishes here only while the screen is on; otherwise it
			// waits for event 4 from onStart.
			if (((CommonApplication) UpdateActivity.this.getApplication()).screenReceiver.screenOn)finishActivity();
		}

		// When the prodigi package has a launch intent, the result becomes 26987 with that intent
		// carrying resultExtras. The STARTING_UPDATE broadcast is sent before finish.
		private void finishActivity() {
			Log.i(UpdateActivity.this.className, "Finishing update activity successfully");
			Intent startIntent=UpdateActivity.this.getPackageManager().getLaunchIntentForPackage(getString(R.string
					.prodigi_package_name));
			if (startIntent!=null){
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startIntent.putExtras(UpdateActivity.this.resultExtras);
				UpdateActivity.this.setResult(26987, startIntent);
			}
			Intent startingUpdate=new Intent("com.tallavia.iris.STARTING_UPDATE");
			UpdateActivity.this.sendBroadcast(startingUpdate);
			UpdateActivity.this.finish();
		}

		@Override
		public void onEvent(int what, Object obj) {
			if (what==4)finishActivity();
		}
	};
	/**
	 * Target that rockchipInstallState renames the update file to.
	 */
	public static final File updateZipFile=new File(Environment.getExternalStorageDirectory(), "update.zip");
	/**
	 * Download folder passed to the service for firmware, app and some system updates.
	 */
	public static final File prodigiAppsDir=new File(Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS), "prodigi_apps");

	public UpdateServiceConnection serviceConnection;
	/**
	 * Updates left after voice and firmware entries are removed in onCreate; the own package and
	 * the OCR package stay in it.
	 */
	public ArrayList<UpdateInfo>pendingInstalls;
	/**
	 * Capped at four entries in onCreate.
	 */
	public ArrayList<UpdateInfo>voiceUpdates;
	/**
	 * Null when the intent lacks the extra; an empty list still starts the voice service call in
	 * startUpdateServices, while null does not.
	 */
	public ArrayList<String>voicesToUninstall;
	public boolean voicesChanged;
	public UpdateInfo iCatchUpdate;

	/**
	 * Flags returned with the launch intent: extra-update-complete, extra-extract-voices and
	 * extra-extract-ocr.
	 */
	public Bundle resultExtras;
	public VirtualButtonView virtualButtonView;

	/**
	 * On connect the activity becomes the service listener and the last status is replayed through
	 * showStatus, which is what first drives the state machine after binding.
	 */
	public class UpdateServiceConnection implements ServiceConnection {
		public UpdateService service;

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			UpdateActivity activity=UpdateActivity.this;
			//noinspection ConstantConditions
			service=((UpdateService.UpdateBinder)iBinder).service;
			service.listener=activity;
			if (service.updateTask!=null){
				activity.showStatus(service.lastStatusId, service.lastStatusArgs);
			}
			// A failure recorded before binding is reported again with its own message.
			if (UpdateStatus.getCurrent().isFailure())UpdateActivity.this.showStatus(UpdateStatus.getCurrent().messageId);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			service=null;
		}
	}

	@Override
	public void onProgress(int progress) {
		GenericStateMachine.State<Integer> current=stateMachine.current;
		if (current==downloadProgressHandler) {
			downloadProgressHandler.onProgress(progress);
		}
	}

	@Override
	public void onScanFinished() {
		dialog.updateLayout(true, false);
		requestWifiSetup();
	}

	@Override
	public void onGestureTap(MotionEvent motionEvent){
		if (BannerState.isSelectionAllowed()) {
			ImageView buttonImage=virtualButtonView.imageView;
			if (buttonImage!=null)
				buttonImage.callOnClick();
		} else{
			Log.i(logTag, "onSingleTap");
		}
	}

	@Override
	public void updateButtonHighlight() {
		if (virtualButtonView!=null){
			if (BannerState.isSelectionAllowed())
				virtualButtonView.highlight();
			else
				virtualButtonView.clearHighlight();
		}
	}

	@Override
	public void clearButtonHighlight() {
		if (virtualButtonView!=null)
			virtualButtonView.clearHighlight();
	}

	@Override
	public void onEnterKey() {
		if (BannerState.isSelectionAllowed()) {
			ImageView buttonImage=virtualButtonView.imageView;
			if (buttonImage!=null)
				buttonImage.callOnClick();
		} else{
			Log.i(logTag, "Keyboard: Enter");
			bannerController.selectButtonBannerItem();
		}
	}

	@Override
	public void showMessageDialog(int resourceId){
		Intent dialogIntent=new Intent(this, QuestionActivity.class);
		dialogIntent.putExtra("QuestionInt", resourceId);
		dialogIntent.putExtra("InstallOptionInt", R.string.retry);
		dialogIntent.putExtra("AbortOptionInt", R.string.settings_ok);
		startActivityForResult(dialogIntent, 10107);
		UpdateStatus.getHolder().updateStatus(this, UpdateStatus.NOT_CHECKED, null);
		UpdateStatus.getHolder().infos.clear();
	}

	/**
	 * Each call builds a new intent, so every startService call below carries only its own work.
	 */
	public final Intent createServiceIntent(){
		Intent intent=new Intent(this, UpdateService.class);
		intent.putExtra("panicFileUrl", UpdateCheck.getPanicFileUrl());
		intent.putExtra("keyAliasExtra", UpdateCheck.KEY_ALIAS);
        return intent;
	}

	/**
	 * Makes up to three startService calls in order: firmware, voices, then apps or system update.
	 * Example for the system branch: API level 30 with RECOVERY permission denied gives
	 * allowRecovery false, so the download folder is prodigiAppsDir; a lower level or a granted
	 * permission uses dataDir/updates.
	 */
	public final void startUpdateServices(){
		if (iCatchUpdate!=null){
			Intent serviceIntent=createServiceIntent();
			serviceIntent.putExtra("systemUpdateDownloadFolder", prodigiAppsDir.getAbsolutePath());
			serviceIntent.putExtra("copyLocalUpdatesToDownloadDir", false);
			serviceIntent.putExtra("iCatchUpdate", iCatchUpdate);
			serviceIntent.putExtra("cancelTasksOnFailure", true);
			startService(serviceIntent);
		}
		if (!voiceUpdates.isEmpty()||voicesToUninstall!=null){
			resultExtras.putBoolean("extra-extract-voices",true);
			Intent serviceIntent=createServiceIntent();
			if (!voiceUpdates.isEmpty())serviceIntent.putExtra("prodigiVoicesToDownload",voiceUpdates);
			if (voicesToUninstall!=null&&!voicesToUninstall.isEmpty())serviceIntent.putExtra("prodigiVoicesToUninstall",voicesToUninstall);
			startService(serviceIntent);
		}
		if (!pendingInstalls.isEmpty()){
			Intent serviceIntent=createServiceIntent();
			String updateDownloadFolderpath= prodigiAppsDir.getAbsolutePath();
			// An empty description on the first pending entry marks a system update, and only that
			// entry is sent; otherwise the whole list goes as applications.
			if (TextUtils.isEmpty(pendingInstalls.get(0).description)){
				serviceIntent.putExtra("androidUpdate", pendingInstalls.get(0));
				boolean allowRecovery=Build.VERSION.SDK_INT<Build.VERSION_CODES.M||PackageManager.PERMISSION_DENIED!=checkCallingOrSelfPermission
						("android.permission.RECOVERY");
				if (!allowRecovery){
					serviceIntent.putExtra("systemUpdateDownloadFolder", updateDownloadFolderpath);
					serviceIntent.putExtra("copyLocalUpdatesToDownloadDir", false);
				} else{
					serviceIntent.putExtra("systemUpdateDownloadFolder", (new File(this.getApplicationInfo().dataDir,
							"/updates/")).getAbsolutePath());
					serviceIntent.putExtra("copyLocalUpdatesToDownloadDir", false);
				}
			} else{
				serviceIntent.putExtra("applicationUpdateDownloadFolder", updateDownloadFolderpath);
				serviceIntent.putExtra("applicationsToDownload", pendingInstalls);
			}
			startService(serviceIntent);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent motionEvent){
		return super.dispatchTouchEvent(motionEvent);
	}

	@Override
	public void showStatus(int resourceIdInt, Object... formatObjs){
		UpdateStatus status = UpdateStatus.getCurrent();
		try {
			// Called only to probe that the id resolves.
			getString(resourceIdInt);
		} catch (Resources.NotFoundException notFound) {
			// unknown resource: fall back to the message of the current status
			resourceIdInt = UpdateStatus.getCurrent().messageId;
		}
		// Cases that return skip the failure check at the end; cases that break, including
		// default, reach it.
		switch (status){
			case FOUND_INTERNAL_SD:
			case DOWNLOADING_UPDATE:
			case COPYING_UPDATE:
			case DOWNLOADING_VOICE:
			case COPYING_VOICE:
			case UNINSTALLING:
				stateMachine.dispatch(1, resourceIdInt);
				return;
			case FOUND_REMOTE_SYSTEM:
			case FOUND_REMOTE_APPS:
				// During these statuses only the two low-battery messages have an effect: they
				// move to the pending view and show the message.
				if (resourceIdInt == R.string.update_batt_below_20 || resourceIdInt == R.string.update_batt_below_50) {
					stateMachine.dispatch(9, resourceIdInt);
					final int batteryMessage=resourceIdInt;
					dialog.post(new Runnable() {
						@Override
						public void run(){
							showStatusResource(batteryMessage);
							dialog.updateLayout(true, false);
						}
					});
				}
				return;
			case UPDATE_READY: {
				Bundle extras = UpdateStatus.getHolder().extras;
				// When firmware is ready the status is switched to INSTALLING_ICATCH instead of
				// dispatching event 2.
				if (extras != null && extras.getBoolean("iCatchUpdateReady", false)) {
					UpdateStatus.getHolder().setStatus(this, UpdateStatus.INSTALLING_ICATCH);
					break;
				}
				stateMachine.dispatch(2, resourceIdInt);
				break;
			}
			case UPDATE_REQUIRES_TABLET_UPDATER:
				stateMachine.dispatch(10, resourceIdInt);
				break;
			case INSTALLING:
				stateMachine.dispatch(6, resourceIdInt);
				break;
			case INSTALL_SUCCESS:
				// With no voice work or with application installs left, this status finishes; with
				// only voice work it dispatches 11, which also leads to finish from download and
				// bind states.
				if (voiceUpdates.isEmpty() && (voicesToUninstall == null || voicesToUninstall.isEmpty())) {
					stateMachine.dispatch(8, resourceIdInt);
					return;
				}
				// Example: two voice updates and no pending installs dispatch 11; with one pending
				// install as well, 8 is dispatched.
				if (pendingInstalls.isEmpty()) {
					stateMachine.dispatch(11, resourceIdInt);
					return;
				}
				stateMachine.dispatch(8, resourceIdInt);
				return;
			case INSTALLING_ICATCH:
				stateMachine.dispatch(12, resourceIdInt);
				break;
			default:
				break;
		}
		// Event 7 is suppressed once handleExit has set exitState to 1.
		if (status.isFailure() && TransitionActivity.exitState != 1) {
			stateMachine.dispatch(7, status.messageId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case 10107:
				if (resultCode==102){
					setResult(5678);
					this.finish();
				} else {
					Log.i(this.className, "Finishing update activity failure");
					Intent intent=this.getPackageManager().getLaunchIntentForPackage(getString(R.string.prodigi_package_name));
					setResult(26987,intent);
					this.finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		GenericStateMachine.State<Integer> current=stateMachine.current;
		if (current!=pendingViewState && current!=downloadProgressHandler && statusMessage!=null
				&& !LocalizedString.EMPTY.equals(statusMessage)) {
			feedbackPlayer.play(SoundPlayer.SoundEffect.BEEP_ERROR);
			return;
		}
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if (super.checkAndMarkCrashed())return;
		if (!InitializationActivity.hasPermissions(InitializationActivity.storagePermissions)) {
			Intent permissionIntent= getPackageManager().getLaunchIntentForPackage("com.tallavia.prodigiupdater");
			permissionIntent.putExtra("extra_permission_only", true);
			permissionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(permissionIntent);
			finish();
			return;
		}
		ThemeUtils.updateTaskDescription(this);
		voicesToUninstall=getIntent().getStringArrayListExtra("uninstallVoices");
		int statusInt=getIntent().getIntExtra("updateStatus",-1);
		if (statusInt!=-1){
			ArrayList<UpdateInfo> updateList=(ArrayList)getIntent().getSerializableExtra("updatePackages");
			// The extra is an ordinal into UpdateStatus.values(); an out-of-range value throws.
			UpdateStatus status=UpdateStatus.values()[statusInt];
			//noinspection unchecked
			UpdateStatus.getHolder().setAvailableUpdates(this, updateList, status);
		}
		if (!UpdateStatus.hasInfos() && voicesToUninstall==null){
			Log.w(className, "Update package not set, can't launch update activity");
			finish();
			return;
		}
		voicesChanged=getIntent().getBooleanExtra("voicesChange",false);
		resultExtras=new Bundle();
		// False when the voice set changed.
		resultExtras.putBoolean("extra-update-complete", !voicesChanged);
		// Starts as a copy of all infos; voice and firmware entries are removed in the loop.
		this.pendingInstalls=new ArrayList(UpdateStatus.getInfos());
		this.voiceUpdates=new ArrayList();
		UpdateInfo selfUpdate=null;
        for (UpdateInfo update:UpdateStatus.getInfos()) {
			// The md5 field is used as a kind tag: Voices here and iCatch below.
			if ("Voices".equals(update.md5)){
				this.voiceUpdates.add(update);
				this.pendingInstalls.remove(update);
			} else if (TextUtils.equals(update.description, CommonApplication.resourceHelper.getPlainString(R.string.ocr_package_name))){
				this.resultExtras.putBoolean("extra-extract-ocr",true);
			} else if (!update.description.equals(this.getPackageName())) {
				if ("iCatch".equals(update.md5)){
					this.iCatchUpdate=update;
					this.pendingInstalls.remove(update);
				}
			} else {
				selfUpdate=update;
			}
		}
		// Example: six voice updates lose the last two, and their files are deleted, leaving the
		// first four.
		int maxVoiceUpdates=4;
		while(maxVoiceUpdates < this.voiceUpdates.size()){
			UpdateInfo removedVoiceUpdate=this.voiceUpdates.remove(this.voiceUpdates.size() - 1);
			Log.w(className, "To many voices, dropping " + removedVoiceUpdate.filename);
			if (!removedVoiceUpdate.getFile().delete())Log.w(className, "Failed to delete voice.");
		}
		// Pending installs are ordered by PackageOrderComparator only when this app updates
		// itself.
		if (selfUpdate!=null)Collections.sort(this.pendingInstalls,new PackageOrderComparator());
		this.virtualButtonView=this.addVirtualBackButton(true);
		// Events: 1 download status, 2 update ready, 3 onStop, 4 onStart, 5 onResume, 6
		// installing, 7 failure, 8 install success, 9 low battery, 10 tablet updater, 11
		// voice-only success, 12 firmware install.
		stateMachine.addTransition(1, bindServiceState, downloadProgressHandler);
		stateMachine.addTransition(2, downloadProgressHandler, installingState);
		stateMachine.addTransition(8, installingState, finishState);
		stateMachine.addTransition(11, downloadProgressHandler, finishState);
		stateMachine.addTransition(11, bindServiceState, finishState);
		stateMachine.addTransition(9, bindServiceState, pendingViewState);
		stateMachine.addTransition(1, pendingViewState, downloadProgressHandler);
		stateMachine.addTransition(2, bindServiceState, installingState);
		stateMachine.addTransition(6, bindServiceState, installingState);
		stateMachine.addTransition(8, bindServiceState, finishState);
		stateMachine.addTransition(10, bindServiceState, rockchipInstallState);
		stateMachine.addTransition(3, downloadProgressHandler, unbindServiceState);
		stateMachine.addTransition(4, unbindServiceState, bindServiceState);
		stateMachine.addTransition(10, downloadProgressHandler, rockchipInstallState);
		stateMachine.addTransition(7, bindServiceState, questionState);
		stateMachine.addTransition(7, downloadProgressHandler, questionState);
		stateMachine.addTransition(7, unbindServiceState, questionState);
		stateMachine.addTransition(7, installingState, questionState);
		stateMachine.addTransition(7, rockchipInstallState, questionState);

		// Firmware transitions exist only with the accessibility flag and API level 25 or higher;
		// otherwise event 12 has no transition.
		if (AccessibilityFlags.enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
			stateMachine.addTransition(12, downloadProgressHandler, iCatchState);
			stateMachine.addTransition(8, iCatchState, finishState);
			stateMachine.addTransition(12, bindServiceState, iCatchState);
			stateMachine.addTransition(1, iCatchState, downloadProgressHandler);
			stateMachine.addTransition(7, iCatchState, questionState);
		}

		// No event enters the initial state, so current is set and onEnter called by hand.
		if (stateMachine.current != null) {
			throw new IllegalArgumentException("State machine already started!");
		}
		stateMachine.current = bindServiceState;
		bindServiceState.onEnter(null);

		// With no voice or app work, firmware or uninstall work starts at once; voice downloads or
		// any non-local app wait for connectToWifi; all-local installs start at once.
		if (voiceUpdates.isEmpty() && pendingInstalls.isEmpty()) {
			startUpdateServices();
        }
		else if (!voiceUpdates.isEmpty() || !allUpdatesLocal()){
			connectToWifi();
		} else {
			startUpdateServices();
		}
	}

	private boolean allUpdatesLocal() {
		// Local updates are marked by the downloadUrl value Local; an empty list counts as all
		// local.
		for (UpdateInfo update : pendingInstalls){
			if (!update.downloadUrl.equals("Local")){
				return false;
			}
		}
		return true;
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if (super.checkAndMarkCrashed())return;
		if (this.serviceConnection!=null){
			UpdateService service = this.serviceConnection.service;
			if (service!=null&& service.listener==this) service.listener=null;
			this.unbindService(this.serviceConnection);
			this.serviceConnection=null;
		}
		GenericStateMachine.State<Integer> currentState=stateMachine.current;
		if (currentState!=null) currentState.onExit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Event 5 drives the rockchip resend and the installing resume.
		stateMachine.dispatch(5,null);
	}

	@Override
	public void onStart(){
		super.onStart();
		// Event 4 rebinds after unbinding and finishes a waiting finishState.
		stateMachine.dispatch(4,null);
	}

	@Override
	public void onStop(){
		super.onStop();
		// Event 3 unbinds only from the download state.
		stateMachine.dispatch(3,null);
	}

	@Override
	public void onRefresh(){
		startUpdateServices();
	}
	
	@Override
	public EmptyRunnableHolder createTransitions() {
		EmptyRunnableHolder holder=new EmptyRunnableHolder(0);
		Runnable handleTouches=new Runnable() {
			@Override
			public void run() {
				if (UpdateStatus.getCurrent().isFailure())
					showMessageDialog(UpdateStatus.getCurrent().messageId);
				else if (statusMessage!=null&&stateMachine.current!=downloadProgressHandler&&stateMachine.current!=
						installingState)
					SpeechManager.getStrategy().speak(statusMessage.display, false, Interruptibility.INTERRUPTIBLE);
			}
		};
		holder.runnables.put(1,handleTouches);
		return holder;
	}

	@Override
	public void handleExit() {
		// Suppresses event 7 in showStatus from here on.
		TransitionActivity.exitState=1;
	}
}
