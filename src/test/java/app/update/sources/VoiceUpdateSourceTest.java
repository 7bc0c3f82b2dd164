/*
 * Runs VoiceUpdateSource under Robolectric in two ways. The first test matches installed voices,
 * each a LocaleKey holding a version and a locale, against an appcast parsed from inline XML. It
 * expects an UpdateInfo carrying the build's number and path only where the appcast build is newer
 * than the installed one. The second test scans a folder of zip files for local packages and
 * compares the process's open file descriptors before and after the scan.
 */
package app.update.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.update.LocaleKey;
import app.update.UpdateInfo;

import com.tallavia.updateservice.appcast.Appcast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VoiceUpdateSourceTest {

    /** Only the installed voice with an older version than the appcast's gets an update. */
    @Test
    public void findsNewerVoices() throws Exception {
        // Builds are matched to installed voices by language, country and variant. julie is at
        // 1.2.0 against an installed 1.1.0, and tracy is at 2.0.0 against an installed 2.0.0, so
        // one update is expected.
        Appcast appcast = new Persister().read(Appcast.class, "<appcast version=\"4.0\"><signature>c2ln</signature>"
                + "<channel title=\"Voices\"><locales>"
                + "<appLocale language=\"fr\" country=\"FR\" variant=\"julie\">"
                + "<build buildNumber=\"1.2.0\" path=\"http://updates.example/voices/julie_1.2.0.zip\" size=\"5\" /></appLocale>"
                + "<appLocale language=\"en\" country=\"US\" variant=\"tracy\">"
                + "<build buildNumber=\"2.0.0\" path=\"http://updates.example/voices/tracy_2.0.0.zip\" size=\"5\" /></appLocale>"
                + "</locales></channel></appcast>");
        List<UpdateInfo> updates = new ArrayList<>();
        // findUpdates fills the caller's list, which is read back below; the -1 and "unknown"
        // arguments are passed as they stand.
        new VoiceUpdateSource(RuntimeEnvironment.getApplication(), "prodigi-appcast",
                Arrays.asList(voice("1.1.0", new Locale("fr", "FR", "julie")), voice("2.0.0", new Locale("en", "US", "tracy"))))
                .findUpdates(updates, appcast, -1, "unknown");

        assertEquals(1, updates.size());
        assertEquals("1.2.0", updates.get(0).name);
        assertEquals("http://updates.example/voices/julie_1.2.0.zip", updates.get(0).getFullPath());
    }

    /** Scanning a folder for local voice packages leaves none of its zips open. */
    @Test
    public void localScanClosesTheZips() throws Exception {
        File folder = Files.createTempDirectory("voices").toFile();
        // Twenty zips, each holding one empty entry, make a leak show up as a jump of about twenty
        // descriptors.
        for (int i = 0; i < 20; i++) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "notes" + i + ".zip")))) {
                zip.putNextEntry(new ZipEntry("notes.txt"));
            }
        }
        // /proc/self/fd holds one entry per open descriptor of this process, so this test needs a
        // Linux-style host.
        File descriptors = new File("/proc/self/fd");
        int open = descriptors.list().length;

        new VoiceUpdateSource(RuntimeEnvironment.getApplication(), "prodigi-appcast", Collections.emptyList())
                .scanLocalUpdates(new ArrayList<>(), folder);

        // a file another thread opens meanwhile is not taken for twenty open zips
        assertTrue(descriptors.list().length < open + 20);
    }

    /**
     * Builds the installed-voice record the source compares against; its name field carries the
     * installed version string.
     */
    private static LocaleKey voice(String version, Locale locale) {
        LocaleKey key = new LocaleKey();
        key.name = version;
        key.locale = locale;
        return key;
    }
}
