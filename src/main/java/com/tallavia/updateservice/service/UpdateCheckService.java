/*
 * Android service that looks for system and application updates in a fixed order and publishes
 * what it finds through UpdateStatus and UpdateManager. onStartCommand copies the start intent's
 * extras into instance fields and the static panicFileUrl, then starts one background thread. That
 * thread tries four sources in turn: bundled zip packages, loose APKs in the configured folders,
 * system OTA zips on the storage roots, and finally an appcast XML read from internal storage or
 * downloaded from the server. The thread stops the service at the first source that yields
 * something. The appcast path runs through processAppcast, which parses and verifies the file and
 * may switch branch through applyBranch. Only after that does it call findSystemUpdate and
 * findRemoteApplicationUpdates, which in turn use collectChannelUpdates. The helpers rely on the
 * fields set in onStartCommand and on the shared preference keys remoteAppcastUrl,
 * appcastBranchName and alwaysCheck.
 */
package com.tallavia.updateservice.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import app.net.HttpDownloader;
import app.common.util.SystemPropertyUtils;
import app.common.util.ZipFileUtils;
import app.update.AppcastVerifier;
import app.update.SignatureHolder;
import app.update.UpdateInfo;
import app.update.UpdateManager;
import app.update.UpdateStatus;
import app.update.Version;
import app.update.task.AppcastFilenameFilter;
import app.update.task.ApkFileFilter;
import app.update.task.PropertyReader;
import app.update.task.ZipArchiveFilter;
import app.update.task.ZipFileFilter;
import app.update.sources.ICatchUpdateSource;
import app.update.sources.UpdateSource;
import app.update.sources.VoiceUpdateSource;

import com.tallavia.updateservice.AbstractAutomaticUpdateCheck;
import com.tallavia.updateservice.appcast.AppLocale;
import com.tallavia.updateservice.appcast.Appcast;
import com.tallavia.updateservice.appcast.Branch;
import com.tallavia.updateservice.appcast.Build;
import com.tallavia.updateservice.appcast.Channel;

import org.apache.commons.io.input.BOMInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.simpleframework.xml.core.Persister;

public class UpdateCheckService extends Service {
    /**
     * Fully qualified class name, used as the log tag by every Log call in this class.
     */
    public static final String className = UpdateCheckService.class.getName();
    /**
     * Resolved once, when the class loads; later changes to the external storage location are not
     * seen by these static fields.
     */
    public static final File externalStorageDir = Environment.getExternalStorageDirectory();
    public static final File sdCard1Dir = new File("/storage/sdcard1");
    public static final File usbDir = new File("/storage/usbdisk");
    /**
     * The internal card is the external storage directory itself, so appcast scans and OTA scans
     * of "internal SD" both look at that root.
     */
    public static final File internalSdDir = externalStorageDir;
    /**
     * Maps each storage root to the status reported when a local system OTA package is found
     * there. It is built once in the static block and wrapped as unmodifiable, so its three
     * entries are fixed.
     */
    public static final Map<File, UpdateStatus> storageSourceMap;
    /**
     * Static, so it is shared by every instance; onStartCommand sets it before the worker thread
     * calls isPanicFilePresent.
     */
    public static String panicFileUrl;

    static {
        // A HashMap gives no defined iteration order, so the OTA scan visits the three roots in no
        // particular order.
        Map<File, UpdateStatus> sourceMap = new HashMap<File, UpdateStatus>();
        sourceMap.put(usbDir, UpdateStatus.FOUND_USB);
        sourceMap.put(sdCard1Dir, UpdateStatus.FOUND_EXTERNAL_SD);
        sourceMap.put(internalSdDir, UpdateStatus.FOUND_INTERNAL_SD);
        storageSourceMap = Collections.unmodifiableMap(sourceMap);
    }

    /**
     * This field and the ones below are filled per start by onStartCommand; the helper methods
     * read them, so they hold meaningful values only after a start intent has passed validation.
     */
    public boolean checkSystemUpdates;
    public boolean checkApplicationUpdates;
    public boolean allowAppDowngrade;
    public boolean isDeviceDataEncrypted;
    public String defaultUpdateUrl;
    public String keyAlias;
    /**
     * Compared as a plain string against the comma-separated card groups in an OTA's build.prop;
     * it is "unknown" when the extra is absent.
     */
    public String cardCompatibilityGroup;
    /**
     * Defaults to -1 when the extra is absent; it is turned into a string before being matched
     * against an OTA's device group list.
     */
    public int deviceCompatibilityGroup;
    /**
     * Set from getUpdatesDir, so it always ends with "/updates/"; it holds the working copy of
     * appcast.xml.
     */
    public String updatesDir;
    /**
     * Shared copy of appcast.xml: the primary user writes its verified appcast here, and other
     * users read from it.
     */
    public File obbDir = new File(externalStorageDir, "Android/obb");
    public boolean skipSystemCompatChecks;
    /**
     * Bundled zips are extracted here, and the paths of local channel builds are prefixed with it.
     * When it is null, the bundled-zip scan is skipped.
     */
    public String applicationUnzipFolder;
    /**
     * Folders scanned for bundled zips and loose APKs. When it is null, both local application
     * scans are skipped and checking moves on to system OTAs.
     */
    public String[] applicationUpdateFolders;
    /**
     * Picks which AppLocale of each appcast channel is used. It falls back to the system locale
     * when no locale extra was passed.
     */
    public Locale locale;
    /**
     * Extra sources added by onStartCommand; both the remote appcast check and the local folder
     * scan consult every source in this list.
     */
    public LinkedList<UpdateSource> updateSources = new LinkedList<UpdateSource>();

    /**
     * Returns the path of the updates directory inside the application's data directory.
     */
    public static String getUpdatesDir(final Context context) {
        // Appends a fixed suffix to the app's data directory, so a dataDir of D yields
        // "D/updates/" with a trailing slash.
        StringBuilder builder = new StringBuilder();
        String dataDir = context.getApplicationInfo().dataDir;
        return builder.append(dataDir).append("/updates/").toString();
    }

