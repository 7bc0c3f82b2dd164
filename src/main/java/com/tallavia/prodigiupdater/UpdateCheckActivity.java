/*
 * Drives one update check from launch to a result screen. It uses the launch extras and the shared
 * UpdateStatus holder to decide whether to reuse known packages, go online or start a check, then
 * reacts to status changes by opening an up-to-date, no-server, uninstall or install screen.
 * startUpdateCheck registers the activity as the status listener, and startUpdate and onDestroy
 * unregister it. Request codes 5789 and 6774 link showUpdateAvailable and startUpdate to
 * onActivityResult. That method either finishes, handing the setup wizard intent back when there
 * is one, or retries with preApproved set.
 */
package com.tallavia.prodigiupdater;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import app.firmware.ShowUpdateCheckResultTask;
import app.ui.themes.ThemeUtils;
import app.update.UpdateInfo;
import app.update.UpdateStatus;
import app.speech.verbosity.LocalizedString;
import app.wifi.WifiConnector;

import app.support.intent.IntentUtils;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigi.common.wifiLocation.AbstractDownloadActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class UpdateCheckActivity extends AbstractDownloadActivity
	implements UpdateStatus.StatusListener {

	public static final int NONE = 0;

	/**
	 * When true, the next showUpdateAvailable call starts the install at once instead of asking.
	 * It is cleared after that one use and set again on a retry.
	 */
	public boolean preApproved;
	/**
	 * Optional intent from the launch extras. When present, several exit paths restart it with a
	 * result code so the calling setup flow can continue.
	 */
	public Intent setupWizardIntent;
	/**
	 * Read from the BackReleaseAction extra. It sends the flow to the uninstall screen instead of
	 * the update screen and is passed on to launchUpdateCheck for online checks.
	 */
	public boolean backRelease;
	/**
	 * Chooses between the update-complete message and the system-up-to-date message on the release
	 * channel.
	 */
	public boolean upToDate = false;
	/**
	 * Created in onResume and cleared in onPause, so the delayed re-announce only runs while the
	 * activity is resumed.
	 */
	public Handler announceHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stops here when the base class reports a crash, so none of the setup below runs.
		if ( checkAndMarkCrashed() ) {
			return;
		}

		// Without storage permissions, the app's launch intent is reopened to ask for them and
		// this activity closes before reading any extras.
		if(!InitializationActivity.hasPermissions(InitializationActivity.storagePermissions))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.tallavia.prodigiupdater");
			intent.putExtra("extra_permission_only", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
			finish();
			return;
		}

		Intent launchIntent = getIntent();
		this.backRelease = launchIntent.getBooleanExtra("BackReleaseAction",false);
		// Removing the stored remote appcast URL makes later reads of that key fall back to their
		// default value.
		if ( this.backRelease ) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Editor edit = prefs.edit();
			edit.remove("remoteAppcastUrl");
			edit.commit();
		}
		dialog.updateLayout(true, true);

		setupWizardIntent = launchIntent.getParcelableExtra("setupWizard");
		preApproved = launchIntent.getBooleanExtra("updatePreApproved", false);
		upToDate = launchIntent.getBooleanExtra("extra-up-to-date", false);

		// Both extras must be present for the caller's results to be reused. The status int
		// indexes UpdateStatus.values(), so it must match the enum order, and a missing value
		// falls back to index 0.
		if ( launchIntent.hasExtra("updateStatus") &&
				launchIntent.hasExtra("updatePackages") ) {
			Log.i(className, "Using package in extras");
			UpdateStatus status = UpdateStatus.values()[launchIntent.getIntExtra("updateStatus",0)];
			@SuppressWarnings("unchecked")
			ArrayList<UpdateInfo> packages = (ArrayList<UpdateInfo>) launchIntent.getSerializableExtra("updatePackages");
			UpdateStatus.getHolder().setAvailableUpdates(this, packages, status);
		}

		// A local first package can be offered at once. A remote one needs Wi-Fi before it can be
		// fetched. With no packages known, a fresh check starts.
		if ( UpdateStatus.hasInfos() ) {
			if ( UpdateStatus.getFirstInfo().isLocal ) {
				showUpdateAvailable();
			} else {
				connectToWifi();
			}
		} else {
			startUpdateCheck();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if ( checkAndMarkCrashed() ) {
			return;
		}

		// Drops the listener registered in startUpdateCheck, so status changes no longer reach a
		// destroyed activity.
		UpdateStatus.getHolder().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		if ( announceHandler == null ) {
			announceHandler = new Handler();
		}

		// Re-announce the current status if nothing has been shown yet
		announceHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// After 1500 ms, if no status text has been shown yet, the current status is
				// replayed through onStatusChanged as if it had just changed.
				if ( statusMessage == null || LocalizedString.EMPTY.equals(statusMessage) ) {
					onStatusChanged(UpdateCheckActivity.this, UpdateStatus.getCurrent());
				}
			}
		}, 1500);
	}

	@Override
	public void onPause() {
		super.onPause();
		dialog.updateLayout(true,false);
		if ( announceHandler != null ) {
			// Passing null removes every pending callback and message, including the re-announce.
			announceHandler.removeCallbacksAndMessages(null);
			announceHandler = null;
		}
	}

	@Override
	public void onRefresh() {
		if ( UpdateStatus.hasInfos() ) {
			showUpdateAvailable();
		} else {
			// With no packages known, another check is launched. The activity is not registered as
			// a listener again here.
			UpdateCheck.launchUpdateCheck(this, true, false, backRelease);
		}
	}

	@Override
	public void onStatusChanged(Context context, UpdateStatus status) {
		// Callbacks are ignored once the activity is exiting.
		if( state == CommonActivity.ActivityState.EXIT ) return;

		// The branch is chosen from the holder's current status, not the status argument. The
		// argument is only used for the layout in the final branch.
		if ( UpdateStatus.getCurrent() == UpdateStatus.UP_TO_DATE ) {
			// Up to date only counts as final when a Wi-Fi network other than the camera link is
			// connected. Otherwise the result came from a local-only check, so the activity goes
			// online instead.
			if ( WifiConnector.isWifiNetworkConnected() && !WifiConnector.getInstance().isConnectedToCamera() ) {
				Intent result;
				String channel = ThemeUtils.getUpdateChannel(this);
				// An empty channel or "Release" (in any case) shows a plain message. Any other
				// channel is treated as a branch and its name goes into the message.
				if ( channel.isEmpty() || channel.equalsIgnoreCase("Release") ) {
					result = new Intent(this, InfoDialogActivity.class);
					result.putExtra("MessageString", upToDate ? R.string.update_complete : R.string.ota_update_system_up_to_date);
				} else {
					boolean isOwner = false;
					Context localContext = getApplicationContext();
					try {
						// getUserHandle is not public API, so it is called through reflection
						Method method = UserManager.class.getMethod("getUserHandle");
						Integer userHandle = (Integer) method.invoke(localContext.getSystemService(Context.USER_SERVICE));
						// User 0 is the device owner
						isOwner = (userHandle.intValue() == 0);
					} catch ( Exception e ) {
						// Treated as not the owner
					}
					// Only user handle 0 gets the branch screen. A failed reflective call leaves
					// isOwner false, so that user sees the message dialog instead.
					if ( isOwner ) {
						result = new Intent(this, BranchUpToDateActivity.class);
					} else {
						LocalizedString message = CommonApplication.resourceHelper.getFormatted(R.string.ota_update_system_up_to_date_branch, channel);
						result = new Intent(this, InfoDialogActivity.class);
						result.putExtra("MessageString", message.speech);
					}
				}

				// The wizard intent is not started here; it rides along with RESULT_OK as an extra
				// of the result screen.
				if ( setupWizardIntent != null ) {
					result.putExtra("intent_extra", IntentUtils.withResultCode(setupWizardIntent, RESULT_OK));
				}

				startActivity(result);
				finish();
			} else {
				Log.i(className, "Local check unsuccessful, going online.");
				// connectToWifi is posted through the dialog instead of being called directly from
				// inside this callback.
				dialog.post(new Runnable() {
					@Override
					public void run() {
						connectToWifi();
					}
				});
			}
		} else if ( UpdateStatus.hasInfos() ) {
			showUpdateAvailable();
		} else if ( UpdateStatus.getCurrent() == UpdateStatus.ERROR_NO_SERVER ) {
			Intent noServer = new Intent(this, InfoDialogActivity.class);
			noServer.putExtra("MessageString", UpdateStatus.ERROR_NO_SERVER.messageId);
			if ( setupWizardIntent != null ) {
				// Unlike the up-to-date case, the wizard gets RESULT_FIRST_USER here.
				noServer.putExtra("intent_extra", IntentUtils.withResultCode(setupWizardIntent, RESULT_FIRST_USER));
			}
			startActivity(noServer);
			finish();
		} else {
			// For any other status, its message is shown. The layout then follows the status
			// argument: CHECKING keeps (true, true) and everything else switches to (false,
			// false).
			int textId = UpdateStatus.getCurrent().messageId;
			dialog.post(new ShowUpdateCheckResultTask(this, textId));
			CommonActivity.postToUiThread(new Runnable() {
				@Override
				public void run() {
					if ( status == UpdateStatus.CHECKING ) {
						dialog.updateLayout(true, true);
					} else {
						dialog.updateLayout(false, false);
					}
				}
			});
		}
		// Runs after every branch except the early exit, including branches that have already
		// called finish.
		ThemeUtils.updateTaskDescription(this);
	}
	
	public final void showUpdateAvailable() {
		if ( state == CommonActivity.ActivityState.EXIT ) return;
		// A first package whose md5 is "System" and whose filename ends in "GOTA" is handed to the
		// platform's system update settings, clearing the task.
		if ( "System".equals(UpdateStatus.getFirstInfo().md5)
				&& UpdateStatus.getFirstInfo().filename.endsWith("GOTA") ) {
			Log.i(className, "Asking for update through Android's UI");
			Intent intent = new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			this.finish();
		} else if ( this.preApproved ) {
			startUpdate();
			preApproved = false;
		} else {
			Log.i(className, "Asking for update");
			if ( this.backRelease ) {
				Intent uninstall = new Intent(this, UninstallActivity.class);
				uninstall.putExtra("appsToUninstall", UpdateStatus.getInfos());
				startActivity(uninstall);
			} else {
				Intent update = new Intent(getApplicationContext(), UpdateAvailableActivity.class);
				update.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// Request code 5789 routes this screen's answer to onActivityResult.
				startActivityForResult(update, 5789);
			}
		}
	}

	public final void startUpdateCheck() {
		UpdateStatus.getHolder().register(this);

		// If a check is already running, the busy state is shown right away instead of waiting for
		// a change.
		if ( UpdateStatus.getCurrent() == UpdateStatus.CHECKING ) {
			onStatusChanged(this, UpdateStatus.CHECKING);
		}
		
		// With a usable Wi-Fi link, the full check goes online. Otherwise a local-only check is
		// launched with the back-release flag forced off.
		if ( WifiConnector.isWifiNetworkConnected() && !WifiConnector.getInstance().isConnectedToCamera() ) {
			Log.i(className, "Wifi connected, launching full update check.");
			UpdateCheck.launchUpdateCheck(this, true, true, this.backRelease);
		} else {
			Log.i(className, "Wifi not connected, launching local check only.");
			UpdateCheck.launchUpdateCheck(this, false, true, false);
		}
	}

	public final void startUpdate() {
		Intent update = new Intent(this, UpdateActivity.class);
		// The BackReleaseAction flag is read again from the launch intent, not from the
		// backRelease field.
		update.putExtra("BackReleaseAction",getIntent().getBooleanExtra("BackReleaseAction",false));
		startActivityForResult(update, 6774);
		// Unregistering after the launch means status changes during installation no longer open
		// screens from here.
		UpdateStatus.getHolder().unregister(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final Intent result;

		if ( requestCode == 5789 ) {
			// Result 102 from the update-available screen means install. Any other result,
			// including a plain back, counts as cancel.
			if ( resultCode == 102 ) {
				Log.i(className, "User requested installation");
				startUpdate();
			} else {
				Log.i(className, "User cancelled installation");
				if ( setupWizardIntent != null ) {
					result = IntentUtils.withResultCode(setupWizardIntent, RESULT_FIRST_USER);
					startActivity(result);
				}
				finish();
			}
		} else if ( requestCode == 6774 ) {
			// Any result except 5678 ends the flow. The wizard gets RESULT_OK, or else an intent
			// returned in data is started.
			if ( resultCode != 5678 ) {
				if ( setupWizardIntent != null ) {
					result = IntentUtils.withResultCode(setupWizardIntent, RESULT_OK);
					startActivity(result);
				} else if ( data != null ) {
					startActivity(data);
				}
				finish();
			} else {  // The update asked to be started again
				Log.i(className, "Retrying update");
				// Result 5678 reruns the check with preApproved set, so once packages are found
				// again the install starts without asking.
				this.preApproved = true;
				dialog.updateLayout(true, true);
				startUpdateCheck();
			}
		}
	}

	@Override
	public void onScanFinished() {
		// After a Wi-Fi scan, the layout is switched to (true, false) before Wi-Fi setup is
		// requested.
		this.dialog.updateLayout(true, false);
		requestWifiSetup();
	}
}
