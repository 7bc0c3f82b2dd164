/*
 * Fetches the remote appcast and opens the language selection screen with it. onCreate checks
 * permissions, keeps the current and old voice lists from the extras and starts connecting to
 * Wi-Fi. onRefresh then runs the download on the shared executor. It ends in the selection screen,
 * a missing-space message or a no-server message. appcastFile is set on the worker thread and read
 * when the selection intent is built.
 */
package com.tallavia.prodigiupdater.language;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import app.net.HttpDownloader;
import app.update.status.UpdateResult;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.wifiLocation.AbstractDownloadActivity;
import com.tallavia.prodigiupdater.InitializationActivity;
import com.tallavia.prodigiupdater.R;
import com.tallavia.prodigiupdater.UpdateCheck;
import com.tallavia.updateservice.service.UpdateCheckService;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class LanguageListDownloadActivity extends AbstractDownloadActivity {
	public static final int NONE = 0;

	/**
	 * Copied from the extras when present and passed unchanged to the selection screen. It stays
	 * null when the extra is absent.
	 */
	public ArrayList<String> currentVoices;
	public ArrayList<String> oldVoices;
	public File appcastFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if ( checkAndMarkCrashed() ) {
			return;
		}

		// Unlike the update check, this relaunch asks only for permissions and clears the task.
		if(!InitializationActivity.hasPermissions(InitializationActivity.storagePermissions))
		{
			Intent intent = getPackageManager().getLaunchIntentForPackage("com.tallavia.prodigiupdater");
			intent.putExtra("extra_permission_only", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(intent);
			finish();
			return;
		}
		if ( getIntent().hasExtra("extra-current-voices") ) {
			currentVoices = getIntent().getStringArrayListExtra("extra-current-voices");
		}
		if ( getIntent().hasExtra("extra-old-voices") ) {
			oldVoices = getIntent().getStringArrayListExtra("extra-old-voices");
		}

		dialog.updateLayout(true, true);
		connectToWifi();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, including when onCreate returned early after a crash.
		clearDownloadState();
	}

	@Override
	public void onRefresh() {
		showStatusResource(R.string.language_update_checking_voices);
		dialog.updateLayout(true, true);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Everything below runs only when the panic file URL is unreachable. When it is
				// reachable, the run falls through to the no-server message.
				if (!HttpDownloader.isUrlReachable(UpdateCheck.getPanicFileUrl())) {
					UpdateResult result = UpdateResult.FILE_SYSTEM_ERROR;
					boolean appcastDownloaded = false;
					// At least one megabyte of usable external storage is required. Below that,
					// result stays FILE_SYSTEM_ERROR and the missing-space message is shown.
					if ( Environment.getExternalStorageDirectory().getUsableSpace() >= FileUtils.ONE_MB ) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LanguageListDownloadActivity.this);
						// appcast.xml is appended to the stored base URL, or to the built-in
						// default, so a stored value must end with a slash.
						String url = prefs.getString("remoteAppcastUrl", "https://updates.example/portable/Update/Release/") + "appcast.xml";
						File updateDir = new File(UpdateCheckService.getUpdatesDir(LanguageListDownloadActivity.this));
						appcastFile = new File(updateDir, "appcast.xml");
						// If the directory is missing and cannot be created, result stays
						// FILE_SYSTEM_ERROR, so this case also shows the missing-space message.
						if ( !updateDir.exists() && !updateDir.mkdirs() ) {
							Log.e(className, "Failed to create update directory");
						} else {
							try {
								// A FileNotFoundException leaves appcastDownloaded false, which
								// reports REMOTE_APPCAST_MISSING.
								appcastDownloaded = HttpDownloader.download(url, new FileOutputStream(appcastFile));
							} catch ( FileNotFoundException e ) {
								e.printStackTrace();
							}
							if ( !appcastDownloaded ) {
								Log.e(className, "No appcast file found at " + url);
								result = UpdateResult.REMOTE_APPCAST_MISSING;
							} else {
								result = UpdateResult.APPCAST_DOWNLOADED;
							}
						}
					}
					// Only APPCAST_DOWNLOADED and FILE_SYSTEM_ERROR return here.
					// REMOTE_APPCAST_MISSING breaks out to the no-server message below.
					switch (result) {
					case APPCAST_DOWNLOADED:
						Log.i(className, "Opening language selection menu.");
						Intent intent = new Intent(LanguageListDownloadActivity.this, LanguageSelectionActivity.class);
						intent.putExtra("AnnounceMenuClosure", false);
						// The selection screen reads the appcast from this path. The voice lists
						// go through unchanged and may be null.
						intent.putExtra("extra-appcast-file", appcastFile.getAbsolutePath());
						intent.putStringArrayListExtra("extra-current-voices", currentVoices);
						intent.putStringArrayListExtra("extra-old-voices", oldVoices);
						startActivity(intent);
						finish();
						return;
					case FILE_SYSTEM_ERROR:
						showMessageDialog(R.string.update_missing_space);
						return;
					default:
						Log.e(className, "Appcast not downloaded, result code " + result);
						break;
					}
				}
				showMessageDialog(R.string.status_no_server);
			}
		};
		// The reachability check, download and file work all run on the shared executor, off the
		// UI thread.
		CommonApplication.executorService.execute(runnable);
	}

	@Override
	public void onScanFinished() {
		requestWifiSetup();
	}
}