    /**
     * Returns {@code true} if this is being run from the primary user.
     */
    public static boolean isPrimaryUser(final Context context) {
        // Looks up getUserHandle on UserManager by reflection and calls it on the user service.
        // The result is true only when the handle equals 0. Any exception along the way, such as a
        // missing method, a null service or a non-Integer result, is swallowed and gives false.
        try {
            Method method = UserManager.class.getMethod("getUserHandle");
            Object handle = method.invoke(context.getSystemService(Context.USER_SERVICE));
            if (((Integer) handle).intValue() == 0) {
                return true;
            }
        } catch (Exception e) {
            // nothing to do
        }
        return false;
    }

    public static boolean isPanicFilePresent() {
        // Depends on panicFileUrl having been set by onStartCommand; reachability is decided
        // entirely by HttpDownloader.
        return HttpDownloader.isUrlReachable(panicFileUrl);
    }

    /**
     * Extracts every entry of zipfile under directory, creating folders as needed. Entry names are
     * resolved against the canonical target path, so an entry such as "../a" aimed at "/x/out"
     * resolves to "/x/a" and aborts the whole extraction with an IOException. Files extracted
     * before that entry are left in place.
     */
    public static void unzip(final File zipfile, final File directory) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipfile)));
        try {
            ZipEntry ze = null;
            // The canonical form of the target is computed once; comparing it to each entry's
            // canonical form also resolves any ".." segments and symbolic links.
            String directoryPath = directory.getCanonicalPath();
            while ((ze = zin.getNextEntry()) != null) {
                File file = new File(directory, ze.getName());
                // Reject entries that would be written outside the target directory
                String filePath = file.getCanonicalPath();
                // The separator is appended so that a sibling like "/x/outer" does not pass as
                // being inside "/x/out". An entry resolving to the directory itself is allowed.
                if (!filePath.equals(directoryPath) && !filePath.startsWith(directoryPath + File.separator)) {
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }
                // A directory entry needs itself to exist, while a file entry needs its parent to
                // exist. Creation failure ends the extraction with FileNotFoundException.
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                }
                if (ze.isDirectory()) {
                    continue;
                }
                FileOutputStream fout = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192]; // 8 KiB
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not the end
                    // of the archive, so this copies exactly one entry.
                    while ((len = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, len);
                    }
                } finally {
                    fout.close();
                }
                // Extracted APKs are made readable by all users but writable only by the owner;
                // other file types keep their default permissions.
                if (file.getName().endsWith(".apk")) {
                    file.setReadable(true, false);
                    file.setWritable(true, true);
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the buffered and file streams it wraps.
            zin.close();
        }
    }

    /**
     * Downloads appcast.xml into updatesDir and returns true on success. On failure it reports the
     * reason through UpdateManager and returns false: ERROR_MEMORY_FULL or ERROR_NO_SERVER.
     */
    public final boolean downloadAppcast() {
        final File updateDir = externalStorageDir;
        final long free = updateDir.getUsableSpace();
        // The check requires at least 1 MiB (1,048,576 bytes) usable on external storage before
        // anything is downloaded.
        if (free < 1024 * 1024) {
            UpdateManager.getInstance().setStatus(this, UpdateStatus.ERROR_MEMORY_FULL, null);
            return false;
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored branch URL wins over the intent default. The base is joined to
            // "appcast.xml" with no separator, so it must end with "/": "base/" gives
            // "base/appcast.xml". applyBranch ensures that for stored URLs.
            final String url = prefs.getString("remoteAppcastUrl", defaultUpdateUrl);
            String appcastUrl = url + "appcast.xml";
            File appcastFile = new File(updatesDir, "appcast.xml");
            boolean success = false;
            try {
                // If updatesDir does not exist, opening the output file throws; success stays
                // false, and the case is reported as ERROR_NO_SERVER.
                success = HttpDownloader.download(appcastUrl, new FileOutputStream(appcastFile));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (!success) {
                Log.e(className, "No appcast file found at " + appcastUrl);
                UpdateManager.getInstance().setStatus(this, UpdateStatus.ERROR_NO_SERVER, null);
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Adds one UpdateInfo per application channel that has a compatible build for this device. The
     * title of each such channel is treated as a package name. Installed packages need a newer
     * build, or, if downgrades are allowed and none is newer, an older one. Packages that are not
     * installed take any compatible build. When local is true, build paths are resolved under
     * applicationUnzipFolder.
     */
    public final void collectChannelUpdates(final Collection<UpdateInfo> output, final Appcast appcast, boolean local) {
        PackageManager pm = getPackageManager();
        for (Channel channel : appcast.channelList) {
            boolean known = false;
            String titleStr = channel.title;
            if (titleStr.equals("System")) {
                known = true;
            } else if (titleStr.equals("iCatch")) {
                known = true;
            } else if (titleStr.equals("Voices")) {
                known = true;
            }
            // System, iCatch and Voices channels are handled separately
            if (known) {
                continue;
            }
            String packageName = channel.title;
            AppLocale appLocale = channel.getAppLocale(locale);
            // A channel with no entry for the current locale contributes nothing.
            if (appLocale == null) {
                continue;
            }
            Build update = null;
            try {
                // Compare application version and appcast
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                // The versionCode becomes a one-component Version, so a code of 42 compares as
                // version 42 against the appcast builds.
                Version appVersion = new Version(new int[]{pi.versionCode});
                try {
                    update = appLocale.getUpdateBuild(deviceCompatibilityGroup, cardCompatibilityGroup, appVersion);
                    if (allowAppDowngrade && update == null) {
                        update = appLocale.getDowngradeBuild(deviceCompatibilityGroup, cardCompatibilityGroup, appVersion);
                    }
                } catch (IllegalArgumentException e) {
                    // Try with versionName instead
                    Version appVersionName = new Version(pi.versionName);
                    update = appLocale.getUpdateBuild(deviceCompatibilityGroup, cardCompatibilityGroup, appVersionName);
                    if (allowAppDowngrade && update == null) {
                        update = appLocale.getDowngradeBuild(deviceCompatibilityGroup, cardCompatibilityGroup, appVersionName);
                    }
                }
                if (update == null) {
                    continue;
                } else {
                    Log.i(className, "Application " + packageName + " has update " + update.buildNumber + " available");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(className, "Application " + packageName + " is a new package");
                // The overload without a version is used for packages not installed on the device.
                update = appLocale.getUpdateBuild(deviceCompatibilityGroup, cardCompatibilityGroup);
                if (update == null) {
                    Log.i(className,
                            "Unfortunately, this new application is not compatible with device " + deviceCompatibilityGroup);
                    continue;
                }
            } catch (NumberFormatException e) {
                Log.e(className, "Malformed version code for channel " + packageName);
                continue;
            }
            UpdateInfo info = new UpdateInfo();
            // The build number becomes the name. Both md5 and description carry the channel title,
            // which is the package name, and signature carries the channel description.
            info.name = update.buildNumber;
            info.md5 = channel.title;
            info.locale = appLocale.getLocale();
            info.isLocal = local;
            info.releaseNotes = update.relnotes;
            info.signature = channel.description;
            info.description = channel.title;
            info.fileSize = update.size;
            if (local) {
                // Local builds are resolved inside the extraction folder after URL-decoding, so
                // "apps/My%20App.apk" becomes "<unzip folder>/apps/My App.apk".
                update.path = applicationUnzipFolder + File.separator + Uri.decode(update.path);
            }
            // The path is split after its last slash: "apps/x.apk" gives path "apps/" and filename
            // "x.apk". A path with no slash gives index 0, an empty path and the whole string as
            // filename.
            int lastSlashPos = update.path.lastIndexOf('/') + 1;
            info.path = update.path.substring(0, lastSlashPos);
            info.filename = update.path.substring(lastSlashPos);

            output.add(info);
            // Nothing more is collected after this app's own update
            if (info.description.equals(getPackageName())) {
                break;
            }
        }
    }

    /**
     * Posts a single system update with status FOUND_REMOTE_SYSTEM when the System channel has a
     * build newer than the device's incremental version. It returns true only in that case. A
     * missing System channel makes systemChannel null and throws; processAppcast catches and logs
     * that.
     */
    public final boolean findSystemUpdate(final Appcast appcast, final String serverUrl) {
        Channel systemChannel = appcast.getChannel("System");
        final AppLocale appLocale = systemChannel.getAppLocale(locale);
        if (appLocale == null) {
            return false;
        }

        // The device version is the incremental build version as read by PropertyReader. Only
        // builds comparing above it for both compatibility groups are returned.
        Version deviceVersion = new Version(PropertyReader.getIncrementalVersion());
        Build systemUpdate = appLocale.getUpdateBuild(deviceCompatibilityGroup, cardCompatibilityGroup, deviceVersion);
        if (systemUpdate != null) {
            UpdateInfo info = new UpdateInfo();
            info.name = systemUpdate.buildNumber;
            info.locale = appLocale.getLocale();
            info.downloadUrl = serverUrl;
            // The literal "System" in md5 is the same marker the local OTA scan uses for system
            // packages.
            info.md5 = "System";
            info.isLocal = false;
            info.releaseNotes = systemUpdate.relnotes;
            info.signature = systemChannel.description;
            info.fileSize = systemUpdate.size;
            int lastSlashPos = systemUpdate.path.lastIndexOf('/') + 1;
            info.path = systemUpdate.path.substring(0, lastSlashPos);
            info.filename = systemUpdate.path.substring(lastSlashPos);
            // Post the update to listeners
            UpdateStatus.getHolder().setAvailableUpdate(this, info, UpdateStatus.FOUND_REMOTE_SYSTEM);
            return true;
        }
        return false;
    }

    /**
     * Fills one list from every update source and, when application checks are on, from the
     * appcast's application channels. Every entry is stamped with serverUrl. Returns true and
     * publishes the list only when it is non-empty.
     */
    public final boolean findRemoteApplicationUpdates(final Appcast appcast, final String serverUrl) {
        LinkedList<UpdateInfo> availableUpdateList = new LinkedList<UpdateInfo>();
        for (UpdateSource source : updateSources) {
            source.findUpdates(availableUpdateList, appcast, deviceCompatibilityGroup, cardCompatibilityGroup);
        }
        if (checkApplicationUpdates) {
            collectChannelUpdates(availableUpdateList, appcast, false);
        }
        if (!availableUpdateList.isEmpty()) {
            for (UpdateInfo updateInfo : availableUpdateList) {
                updateInfo.downloadUrl = serverUrl;
            }
            // The status is FOUND_REMOTE_DOWNGRADE whenever downgrades are allowed, even if every
            // entry in the list is an upgrade.
            UpdateStatus found = allowAppDowngrade ? UpdateStatus.FOUND_REMOTE_DOWNGRADE : UpdateStatus.FOUND_REMOTE_APPS;
            UpdateStatus.getHolder().setAvailableUpdates(this, availableUpdateList, found);
            return true;
        }
        return false;
    }

    /**
     * Exceptions without a message get a full stack trace; otherwise only the message is logged,
     * as a warning.
     */
    public final void logException(final Exception e) {
        if (e.getMessage() == null) {
            e.printStackTrace();
        } else {
            Log.w(UpdateCheckService.className, e.getMessage());
        }
    }

    /**
     * Parses and verifies updatesDir/appcast.xml, applies any branch change, and looks for updates
     * in this order: system first, then applications, then an after-update branch. It returns true
     * once updates have been published. With allowSwitchBranch true it may download and process a
     * new appcast exactly once; the recursive calls pass false, which caps the chain at one
     * switch.
     */
    public final boolean processAppcast(final boolean allowSwitchBranch) {
        Appcast appcast = null;
        try {
            File appcastFile = new File(updatesDir, "appcast.xml");
            // The primary user publishes its appcast to obbDir, and other users overwrite their
            // own copy with that shared one when it exists. Secondary users therefore evaluate the
            // primary user's appcast.
            if (isPrimaryUser(getApplicationContext())) {
                ZipFileUtils.copyFile(appcastFile, new File(obbDir + "/appcast.xml"), null);
            } else {
                File appcastFilePrimaryUser = new File(obbDir + "/appcast.xml");
                if (appcastFilePrimaryUser.exists()) {
                    ZipFileUtils.copyFile(appcastFilePrimaryUser, appcastFile, null);
                }
            }
            FileInputStream fis = new FileInputStream(appcastFile);
            BOMInputStream bis = new BOMInputStream(fis);
            // BOMInputStream strips a leading byte-order mark so the XML parser sees the
            // declaration as the first characters.
            InputStreamReader isr = new InputStreamReader(bis, "UTF-8");
            Persister serializer = new Persister();
            appcast = serializer.read(Appcast.class, isr);
            AppcastVerifier verifier = new AppcastVerifier(keyAlias, this);
            // Nothing from the appcast is acted on until verification with keyAlias passes; a
            // failed check returns false with no status change.
            boolean verified = verifier.verifyAppcast(appcastFile, appcast);
            verifier.close();
            if (!verified) {
                return false;
            }
            String serverUrl = null;
            Branch branch = appcast.branch;
            if (branch != null) {
                // The branch name, not a URL, is what gets stored as appcastBranchName and stamped
                // as downloadUrl on every update found below.
                serverUrl = branch.name;
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("appcastBranchName", serverUrl);
                editor.apply();
            }
            if (branch != null && !TextUtils.isEmpty(branch.url)) {
                // applyBranch returns true only when the stored server URL actually changed. The
                // current appcast then belongs to the old branch, so it is not searched: the call
                // either re-downloads from the new URL or returns false.
                if (applyBranch(branch)) {
                    if (allowSwitchBranch) {
                        if (downloadAppcast()) {
                            return processAppcast(false);
                        }
                    }
                    return false;
                }
            }
            Log.i(className, "Opening appcast from branch \"" + serverUrl + "\"");
            try {
                if (checkSystemUpdates) {
                    if (findSystemUpdate(appcast, serverUrl)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                logException(e);
            }
            if (findRemoteApplicationUpdates(appcast, serverUrl)) {
                return true;
            }
            // The after-update branch is applied only when no update was found in this appcast. It
            // is followed the same way, with at most one re-download.
            Branch afterUpdate = appcast.afterUpdate;
            if (afterUpdate != null && !TextUtils.isEmpty(afterUpdate.url)) {
                if (applyBranch(afterUpdate)) {
                    if (allowSwitchBranch) {
                        if (downloadAppcast()) {
                            return processAppcast(false);
                        }
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            logException(e);
            return false;
        } catch (Exception e) {
            Log.e(className, "Exception while parsing appcast");
            e.printStackTrace();
            return false;
        }
    }

    // Processes an appcast unzipped from a bundled package
    public final boolean processBundledAppcast(final File file) {
        // The appcast is copied to obbDir before verification, so the shared copy is written even
        // when verification then fails.
        try {
            FileInputStream fis = new FileInputStream(file);
            BOMInputStream bis = new BOMInputStream(fis);
            InputStreamReader isr = new InputStreamReader(bis, StandardCharsets.UTF_8);
            Persister serializer = new Persister();
            Appcast appcast = serializer.read(Appcast.class, isr);
            if (!obbDir.exists()) {
                obbDir.mkdir();
            }
            ZipFileUtils.copyFile(file, new File(obbDir, "appcast.xml"), null);
            AppcastVerifier verifier = new AppcastVerifier(keyAlias, this);
            boolean verified = verifier.verifyAppcast(file, appcast);
            verifier.close();
            if (!verified) {
                return false;
            }
            String serverUrl = null;
            Branch branch = appcast.branch;
            if (branch != null) {
                serverUrl = branch.name;
                // A branch whose URL differs from the stored one is recorded through applyBranch,
                // and this method then returns false without downloading anything.
                if (!TextUtils.isEmpty(branch.url)) {
                    if (applyBranch(branch)) {
                        return false;
                    }
                }
            }
            LinkedList<UpdateInfo> availableUpdateList = new LinkedList<UpdateInfo>();
            // Only application channels are collected here, with local=true so build paths point
            // into the extraction folder. No update sources and no System channel are consulted.
            collectChannelUpdates(availableUpdateList, appcast, true);
            if (!availableUpdateList.isEmpty()) {
                for (UpdateInfo updateInfo : availableUpdateList) {
                    // downloadUrl stays null when the appcast has no branch.
                    updateInfo.downloadUrl = serverUrl;
                }
                UpdateStatus.getHolder().setAvailableUpdates(this, availableUpdateList, UpdateStatus.FOUND_REMOTE_APPS);
                return true;
            }
        } catch (RuntimeException e) {
            logException(e);
        } catch (Exception e) {
            Log.e(className, "Exception while parsing appcast");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes branch.url the active server URL. It returns true only if that URL differs from the
     * stored one, or from defaultUpdateUrl when nothing is stored. The trailing-slash fix is
     * written back into the Branch object, so the caller's later reads see "base/" instead of
     * "base".
     */
    public final boolean applyBranch(final Branch branch) {
        if (!branch.url.endsWith("/")) {
            StringBuilder builder = new StringBuilder();
            builder.append(branch.url);
            builder.append("/");
            branch.url = builder.toString();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Comparing after normalization means "base" and "base/" count as the same branch and
        // cause no broadcast.
        if (branch.url.equals(prefs.getString("remoteAppcastUrl", defaultUpdateUrl))) {
            return false;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("remoteAppcastUrl", branch.url);
        // The branch's always flag is stored together with the URL so both change in a single
        // apply.
        editor.putBoolean("alwaysCheck", branch.always);
        editor.apply();
        Intent intent = new Intent("com.tallavia.updateservice.ACTION_BRANCH_CHANGED");
        // The broadcast is restricted to this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound; it is used only through start intents.
        return null;
    }

    /**
     * Validates the start intent, stores its settings in fields, and launches the background
     * check. It always returns START_NOT_STICKY, so a killed service is not recreated. A missing
     * mandatory extra is reported as ERROR_GENERIC_FAILURE and stops the service. The mandatory
     * extras are checked in this order: both check flags, defaultUpdateUrl, panicFileUrl, then
     * keyAliasExtra.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The shared appcast folder is created up front, since processAppcast copies into it for
        // the primary user.
        if (!obbDir.exists()) {
            obbDir.mkdir();
        }
        // A start while a check is already running, or while the status is CHECKING, is ignored
        // without stopping the service.
        if (UpdateStatus.isBusy() || UpdateStatus.getCurrent().equals(UpdateStatus.CHECKING)) {
            return START_NOT_STICKY;
        } else if (!intent.hasExtra("checkForSystemUpdates") || !intent.hasExtra("checkForApplicationUpdates")) {
            Log.e(className, "Mandatory parameter missing. Must specify which type of updates to look for.");
            UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
            stopSelf();
            return START_NOT_STICKY;
        } else {
            checkSystemUpdates = intent.getBooleanExtra("checkForSystemUpdates", false);
            checkApplicationUpdates = intent.getBooleanExtra("checkForApplicationUpdates", false);
            if (!intent.hasExtra("defaultUpdateUrl")) {
                Log.e(className, "Mandatory parameter missing. Must specify the default update url.");
                UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
                stopSelf();
                return START_NOT_STICKY;
            } else {
                defaultUpdateUrl = intent.getStringExtra("defaultUpdateUrl");
                if (!intent.hasExtra("panicFileUrl")) {
                    Log.e(className, "Mandatory parameter missing. Must specify the panic file url.");
                    UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
                    stopSelf();
                    return START_NOT_STICKY;
                } else {
                    panicFileUrl = intent.getStringExtra("panicFileUrl");
                    if (!intent.hasExtra("keyAliasExtra")) {
                        Log.e(className, "Mandatory parameter missing. Must specify the key alias for appcast signature verification.");
                        UpdateStatus.getHolder().updateStatus(this, UpdateStatus.ERROR_GENERIC_FAILURE, null);
                        stopSelf();
                        return START_NOT_STICKY;
                    } else {
                        keyAlias = intent.getStringExtra("keyAliasExtra");
                        // May be null, which skips both local application scans.
                        applicationUpdateFolders = intent.getStringArrayExtra("applicationUpdateFolders");

                        if (intent.hasExtra("locale")) {
                            locale = (Locale) intent.getSerializableExtra("locale");
                        } else {
                            locale = PropertyReader.getSystemLocale();
                        }

                        allowAppDowngrade = intent.getBooleanExtra("allowAppDowngrade", false);

                        isDeviceDataEncrypted = intent.getBooleanExtra("isDeviceDataEncrypted", false);

                        updatesDir = getUpdatesDir(this);
                        skipSystemCompatChecks = intent.getBooleanExtra("skipSystemCompatChecks", false);
                        // Remote checking is on unless the caller explicitly passes false.
                        final boolean checkRemoteUpdates = intent.getBooleanExtra("checkForRemoteUpdates", true);
                        deviceCompatibilityGroup = intent.getIntExtra("deviceCompatibilityGroup", -1);
                        if (!intent.hasExtra("cardCompatibilityGroup")) {
                            cardCompatibilityGroup = "unknown";
                        } else {
                            cardCompatibilityGroup = intent.getStringExtra("cardCompatibilityGroup");
                        }
                        applicationUnzipFolder = intent.getStringExtra("applicationUnzipFolder");

                        if (intent.hasExtra("voicesInfoList")) {
                            // The list is passed on unchecked; VoiceUpdateSource receives it as a
                            // raw ArrayList.
                            ArrayList voiceInfoList = (ArrayList) intent.getSerializableExtra("voicesInfoList");
                            updateSources.add(new VoiceUpdateSource(this, keyAlias, voiceInfoList));
                        }

                        String iCatchVersion = intent.getStringExtra("iCatchVersion");
                        // The iCatch source is added only for a non-empty version string.
                        if (!TextUtils.isEmpty(iCatchVersion)) {
                            updateSources.add(new ICatchUpdateSource(locale, iCatchVersion));
                        }

                        // All scanning runs off the main thread. onStartCommand returns at once,
                        // and each path through run ends in stopSelf.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Setting CHECKING first makes the guard in onStartCommand reject
                                // any start that arrives while this thread runs.
                                UpdateStatus.getHolder().updateStatus(UpdateCheckService.this, UpdateStatus.CHECKING, null);

                                // Check updates in the local application update folders.
                                if (applicationUpdateFolders != null) {
                                    boolean foundSomething = false;

                                    // First phase: bundled zip packages carrying their own
                                    // appcast.
                                    if (applicationUnzipFolder != null) {
                                        ZipFileFilter zipFileFilter = new ZipFileFilter(UpdateCheckService.this);
                                        File unzippedFiles = new File(applicationUnzipFolder);
                                        unzippedFiles.mkdirs();
                                        // The mkdirs result is not used; existence is checked
                                        // instead, so a folder that was already there passes.
                                        if (!unzippedFiles.exists()) {
                                            Log.e(className, "Failed to create update directory");
                                        } else {
                                            // clear the directory
                                            ZipFileUtils.clearDirectory(unzippedFiles);
                                            unzippedFiles.setExecutable(true, false);
                                            unzippedFiles.setWritable(true, true);
                                            unzippedFiles.setReadable(true, false);
                                            // Only the first zip containing an appcast.xml entry,
                                            // matched case-insensitively, is ever processed. The
                                            // labelled break then ends the scan of all folders,
                                            // whether or not that zip yielded updates.
                                            folderLoop:
                                            for (String updateFolder : applicationUpdateFolders) {
                                                File aDirectoryFile = new File(updateFolder);
                                                // Look for new updates in the current directory (using zip file format)
                                                File[] aFilesList = aDirectoryFile.listFiles(zipFileFilter);
                                                if (aFilesList != null) {
                                                    for (File f : aFilesList) {
                                                        try (ZipFile zip = new ZipFile(f)) {
                                                            final Enumeration<? extends ZipEntry> e = zip.entries();
                                                            boolean isValid = false;
                                                            while (e.hasMoreElements()) {
                                                                final ZipEntry zipEntry = e.nextElement();
                                                                if (zipEntry.getName().equalsIgnoreCase("appcast.xml")) {
                                                                    isValid = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (isValid) {
                                                                Log.i(className, "Unzipping bundled package");
                                                                // An IOException from unzip, such as an entry
                                                                // resolving outside the folder, is caught below and
                                                                // the next file is tried.
                                                                unzip(f, unzippedFiles);
                                                                // bundled appcast
                                                                File bundledAppcast = new File(unzippedFiles.getAbsolutePath() + File.separatorChar + "appcast.xml");
                                                                foundSomething = processBundledAppcast(bundledAppcast);
                                                                // When the bundled appcast yields nothing, the
                                                                // extracted files and the folder itself are removed.
                                                                if (!foundSomething) {
                                                                    ZipFileUtils.clearDirectory(unzippedFiles);
                                                                    unzippedFiles.delete();
                                                                }
                                                                break folderLoop;
                                                            } else {
                                                                Log.w(className, "Not an upgrade");
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    if (foundSomething) {
                                        stopSelf();
                                        return;
                                    }

                                    // Collect updates
                                    foundSomething = false;
                                    ArrayList<UpdateInfo> availableUpdateList = new ArrayList<UpdateInfo>();
                                    int n = applicationUpdateFolders.length;
                                    for (int i = 0; i < n; i++) {
                                        String updateFolder = applicationUpdateFolders[i];
                                        File aDirectoryFile = new File(updateFolder);

                                        // The supported signatures are built anew for every
                                        // folder.
                                        SignatureHolder signatureHolder = new SignatureHolder(UpdateCheckService.this);
                                        ApkFileFilter apkFileFilter = new ApkFileFilter();
                                        if (aDirectoryFile.exists()) {
                                            // Look for new updates in the current directory (using apk files)
                                            File[] aFilesList = aDirectoryFile.listFiles(apkFileFilter);

                                            if (aFilesList != null) {
                                                for (File f : aFilesList) {
                                                    Log.i(className, "Found application: " + f);
                                                    PackageManager pm = getPackageManager();
                                                    PackageInfo piLocalPackage = null;

                                                    // Read package info
                                                    piLocalPackage = pm.getPackageArchiveInfo(f.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                                                    if (piLocalPackage == null) {
                                                        Log.w(className, "Cannot read info from package.");
                                                        continue;
                                                    }

                                                    Signature[] localPackageSignatures = piLocalPackage.signatures;

                                                    // The two sets must be exactly equal: an APK signed
                                                    // with only part of the supported signatures, or
                                                    // with extra ones, is skipped.
                                                    Set<Signature> supportedSignatureSet = new HashSet<Signature>(Arrays.asList(signatureHolder.signatures));
                                                    Set<Signature> localPackageSignatureSet = new HashSet<Signature>(Arrays.asList(localPackageSignatures));

                                                    if (!supportedSignatureSet.equals(localPackageSignatureSet)) {
                                                        // Ignore this package, the signatures don't match
                                                        continue;
                                                    }

                                                    // Both sides are compared as one-component versions
                                                    // of their versionCode.
                                                    Version localAppVersion = new Version(new int[]{piLocalPackage.versionCode});
                                                    // Replace current application
                                                    try {
                                                        PackageInfo installedPackageInfo = pm.getPackageInfo(piLocalPackage.packageName, 0);
                                                        Version installedAppVersion = new Version(new int[]{installedPackageInfo.versionCode});

                                                        int compareTo = localAppVersion.compareTo(installedAppVersion);
                                                        // An APK that is not newer than the installed
                                                        // package, including the same version, is deleted
                                                        // from the folder.
                                                        if (compareTo <= 0) {
                                                            Log.i(className, "Application " + piLocalPackage.packageName + " with version " + piLocalPackage.versionCode + " is not an upgrade... remove it.");
                                                            f.delete();
                                                            continue;
                                                        } else {
                                                            Log.i(className, "Application " + piLocalPackage.packageName + " has local update " + piLocalPackage.versionCode + " available");
                                                        }
                                                    } catch (PackageManager.NameNotFoundException e) {
                                                        // this is a new application
                                                        Log.i(className, "Application " + piLocalPackage.packageName + " is a new package");
                                                    }
                                                    UpdateInfo updateInfo = new UpdateInfo();
                                                    updateInfo.description = piLocalPackage.packageName;
                                                    updateInfo.downloadUrl = "Local";
                                                    // fileSize is 0 for local APKs. The signature field
                                                    // holds the file name with its last four characters
                                                    // removed: "app.apk" gives "app".
                                                    updateInfo.name = Integer.toString(piLocalPackage.versionCode);
                                                    updateInfo.filename = f.getName();
                                                    updateInfo.isLocal = true;
                                                    updateInfo.path = f.getParent();
                                                    updateInfo.fileSize = 0;
                                                    updateInfo.signature = f.getName().substring(0, f.getName().length() - 4);

                                                    foundSomething = true;
                                                    availableUpdateList.add(updateInfo);
                                                }
                                            }
                                        }

                                        // scan for other directory types
                                        for (UpdateSource source : updateSources) {
                                            source.scanLocalUpdates(availableUpdateList, aDirectoryFile);
                                        }
                                    }

                                    // Results from both APKs and update sources are published
                                    // together as FOUND_INTERNAL_SD.
                                    if (!availableUpdateList.isEmpty()) {
                                        foundSomething = true;
                                        UpdateStatus.getHolder().setAvailableUpdates(UpdateCheckService.this, availableUpdateList, UpdateStatus.FOUND_INTERNAL_SD);
                                    }

                                    if (foundSomething) {
                                        stopSelf();
                                        return;
                                    }
                                }
                                // Third phase: system OTA zips on the storage roots. It needs a
                                // non-null incremental version, otherwise the whole phase is
                                // skipped.
                                if (checkSystemUpdates) {

                                    boolean updatesFound = false;
                                    final String deviceIncrementalVersion = PropertyReader.getIncrementalVersion();
                                    if (deviceIncrementalVersion != null) {
                                        Version deviceVersion = new Version(deviceIncrementalVersion);
                                        UpdateInfo localUpdate = null;
                                        UpdateStatus updateStatus = null;
                                        ZipArchiveFilter zipArchiveFilter = new ZipArchiveFilter(UpdateCheckService.this);
                                        // Every file on every existing root is checked; the best
                                        // candidate is held in localUpdate and published only
                                        // after the loop.
                                        for (File currentSourceDir : storageSourceMap.keySet()) {
                                            if (currentSourceDir.exists()) {
                                                // Look for new updates in the current directory
                                                File[] fileList = currentSourceDir.listFiles(zipArchiveFilter);
                                                if (fileList != null) {
                                                    for (File currentSourceFile : fileList) {
                                                        // On this model the version comes from the file
                                                        // name. "ota-signed-full_123.zip" gives "123", and
                                                        // EEA products expect
                                                        // "ota-signed-full__EEA_123.zip". Without a match
                                                        // the device's own version is used, which compares
                                                        // equal and is rejected as not an upgrade.
                                                        if (android.os.Build.MODEL.equals("Reveal 16i")) {
                                                            String version = null;
                                                            String productName = SystemPropertyUtils.getProperty("ro.product.name");
                                                            Pattern pattern;
                                                            if (productName.contains("EEA")) {
                                                                pattern = Pattern.compile("ota-signed-full__EEA_+(\\d+).zip");
                                                            } else {
                                                                pattern = Pattern.compile("ota-signed-full_+(\\d+).zip");
                                                            }
                                                            Matcher matcher = pattern.matcher(currentSourceFile.getName());
                                                            if (matcher.find()) {
                                                                version = matcher.group(1);
                                                            } else {
                                                                version = deviceIncrementalVersion;
                                                            }

                                                            Version remoteVersion = new Version(version);
                                                            int compareTo = remoteVersion.compareTo(deviceVersion);
                                                            // deviceVersion is not raised on this path, so any
                                                            // newer file replaces the previous candidate and the
                                                            // last one visited wins.
                                                            if (compareTo <= 0) {
                                                                Log.w(className, "Not an upgrade");
                                                            } else {
                                                                Locale deviceLocale = PropertyReader.getSystemLocale();
                                                                UpdateInfo updateInfo = new UpdateInfo();
                                                                updateInfo.name = version;
                                                                updateInfo.md5 = "System";
                                                                updateInfo.path = currentSourceDir.getPath();
                                                                updateInfo.filename = currentSourceFile.getName();
                                                                updateInfo.locale = deviceLocale;
                                                                updateInfo.fileSize = currentSourceFile.length();

                                                                localUpdate = updateInfo;
                                                                updateStatus = storageSourceMap.get(currentSourceDir);
                                                            }
                                                        } else {
                                                            // Other models read the listed properties from
                                                            // system/build.prop inside the zip. A null bundle
                                                            // means the file is treated as not being a system
                                                            // package and is skipped.
                                                            Bundle bundle = PropertyReader.readProperties("system/build.prop", currentSourceFile, "ro.build.version.incremental", "card.compatibility_group",
                                                                    "device.compatibility_group", "ro.product.locale.language", "ro.product.locale.region");
                                                            // Verify if we have a valid system file
                                                            if (bundle == null) {
                                                                // not a System update file
                                                            } else {
                                                                String version = bundle.getString("ro.build.version.incremental");
                                                                if (TextUtils.isEmpty(version)) {
                                                                    // No version found
                                                                    Log.e(className, "No version number found in " + currentSourceFile);
                                                                } else {
                                                                    Version remoteVersion = new Version(version);
                                                                    Locale packageLocale = null;
                                                                    // Unless the checks are skipped, a package needs a
                                                                    // language and region, and its comma-separated card
                                                                    // and device groups must each contain this device's
                                                                    // value. Entries are not trimmed, so for card group
                                                                    // "B" the list "A,B" passes but "A, B" does not.
                                                                    if (!skipSystemCompatChecks) {
                                                                        String loc = bundle.getString("ro.product.locale.language");
                                                                        String country = bundle.getString("ro.product.locale.region");
                                                                        if (TextUtils.isEmpty(loc) || TextUtils.isEmpty(country)) {
                                                                            Log.e(className, "Package has no Locale");
                                                                            continue;
                                                                        } else {
                                                                            packageLocale = new Locale(loc, country);
                                                                        }
                                                                        String cardCompatibilityGroups = bundle.getString("card.compatibility_group");
                                                                        if (cardCompatibilityGroups == null || !Arrays.asList(cardCompatibilityGroups.split(",")).contains(cardCompatibilityGroup)) {
                                                                            // card group is not compatible
                                                                            Log.w(className, "Card group not compatible");
                                                                            continue;
                                                                        } else {
                                                                            String compatibilityGroupString = bundle.getString("device.compatibility_group");
                                                                            String myCompatibilityGroupString = Integer.toString(deviceCompatibilityGroup);
                                                                            if (compatibilityGroupString == null || !Arrays.asList(compatibilityGroupString.split(",")).contains(myCompatibilityGroupString)) {
                                                                                Log.w(className, "Device group not compatible");
                                                                                continue;
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // Skipped checks mean the package is labelled with
                                                                        // the device locale instead of its own.
                                                                        packageLocale = PropertyReader.getSystemLocale();
                                                                    }
                                                                    int compareTo = remoteVersion.compareTo(deviceVersion);
                                                                    if (compareTo <= 0) {
                                                                        Log.w(className, "Not an upgrade");
                                                                    } else {
                                                                        UpdateInfo updateInfo = new UpdateInfo();
                                                                        updateInfo.name = version;
                                                                        updateInfo.md5 = "System";
                                                                        updateInfo.path = currentSourceDir.getPath();
                                                                        updateInfo.filename = currentSourceFile.getName();
                                                                        updateInfo.locale = packageLocale;
                                                                        updateInfo.fileSize = currentSourceFile.length();

                                                                        localUpdate = updateInfo;
                                                                        updateStatus = storageSourceMap.get(currentSourceDir);
                                                                        // Raising the baseline makes later files compete
                                                                        // against the best so far. Take device 100 with
                                                                        // files 105 then 103: 105 is kept, and 103 is then
                                                                        // rejected against 105.
                                                                        deviceVersion = remoteVersion;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if (localUpdate != null) {
                                            Log.i(className, "Local update found in " + localUpdate.path);
                                            updatesFound = true;
                                            localUpdate.isLocal = true;
                                            localUpdate.downloadUrl = "Local";
                                            // The update is published with the status of the root
                                            // it was found on, such as FOUND_USB for the USB disk.
                                            UpdateStatus.getHolder().setAvailableUpdate(UpdateCheckService.this, localUpdate, updateStatus);
                                        } else {
                                            // Update was removed, if current
                                            // update is local, remove it.
                                            UpdateInfo currentInfo = UpdateStatus.getFirstInfo();
                                            if (currentInfo != null && currentInfo.isLocal) {
                                                // The first available update is local
                                                Log.i(className, "Local update package removed, removing update notification");
                                                // Resetting to NOT_CHECKED lets the final step below
                                                // turn the status into UP_TO_DATE if nothing else is
                                                // found.
                                                UpdateManager.getInstance().setStatus(UpdateCheckService.this, UpdateStatus.NOT_CHECKED, null);
                                            }
                                        }
                                        if (updatesFound) {
                                            stopSelf();
                                            return;
                                        }
                                    }
                                }
                                // Fourth phase: the appcast, tried from internal storage first and
                                // then from the server.
                                boolean newAppcastFound = false;

                                // Check for remote updates
                                if (checkRemoteUpdates) {
                                    if (UpdateCheckService.isPanicFilePresent()) {
                                        // A panic file exists at a known location; no update check while it is there.
                                        Log.w(className, "Panic file found, aborting update check");
                                        // No appcast is read while the panic URL answers.
                                        // newAppcastFound stays false, so the next automatic check
                                        // is postponed.
                                        UpdateManager.getInstance().setStatus(UpdateCheckService.this, UpdateStatus.NOT_CHECKED, null);
                                    } else {
                                        // The two branches below do the same work. The only
                                        // difference is that a directory which cannot be created
                                        // ends this phase with nothing read.
                                        File updatesDirectory = new File(updatesDir);
                                        if (!updatesDirectory.exists()) {
                                            // Create the updates directory, if it doesn't exist yet
                                            if (!updatesDirectory.mkdirs()) {
                                                Log.e(className, "Failed to create update directory");
                                            } else {
                                                // scan appcast files in internal sd card. If found, it is tried before the server.
                                                File aFilesList[] = internalSdDir.listFiles(new AppcastFilenameFilter(UpdateCheckService.this));
                                                File appcastFile = new File(updatesDir, "appcast.xml");
                                                if (appcastFile.exists()) {
                                                    // The previous appcast is removed first, so a stale
                                                    // copy is not processed if no new one arrives.
                                                    if (!appcastFile.delete()) {
                                                        Log.w(className, "Last appcast deletion failed.");
                                                    }
                                                }
                                                boolean validAppcastFound = false;
                                                if (aFilesList != null && aFilesList.length != 0) {
                                                    try {
                                                        File appcastFileSource = aFilesList[0];
                                                        ZipFileUtils.copyFile(appcastFileSource, new File(updatesDir, "appcast.xml"), null);
                                                        boolean deleted = appcastFileSource.delete();
                                                        if (!deleted) {
                                                            Log.w(className, "Failed to delete " + appcastFileSource);
                                                        }
                                                        validAppcastFound = true;
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (validAppcastFound) {
                                                    // A locally supplied appcast may record a branch
                                                    // change but never downloads a new appcast itself.
                                                    newAppcastFound = processAppcast(false);
                                                }
                                                if (!newAppcastFound) {
                                                    boolean success = downloadAppcast();
                                                    if (success) {
                                                        // The downloaded appcast may follow one branch
                                                        // switch, because allowSwitchBranch is true here.
                                                        newAppcastFound = processAppcast(true);
                                                    }
                                                }
                                            }
                                        } else {
                                            File appcastFile = new File(updatesDir, "appcast.xml");
                                            if (appcastFile.exists()) {
                                                if (!appcastFile.delete()) {
                                                    Log.w(className, "Last appcast deletion failed.");
                                                }
                                            }
                                            boolean validAppcastFound = false;
                                            // scan appcast files in internal sd card. If found, it is tried before the server.
                                            File aFilesList[] = internalSdDir.listFiles(new AppcastFilenameFilter(UpdateCheckService.this));
                                            if (aFilesList != null && aFilesList.length != 0) {
                                                try {
                                                    File appcastFileSource = aFilesList[0];
                                                    ZipFileUtils.copyFile(appcastFileSource, new File(updatesDir, "appcast.xml"), null);
                                                    boolean deleted = appcastFileSource.delete();
                                                    if (!deleted) {
                                                        Log.w(className, "Failed to delete " + appcastFileSource);
                                                    }
                                                    validAppcastFound = true;
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            if (validAppcastFound) {
                                                newAppcastFound = processAppcast(false);
                                            }
                                            if (!newAppcastFound) {
                                                boolean success = downloadAppcast();
                                                if (success) {
                                                    newAppcastFound = processAppcast(true);
                                                }
                                            }
                                        }
                                    }
                                    // if no appcast has been found
                                    if (!newAppcastFound) {
                                        // postpone for one week (7 days)
                                        AbstractAutomaticUpdateCheck.postponeCheckByDays(7, UpdateCheckService.this);
                                    }
                                }

                                // Only an unresolved status becomes UP_TO_DATE; a found update or
                                // an error status set earlier is left as it is.
                                if (UpdateStatus.getCurrent().equals(UpdateStatus.CHECKING) || UpdateStatus.getCurrent().equals(UpdateStatus.NOT_CHECKED)) {
                                    // Nothing was found, so we post a no updates
                                    // message
                                    UpdateManager.getInstance().setStatus(UpdateCheckService.this, UpdateStatus.UP_TO_DATE, null);
                                }

                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UpdateCheckService.this);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The message id of the final status is saved so it can be
                                // restored later from preferences.
                                editor.putInt("lastStatusIdBackup", UpdateStatus.getCurrent().messageId);
                                editor.apply();
                                stopSelf();
                            }
                        }).start();
                        // Returned at once while the worker thread carries on; the thread itself
                        // calls stopSelf when it finishes.
                        return START_NOT_STICKY;
                    }
                }
            }
        }
    }
}
