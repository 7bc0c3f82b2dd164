/*
 * Finds iCatch updates in two places, a remote appcast channel and zip files in a local directory,
 * and appends each one it accepts to the caller's list without clearing that list. Both paths keep
 * a candidate only when its minimum Android version is not above currentAndroid, which is read
 * once when the instance is built. Accepted entries carry the literal tag "iCatch" in md5. A
 * failed version comparison is logged and the candidate is accepted.
 */
package app.update.sources;

import android.os.Bundle;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.update.UpdateInfo;
import app.update.Version;
import app.update.task.PropertyReader;

import com.tallavia.updateservice.appcast.AppLocale;
import com.tallavia.updateservice.appcast.Appcast;
import com.tallavia.updateservice.appcast.Build;
import com.tallavia.updateservice.appcast.Channel;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class ICatchUpdateSource implements UpdateSource {
    public static final String TAG = "c.c.e.j.q.a";

    /**
     * The escaped dot matches a literal ".BRN" in any letter case, so "fw.brn" and "FW.BRN" both
     * contain a match.
     */
    public static final Pattern BRN_PATTERN = Pattern.compile("\\.BRN", Pattern.CASE_INSENSITIVE);

    public final String osVersion;
    public final Locale locale;
    /**
     * Evaluated once per instance, so the remote and local scans compare against the same device
     * version.
     */
    public final Version currentAndroid = new Version(PropertyReader.getIncrementalVersion());

    public ICatchUpdateSource(final Locale locale, final String osVersion) {
        this.locale = locale;
        // osVersion stays a string here and is parsed into a Version on each findUpdates call.
        this.osVersion = osVersion;
    }

    @Override
    public void findUpdates(final List<UpdateInfo> updates, final Appcast appcast, final int deviceGroup, final String cardGroup) {
        final Channel channel = appcast.getChannel("iCatch");

        final AppLocale appLocale = channel.getAppLocale(locale);
        // With no matching locale in the channel, the call adds nothing and the list is left
        // unchanged.
        if (appLocale == null) {
            //TODO: Log something
            return;
        }

        final Version version = new Version(osVersion);
        // A null build means the appcast offers nothing for this device group, card group and
        // version, so nothing is added.
        final Build updateBuild = appLocale.getUpdateBuild(deviceGroup, cardGroup, version);
        if (updateBuild != null) {
            // Check minimum Android version
            final Version minAndroid = new Version(updateBuild.minAndroid);
            boolean compatible;

            // Version is compatible if min android version is before current version
            try {
                //If compareTo > 0 the minAndroid is higher then the currentAndroid, otherwise is 0 or -1
                compatible = !(minAndroid.compareTo(currentAndroid) > 0);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
                // When the two versions cannot be compared, the remote build is accepted rather
                // than dropped.
                compatible = true;
            }

            if (compatible) {
                final UpdateInfo entry = new UpdateInfo();
                entry.name = updateBuild.buildNumber;
                // md5 holds the source tag, not a digest.
                entry.md5 = "iCatch";
                entry.locale = appLocale.getLocale();
                entry.isLocal = false;
                entry.releaseNotes = updateBuild.relnotes;
                entry.signature = channel.description;
                entry.fileSize = updateBuild.size;

                // Splits after the last slash: "a/b/fw.zip" gives sep 4, path "a/b/" and filename
                // "fw.zip". With no slash, sep is 0, path is "" and filename is the whole string.
                int sep = updateBuild.path.lastIndexOf('/') + 1;
                entry.path = updateBuild.path.substring(0, sep);
                entry.filename = updateBuild.path.substring(sep);

                Log.i(TAG, "Found remote iCatch update " + entry.name);

                updates.add(entry);
            } else {
                Log.w(TAG, "Update with minimum android version " + minAndroid + " is not compatible with current version " + currentAndroid);
            }
        }
    }

    @Override
    public void scanLocalUpdates(final List<UpdateInfo> updates, final File directory) {
        if (!directory.exists()) {
            return;
        }

        // listFiles returns null when the directory cannot be listed, which the next check turns
        // into an early return.
        final File[] files = directory.listFiles(new ZipFileUtils.ZipNameFilter());
        if (files == null) {
            return;
        }


        for (final File file : files) {
            // Only zips with a manifest entry matching BRN_PATTERN count as iCatch packages. Other
            // zips are skipped without a log line.
            if (ZipFileUtils.findManifestEntry(BRN_PATTERN, file) != null) {
                Log.i(TAG, "Found local iCatch update: " + file);

                final Bundle bundle = PropertyReader.readProperties("build.prop", file, "ro.android.min_version");
                // Packages whose properties or min_version key cannot be read are skipped, not
                // treated as compatible.
                if (bundle == null) {
                    continue;
                }

                final String minimumVersion = bundle.getString("ro.android.min_version");
                if (minimumVersion == null) {
                    continue;
                }

                // Check minimum Android version
                final Version minAndroid = new Version(minimumVersion.trim());

                // Version is compatible if min android version is before current version
                boolean compatible = true;
                // This is the same rule as the remote path, written from currentAndroid's side.
                // Here the initializer true, not the catch block, makes a failed comparison accept
                // the package.
                try {
                    //If compareTo < 0 the currentAndroid is lower than the minAndroid
                    compatible = !(currentAndroid.compareTo(minAndroid) < 0);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.getMessage());
                }

                if (compatible) {
                    Log.i(TAG, "Update is compatible");
                    final UpdateInfo updateInfo = new UpdateInfo();
                    // getParent gives the directory without a trailing separator, unlike the
                    // remote path, which keeps its slash. Local entries get no name, locale or
                    // release notes.
                    updateInfo.path = file.getParent();
                    updateInfo.md5 = "iCatch";
                    updateInfo.filename = file.getName();
                    updateInfo.isLocal = true;
                    updateInfo.fileSize = file.length();

                    updates.add(updateInfo);
                } else {
                    Log.w(TAG, "Update with minimum android version " + minAndroid + " is not compatible with current version " + currentAndroid);
                }
            }
        }
    }
}
