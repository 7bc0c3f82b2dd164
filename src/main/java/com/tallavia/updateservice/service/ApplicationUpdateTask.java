/*
 * Downloads a list of APK updates into one folder and then installs them one at a time, reporting
 * each step through UpdateStatus and ending with one finishUpdate call made by finishTask. execute
 * sets the order: possibly enable unknown sources, hold a partial wake lock, download every
 * non-local package, then install. With INSTALL_PACKAGES granted, installs go through
 * PackageInstaller (or a reflected installPackage call on KitKat), and a package-added receiver
 * wakes the worker through a shared lock and the installResult field. Without it, the system
 * installer screen is opened and success is judged by comparing the installed version with the
 * expected one.
 */
package com.tallavia.updateservice.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.update.DeviceCheck;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;
import app.update.Version;
import app.update.task.PartProgressListener;
import app.update.task.UpdateTask;

import com.tallavia.common.download.LargeFileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public class ApplicationUpdateTask extends UpdateTask {
	
	/**
	 * Action of the broadcast whose PendingIntent is handed to the PackageInstaller session
	 * commit.
	 */
	private final static String ACTION_INSTALL_COMPLETE = "installComplete";
	
	private final LargeFileDownloader downloader;
	
	/**
	 * Non-null only in single-progress mode, where one listener tracks bytes over all packages;
	 * otherwise the service gets per-file progress directly.
	 */
	private PartProgressListener downloadListener = null;

	/**
	 * Queue of pending updates; the install loops take index 0, remove each entry once installed,
	 * and clear the whole list on abort.
	 */
	private final ArrayList<UpdateInfo> updatesList;
	
	private BroadcastReceiver completionReceiver = null;

	private Object observer = null; // a hidden IPackageInstallObserver

	/**
	 * Package names (the description field) of each installed update, sent with INSTALL_SUCCESS by
	 * finishTask.
	 */
	private ArrayList<String> mSuccessfullyUpdatedAppsList;

	private final File downloadDir;
	/**
	 * Written by the completion receiver on the main thread and read by the waiting worker thread,
	 * hence volatile; 0 means no answer yet and 1 means the expected package was added.
	 */
	private volatile int installResult = 0;
	
	
	/**
	 * 3 * 60 * 1000 = 180000 ms: three minutes without a matching install broadcast counts as a
	 * failure.
	 */
	private static final int INSTALL_TIMEOUT_THAT_MEANS_ERROR = 3 * 60 * 1000;
	/**
	 * Static, so every instance of this class shares it as the monitor for wait and notify between
	 * the receiver and the install loop.
	 */
	private static final Object INSTALLING_WAIT_TOKEN = new Object();

	/**
	 * singleDownloadStatusProgress picks one combined progress listener for all files; otherwise
	 * the service itself listens to the downloader and gets an index per package.
	 */
	public ApplicationUpdateTask(UpdateService service, ArrayList<UpdateInfo> updates, String downloadPath, boolean singleDownloadStatusProgress) {
		super(service);
		
		if (singleDownloadStatusProgress) {
			this.downloadListener = new PartProgressListener(service);
			downloader = new LargeFileDownloader(service, this.downloadListener);
		} else {
			downloader = new LargeFileDownloader(service, service); // Use UpdateService as the listener, when downloading multiple packages
		}
		downloadDir = new File(downloadPath);
		this.updatesList = updates;
		this.mSuccessfullyUpdatedAppsList = new ArrayList<String>();
	}

	/**
	 * Needs WRITE_SECURE_SETTINGS; without it nothing happens. INSTALL_NON_MARKET_APPS is written
	 * as 1 only when it reads as another value, and a missing setting is only printed.
	 */
	private void allowUnknownSources() {
		if (service.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", service.getPackageName())
				== PackageManager.PERMISSION_GRANTED) {
			try {
				boolean unknownSourcesAllowed = Settings.Secure.getInt(service.getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS) == 1;
				
				if (!unknownSourcesAllowed) {
					Log.i(TAG, "Allowing unknown sources");
					Settings.Secure.putInt(service.getContentResolver(),
							Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * On success update.path is set to the download folder with a trailing separator. Each failure
	 * result maps to one status (generic, lost server or memory full) and returns false; SUCCESS
	 * and any result not listed return true.
	 */
	private boolean downloadApplication(UpdateInfo update) {
		
		File localFile = new File(downloadDir, update.filename);
		
		switch (downloader.download(update.getFullPath(), localFile)) {
		case SUCCESS:
			update.path = downloadDir.getAbsolutePath() + File.separator;
			break;
		case UNKNOWN_FAILURE:
		case ERROR_FORMAT:
		case ERROR_PRIVILEGES:
			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return false;
		case ERROR_CANT_CONNECT:
		case ERROR_HTTP:
		case ERROR_TIMEOUT_EXPIRED:
			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_LOST_SERVER, null);
			return false;
		case ERROR_MISSING_SPACE:
			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_MEMORY_FULL, null);
			return false;
		}

		return true;
	}

	/**
	 * Returns false when a download fails or the panic file is found, true otherwise; local
	 * packages get neither a panic check nor a download.
	 */
	private boolean downloadPackages()
	{
		Log.i(TAG, "Downloading updates");
		int downloadedApps = 0;
		boolean reallyDownloading = false;
		// Combined progress starts from the sum of all non-null update sizes, e.g. files of 10, 20
		// and 30 bytes give totalSize 60.
		if (downloadListener != null) {
			downloadListener.totalSize = 0L;
			downloadListener.currentPackage = null;
			downloadListener.completedSize = 0L;
			for (UpdateInfo update : updatesList) {
				if (update != null) {
					downloadListener.totalSize += update.fileSize;
				}
			}
			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.DOWNLOADING_UPDATE, null);
		}
		for (UpdateInfo update : updatesList) {
			if (downloadListener != null) {
				// the previous file counts as downloaded once the next one starts
				if (downloadListener.currentPackage != null) {
					// With the sizes above, completedSize becomes 10 when the second file starts
					// and 30 when the third starts.
					downloadListener.completedSize += downloadListener.currentPackage.fileSize;
				}
				downloadListener.currentPackage = update;
			}
			if (!update.isLocal) {
				if (abortOnPanicFile()) {
					return false;
				}
				reallyDownloading = true;
				if (downloadListener == null) {
					Bundle bundle = new Bundle();
					// The index counts only packages actually downloaded, so local entries do not
					// shift it.
					bundle.putInt("dowloadedAppIndex", downloadedApps);
					downloadedApps++;
					UpdateStatus.getHolder().updateStatus(service, UpdateStatus.DOWNLOADING_UPDATE, bundle);
				}
				
				if (!downloadApplication(update)) {
					return false;
				}
			}
		}
		
		// One more panic check after the last download, only if something was fetched, so
		// installation does not start once the panic file is present.
		if (reallyDownloading)
		{
			if (abortOnPanicFile()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Ends the whole update with a generic failure when the panic file is present; callers then
	 * just return false.
	 */
	private boolean abortOnPanicFile() {
		if (UpdateCheckService.isPanicFilePresent()) {
			Log.w(TAG, "Panic file found, aborting update");
			UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
			return true;
		}
		return false;
	}
	
	/**
	 * Reports the final result once: the three error or cancel statuses pass through as they are,
	 * and any other current status counts as success and carries the list of installed package
	 * names.
	 */
	private void finishTask() {
		switch (UpdateStatus.getCurrent())
		{
			case ERROR_INSTALL_PACKAGE_FAILURE:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_INSTALL_PACKAGE_FAILURE, UpdateStatus.getHolder().extras);
				break;
			case INSTALL_CANCELLED:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.INSTALL_CANCELLED, null);
				break;
			case ERROR_GENERIC_FAILURE:
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.ERROR_GENERIC_FAILURE, null);
				break;
			default:
				Bundle b = new Bundle();
				b.putStringArrayList("updatedSuccessfullyAppsList", mSuccessfullyUpdatedAppsList);		
				UpdateManager.getInstance().finishUpdate(service, UpdateStatus.INSTALL_SUCCESS, b);		
				break;
		}
	}

	
    /**
     * Streams the APK into a full-install session in 64 KiB chunks, fsyncs and commits. The random
     * request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not reuse one
     * made for an earlier package. commit returns at once; the caller waits for the result
     * separately.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void installPackage(Context context, InputStream in, String packageName) throws IOException {
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        OutputStream out = session.openWrite(packageName, 0, -1);
        byte[] buffer = new byte[65536];
        int c;
        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
        }
        session.fsync(out);
        in.close();
        out.close();
        
		Random rand = new Random();
		Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, rand.nextInt(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        session.commit(pendingIntent.getIntentSender());
    }

    /**
     * Calls the hidden PackageManager.installPackage(Uri, IPackageInstallObserver, int, String)
     * through reflection; any failure, including a missing method, is only printed, and the caller
     * then waits out the timeout.
     */
    private void installPackageOnKitKat(String packageLocation) {
    	try {
    		PackageManager pm = service.getPackageManager();
    		Method method = pm.getClass().getMethod("installPackage", Uri.class,
    				Class.forName("android.content.pm.IPackageInstallObserver"), int.class, String.class);
    		method.invoke(pm, Uri.fromFile(new File(packageLocation)), observer, 2, "keyUpdater");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * The permission decides the path: silent install watched by a broadcast receiver, or the
     * user-facing installer followed by version checks.
     */
    private void installPackages() {
    	if (service.checkCallingOrSelfPermission(Manifest.permission.INSTALL_PACKAGES) == PackageManager.PERMISSION_GRANTED) {
    		registerPackageInstallationListener();
    		installSilently();
    	} else {
    		installWithConfirmation();
    	}
    }
    
    /**
     * Installs the head of the list and waits for a matching package-added broadcast; on success
     * the file is deleted, the package recorded and the entry removed. On failure or timeout every
     * remaining file is deleted and the loop stops, then the receiver is unregistered and
     * finishTask reports the outcome.
     */
    private void installSilently() {
    	while (!updatesList.isEmpty()) {
			UpdateInfo updateInfo = updatesList.get(0);
			Log.i(TAG, "Installing " + updateInfo.description + "...");
			Bundle bundleToSend = new Bundle();
			bundleToSend.putString("nextAppPackage", updateInfo.description);
			bundleToSend.putString("nextAppName", updateInfo.signature);
			bundleToSend.putBoolean("installSilent", true);
			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.INSTALLING, bundleToSend);
        	// Reset before the install starts, so an answer that comes at once is kept.
        	installResult = 0;
        	try {
        		FileInputStream apkContentsStream = new FileInputStream(updateInfo.getFile());
            	// On KitKat the opened stream is not used; the APK location built from path and
            	// filename goes to the reflected call instead.
            	if (!DeviceCheck.isKitKat) {
            		installPackage(service, apkContentsStream, updateInfo.description);
            	} else {
            		installPackageOnKitKat(new File(updateInfo.path, updateInfo.filename).getAbsolutePath());
            	}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed open or write is reported, but the wait below still runs, so unless a
				// matching broadcast arrives the package ends through the timeout.
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_GENERIC_FAILURE, bundleToSend);
			}

			long lastPackageMaxIdleTime = System.currentTimeMillis();
			boolean timeoutExpired = false;
			
        	//Wait for install to finish
        	synchronized (INSTALLING_WAIT_TOKEN) {
    			try {
        			// A wake-up with no match, such as another package being added, restarts the
        			// three-minute window: a broadcast at minute 1 moves the timeout to minute 4.
        			// An interrupt leaves the loop with installResult still 0, which counts as
        			// failure.
        			while (installResult == 0 && !timeoutExpired) {
						INSTALLING_WAIT_TOKEN.wait(INSTALL_TIMEOUT_THAT_MEANS_ERROR);
						timeoutExpired = System.currentTimeMillis() - lastPackageMaxIdleTime >= INSTALL_TIMEOUT_THAT_MEANS_ERROR;
						if (installResult == 0 && !timeoutExpired) {
							lastPackageMaxIdleTime = System.currentTimeMillis();
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
        	}
        	
			// errorCodeOnInstallPackage is 0 when no matching broadcast arrived in time.
			if (installResult != 1 || timeoutExpired) {
				bundleToSend.putInt("errorCodeOnInstallPackage", installResult);
    			UpdateStatus.getHolder().updateStatus(service, UpdateStatus.ERROR_INSTALL_PACKAGE_FAILURE, bundleToSend);
				for (UpdateInfo update : updatesList) {
					update.getFile().delete();
				}
				updatesList.clear();
				break;
			}
			
			updateInfo.getFile().delete();
			// get(0) is still updateInfo here because removal comes afterwards.
			mSuccessfullyUpdatedAppsList.add(updatesList.get(0).description);
			updatesList.remove(0);
    	}
    	
    	if (completionReceiver != null) {
        	service.unregisterReceiver(completionReceiver);
    	}

    	finishTask();
    }

	/**
	 * Opens the system installer for each package, then checks the installed version; a package
	 * not at the target version is retried, and after five failed checks for one package the rest
	 * are dropped with INSTALL_CANCELLED.
	 */
	private void installWithConfirmation() {
    	waitForEvent();
    	PackageManager pm = service.getPackageManager();
    	
    	int currentAttempt = 1;
    	while (!updatesList.isEmpty()) {
    		UpdateInfo update = updatesList.get(0);
			Log.i(TAG, "Installing " + update.description + "...");
			Bundle data = new Bundle();
			data.putString("nextAppPackage", update.description);
			data.putString("nextAppName", update.signature);
			data.putBoolean("installSilent", false);

    		UpdateStatus.getHolder().updateStatus(service,
    				UpdateStatus.INSTALLING, data);
    		
    		// Nothing else can notify this local object, so this is a fixed 4.5-second pause
    		// before the installer opens, shortened only by an interrupt.
    		Object o = new Object();
    		
    		synchronized (o) {
    			try {
    				o.wait(4500L);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    		}
			
			launchInstall(update);
			
			waitForEvent();
			
			Version installedVersionCode = null;
			Version installedVersionName = null;
				
			try {
				// A package that is not installed leaves both versions null, which never equal the
				// target, so it counts as a failed attempt.
				PackageInfo p = pm.getPackageInfo(update.description, 0);
				installedVersionCode = new Version(new int[] { p.versionCode });
				installedVersionName = new Version(p.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// update.name holds the expected version and is compared with both the installed
			// versionCode and versionName, so either form matches.
			Version targetVersion = new Version(update.name);
			if (targetVersion.equals(installedVersionCode) || targetVersion.equals(installedVersionName)) {
				mSuccessfullyUpdatedAppsList.add(updatesList.get(0).description);
				updatesList.remove(0);
				update.getFile().delete();
				currentAttempt = 1;
			} else {
				// currentAttempt resets to 1 after each success, so the limit is per package:
				// failed checks 1 to 4 retry and the fifth aborts. continue then leaves the loop
				// because the list is empty.
				if (currentAttempt == 5) {
					Log.w(TAG, "Max attempts limit reached, aborting!");
					UpdateStatus.getHolder().updateStatus(service,
							UpdateStatus.INSTALL_CANCELLED, null);
					updatesList.clear();
					continue;
				}
				Log.w(TAG, "Install failed or cancelled, retrying.");
				currentAttempt++;
			}
    	}
    	
    	finishTask();
	}
	

    
    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
     */
    private void launchInstall(UpdateInfo update) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(update.getFile()), "application/vnd.android.package-archive");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		service.startActivity(intent);
    }

    /**
     * Package-added broadcasts carry a package: URI ending in the package name; only one matching
     * the head of updatesList sets installResult, but every broadcast wakes the waiter so it can
     * recheck the timeout.
     */
    private void registerPackageInstallationListener() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addDataScheme("package");
        completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
            	Uri data = intent.getData();
            	String nextApp = updatesList.get(0).description;
				if (data.toString().endsWith(nextApp)) {
					installResult = 1;
				}
				synchronized (INSTALLING_WAIT_TOKEN) {
					INSTALLING_WAIT_TOKEN.notify();
				}
            }
        };
        service.registerReceiver(completionReceiver, intentFilter);
    }


	/**
	 * Called from UpdateService.runUpdate on the handler thread of CancelableIntentService, so the
	 * blocking waits here do not stall the main thread, where the receiver runs.
	 */
	@Override
	public void execute() {
		allowUnknownSources();
		if (!downloadDir.exists()) {
			downloadDir.mkdirs();
			ZipFileUtils.clearDirectory(downloadDir);
		}
		
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
		    TAG);
		wl.acquire(); // prevent deep sleep during this process, will be released when the update process ends
		
		// Any exception is caught so the wake lock below is still released; installation starts
		// only after every download succeeded, with UPDATE_READY reported first.
		try {
			if (downloadPackages()) {
				UpdateStatus.getHolder().updateStatus(service, UpdateStatus.UPDATE_READY, null);
				installPackages();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		wl.release();
	}
}
