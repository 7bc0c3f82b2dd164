/*
 * Downloads one voice archive into a private folder, hands it to another app's extraction service
 * through a FileProvider URI, then broadcasts a re-init request and reports the outcome as an
 * update status. Each of the two waiting phases registers a receiver built with this task, starts
 * the work inside a block synchronized on this task, and waits on its monitor. extractSucceeded
 * and reinitSucceeded are read after the matching wait to choose the next step. A bad file name or
 * a failed download ends the task early through UpdateManager.finishUpdate.
 */
package app.update.task;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import androidx.core.content.FileProvider;

import app.common.util.ZipFileUtils;
import app.update.UpdateManager;
import app.update.UpdateStatus;

import com.tallavia.common.download.LargeFileDownloader;
import com.tallavia.common.download.LargeFileDownloader.DownloadResult;
import com.tallavia.prodigiupdater.R;
import com.tallavia.updateservice.service.UpdateService;
import com.tallavia.updateservice.voicecast.Voice;

import java.io.File;
import java.util.Locale;

public class VoiceInstallTask extends UpdateTask {
	
	/**
	 * Cast from the Parcelable passed in; any other type throws ClassCastException in the
	 * constructor.
	 */
	public final Voice voice;
	public int voiceIndex;
	public boolean reinitSucceeded;
	/**
	 * The "voiceDownload" folder under the app's files directory; it is cleared when the task is
	 * built, so it holds only this task's download.
	 */
	public final File voiceDirectory;
	public boolean extractSucceeded;
	
	public VoiceInstallTask(UpdateService service, Parcelable update, int voiceIndex) {
		super(service);
		this.voice = (Voice)update;
		this.voiceIndex = voiceIndex;
		voiceDirectory = new File(service.getFilesDir(), "voiceDownload");
		ZipFileUtils.clearDirectory(voiceDirectory);
	}
	
	//@formatter:off
	@Override
	public void execute() {
		UpdateManager.getInstance().startUpdate(service, UpdateStatus.DOWNLOADING_VOICE, UpdateManager.VOICE_SELECTION);
		// The Locale uses lang, country and voiceName as language, country and variant; only its
		// display language and country fill the message.
		service.showStatus(R.string.status_downloading_voice,
				voice.voiceName, new Locale(voice.lang, voice.country, voice.voiceName).getDisplayLanguage(),
				new Locale(voice.lang, voice.country, voice.voiceName).getDisplayCountry());
		
		// Takes the text after the last '/': ".../voices/en_us.zip" gives "en_us.zip", while a URL
		// ending in '/' gives an empty name and ends the task below.
		String fileName = voice.downloadURL.substring(voice.downloadURL.lastIndexOf('/')+1);
		if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..") || fileName.indexOf(File.separatorChar) >= 0) {
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return;
		}
		File file = new File(voiceDirectory, fileName);

		DownloadResult downloadResult = new LargeFileDownloader(service, service).download(voice.downloadURL, file);
		// SUCCESS and any result after ERROR_HTTP fall through and continue.
		switch (downloadResult) {
			case UNKNOWN_FAILURE:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				return;
			case ERROR_MISSING_SPACE:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_MEMORY_FULL, null);
				return;
			case ERROR_CANT_CONNECT:
			case ERROR_HTTP:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_LOST_SERVER, null);
				return;
			default:
				break;
		}
		
		UpdateStatus.getHolder().updateStatus(service, UpdateStatus.EXTRACTING_VOICE, null);
		
		String pkgName = service.getString(R.string.acapela_package_name);
		String authority = service.getString(R.string.acapela_provider_authority);
		// FileProvider.getUriForFile throws IllegalArgumentException if the file is not under a
		// path that the provider for this authority shares.
		Uri fileURI = FileProvider.getUriForFile(service, authority, file);
		
		// Read permission is granted to the receiving package for this URI only, so it can open
		// the archive without access to the folder.
		service.grantUriPermission(pkgName, fileURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		Intent intent = new Intent("com.tallavia.acapela.EXTRACT_VOICE");
		// Explicit component, so only that package's service receives the archive; voiceIndex is
		// passed through to it unchanged.
		intent.setComponent(new ComponentName(pkgName, "com.lorrirex.android.ttsoem.VoiceExtractionService"));
		intent.setDataAndType(fileURI, "application/zip");
		intent.putExtra("voiceIndex", voiceIndex);
		
		// The receiver is registered before the service is started so a fast completion broadcast
		// is not missed, and this monitor is held until wait() releases it, so the receiver's
		// notify cannot come before the wait.
		synchronized(this) {
			service.registerReceiver(new UriResultReceiver(this, fileURI), new IntentFilter("com.tallavia.acapela.EXTRACT_VOICE_DONE"));
			
			service.startService(intent);
			
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (extractSucceeded) {

			synchronized(this) {
				// With a broadcast permission set, only senders holding that permission reach the
				// receiver; a null scheduler runs it on the main thread.
				service.registerReceiver(
					new InstallResultReceiver(this),
					new IntentFilter("com.tallavia.acapela.ACTION_RE_INIT_DONE"), "com.acapela.android.ttsoem.tallavia.EXTRACT_VOICE", null);

				Intent reinitIntent = new Intent("com.tallavia.acapela.ACTION_RE_INIT");
				reinitIntent.putExtra("voiceIndex", voiceIndex);
				service.sendBroadcast(reinitIntent);
				
				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Both outcomes of re-init set the status through the holder rather than finishUpdate,
			// unlike the earlier failures.
			if (!reinitSucceeded) {
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			} else {
				// Only below API 27 (O_MR1): starts the launch activity, then pauses up to 2000 ms
				// on this monitor before reporting success.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
					Intent launchIntent = new Intent();
					launchIntent.setComponent(new ComponentName("com.tallavia.keysoft", "com.google.android.marvin.talkback.TtsDiscoveryProxyActivity"));
					launchIntent.putExtra("engineName", service.getString(R.string.acapela_package_name));
					// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
					// context.
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					service.startActivity(launchIntent);

					synchronized (this) {
						try {
							wait(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.INSTALL_SUCCESS, null);
			}
		} else {
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
		}
	}
//@formatter:on
}
