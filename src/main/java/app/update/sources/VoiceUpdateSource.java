/*
 * Finds voice package updates. Remotely, it makes one "Voices" channel lookup per configured
 * locale, passing that locale's name as the current version. Locally, it accepts zips that hold a
 * voice-named entry and pass jar verification by one AppcastVerifier built from keyAlias and
 * shared across the scan. Accepted entries are tagged "Voices" in md5 and appended to the caller's
 * list.
 */
package app.update.sources;

import android.content.Context;
import android.util.Log;

import app.common.util.ZipFileUtils;
import app.update.AppcastVerifier;
import app.update.LocaleKey;
import app.update.UpdateInfo;
import app.update.Version;

import com.tallavia.updateservice.appcast.AppLocale;
import com.tallavia.updateservice.appcast.Appcast;
import com.tallavia.updateservice.appcast.Build;
import com.tallavia.updateservice.appcast.Channel;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class VoiceUpdateSource implements UpdateSource {
    public static final String TAG = "c.c.e.j.q.c";
    public final Context context;
    public final String keyAlias;
    public final Collection<LocaleKey> voiceLocales;

    public VoiceUpdateSource(final Context context, final String keyAlias, final Collection<LocaleKey> voiceLocales) {
        this.context = context;
        this.keyAlias = keyAlias;
        this.voiceLocales = voiceLocales;
    }

    @Override
    public void findUpdates(final List<UpdateInfo> updates, final Appcast appcast, final int deviceGroup, final String cardGroup) {
        final Channel channel = appcast.getChannel("Voices");
        // Each locale is handled on its own, so a locale missing from the channel is skipped
        // without stopping the rest.
        for (final LocaleKey localeKey : voiceLocales) {
            AppLocale appLocale = channel.getAppLocale(localeKey.locale);
            if (appLocale == null) {
                continue;
            }

            // The key's name is parsed as the version the lookup compares against.
            final Build updateBuild = appLocale.getUpdateBuild(deviceGroup, cardGroup, new Version(localeKey.name));
            if (updateBuild != null) {
                final UpdateInfo entry = new UpdateInfo();
                entry.name = updateBuild.buildNumber;
                entry.locale = appLocale.getLocale();
                entry.isLocal = false;
                entry.releaseNotes = updateBuild.relnotes;
                entry.signature = channel.description;
                entry.md5 = "Voices";
                entry.fileSize = updateBuild.size;

                // Same split as the iCatch source: "v/en.zip" gives path "v/" and filename
                // "en.zip".
                int sep = updateBuild.path.lastIndexOf('/') + 1;
                entry.path = updateBuild.path.substring(0, sep);
                entry.filename = updateBuild.path.substring(sep);

                Log.i(TAG, "Voice " + entry.locale + " has update " + entry.name + " available.");
                updates.add(entry);
            }
        }
    }

    @Override
    public void scanLocalUpdates(final List<UpdateInfo> updates, final File directory) {
        if (!directory.exists()) {
            return;
        }

        final File[] files = directory.listFiles(new ZipFileUtils.ZipNameFilter());
        if (files == null) {
            return;
        }

        AppcastVerifier verifier;
        try {
            // If the verifier cannot be built, no local voice package is reported at all, since
            // none could be verified.
            verifier = new AppcastVerifier(keyAlias, context);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The pattern is compiled once per scan and used with find, so it may match inside a
        // longer name. For example, "voices/en-US_anna_1.2.3.dat" matches; "en_anna_1.2.3" does
        // not, because the locale needs two letters, a hyphen and two more letters.
        final Pattern voicePattern = Pattern.compile("[a-zA-Z]{2}-[a-zA-Z]{2}_\\w+_\\d+\\.\\d+\\.\\d+");

        for (final File file : files) {
            // try-with-resources closes each zip even when reading fails. An unreadable file is
            // printed and the loop moves on to the next one.
            try (final ZipFile zipFile = new ZipFile(file)) {
                // A voice package holds at least one entry named like "xx-YY_name_1.2.3"
                boolean hasVoice = false;
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    if (voicePattern.matcher(entries.nextElement().getName()).find()) {
                        hasVoice = true;
                        break;
                    }
                }
                if (hasVoice) {
                    Log.i(TAG, "Found local voice package: " + file);
                    // A voice package that fails verification is dropped silently after the
                    // "Found" log line.
                    if (verifier.verifyJar(file)) {
                        final UpdateInfo info = new UpdateInfo();
                        info.path = file.getParent();
                        info.filename = file.getName();
                        info.md5 = "Voices";
                        info.isLocal = true;
                        info.fileSize = file.length();

                        updates.add(info);
                    }
                }
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        // The one verifier is released only after every file has been checked.
        verifier.close();
    }
}
