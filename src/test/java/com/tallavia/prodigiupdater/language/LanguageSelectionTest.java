/*
 * Drives the voice manager as the core app opens it: LanguageListDownloadActivity fetches the
 * appcast from a local server, then LanguageSelectionActivity lists voices by language and turns
 * the picks into update and uninstall lists. The download helper waits for the list screen to
 * finish and returns the next intent it started; openSelection then stops the server and opens
 * that intent. choose works through the screen's own menu navigator, as key presses would. The
 * picks end up in the static UpdateStatus infos and in extras on the started intent.
 */
package com.tallavia.prodigiupdater.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.menu.MenuNavigator;
import app.menu2.MenuItem;
import app.menu2.SubmenuItem;
import app.toast.ToastManager;
import app.update.UpdateInfo;
import app.update.UpdateStatus;

import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigi.common.menu.template.QuestionActivity;
import com.tallavia.prodigiupdater.StartRun.AppDriver;
import com.tallavia.prodigiupdater.R;
import com.tallavia.prodigiupdater.UpdateActivity;
import com.tallavia.prodigiupdater.UpdateCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The voice manager as another app opens it: the voice list is fetched from the stand-in server,
 * then the user picks voices by language.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionTest {

    /** A signed appcast whose Voices channel offers three English and two French voices. */
    public static final String APPCAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<appcast version=\"4.2\">\n"
            + "  <signature/>\n"
            + "  <channel title=\"Voices\">\n"
            + "    <description>voices</description>\n"
            + "    <locales>\n"
            + voice("en", "US", "Heather") + voice("en", "GB", "Ryan") + voice("en", "US", "Laura")
            + voice("fr", "FR", "Julie") + voice("fr", "FR", "Antoine")
            + "    </locales>\n"
            + "  </channel>\n"
            + "</appcast>\n";

    static String voice(String language, String country, String variant) {
        // The path starts with a %s that is left unfilled. The file part is
        // language-country_variant in lower case_1.0.0.zip, so en, US, Heather gives
        // en-US_heather_1.0.0.zip, the filename asserted below.
        return "<appLocale language=\"" + language + "\" country=\"" + country + "\" variant=\"" + variant + "\">"
                + "<build buildNumber=\"1.0.0\" path=\"%s" + language + "-" + country + "_" + variant.toLowerCase()
                + "_1.0.0.zip\" size=\"1024\" /></appLocale>\n";
    }

    @Test
    public void listsBothLanguagesAndOneVoiceStartsTheUpdate() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        LanguageSelectionActivity selection = openSelection(driver);

        // The summary, then English (the UI language) and French, each with its voices
        ArrayList<String> shown = new ArrayList<>();
        // Each top-level item's spoken title is followed by its submenu voices, joined with " / ",
        // so one string shows both the grouping and the order.
        for (MenuItem item : selection.languageList.getItems()) {
            StringBuilder line = new StringBuilder(item.getTitleText().speech);
            if (item instanceof SubmenuItem) {
                for (MenuItem voice : ((SubmenuItem) item).getItems()) {
                    line.append(" / ").append(voice.getTitleText().speech);
                }
            }
            shown.add(line.toString());
        }
        // Within a language the voices are sorted by name (Laura comes before Ryan although Ryan
        // is served second), and each shows its country's display name.
        assertEquals("[No voice selected, English / Heather (United States) / Laura (United States) / Ryan (United Kingdom),"
                + " French / Antoine (France) / Julie (France)]", shown.toString());

        // Group 1 is English and voice 0 is Heather, as listed above.
        choose(selection, 1, 0);
        selection.handleOkPressed();

        Intent started = shadowOf(selection).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, UpdateStatus.getInfos().size());
        UpdateInfo info = UpdateStatus.getFirstInfo();
        // Fields are reused for the voice: md5 carries the channel title and signature carries the
        // variant.
        assertEquals("Voices", info.md5);
        assertEquals("Heather", info.signature);
        assertEquals("1.0.0", info.name);
        assertEquals("en-US_heather_1.0.0.zip", info.filename);
        // path holds the server URL, not the full file path.
        assertEquals(driver.server.getUrl(), info.path);
    }

    @Test
    public void aFifthVoiceIsRefused() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        LanguageSelectionActivity selection = openSelection(driver);

        // Three English picks and then two French ones: the fifth pick is refused, leaving four
        // selected.
        for (int voice = 0; voice < 3; voice++) {
            choose(selection, 1, voice);
        }
        choose(selection, 2, 0);
        choose(selection, 2, 1);
        // The toast goes through the main looper, so the looper is idled before its text is read.
        ShadowLooper.idleMainLooper();

        assertEquals(4, selection.selectedLocales.size());
        assertEquals(selection.getString(R.string.language_update_error_maximum_voices),
                ToastManager.toastView.textView.getText().toString());
    }

    @Test
    public void removingAnInstalledVoiceAsksFirst() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        // Heather is passed as a current voice, so it starts ticked.
        LanguageSelectionActivity selection = openSelection(driver, "Heather");

        // Choosing Heather again unticks the installed voice, and French voice 1, Julie, is added.
        choose(selection, 1, 0);
        choose(selection, 2, 1);
        selection.handleOkPressed();
        Intent question = shadowOf(selection).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), question.getComponent().getClassName());
        assertEquals(R.string.language_update_confirm1_replace_voices, question.getIntExtra("QuestionInt", 0));
        // The question's answer is delivered by hand with result code 102.
        shadowOf(selection).receiveResult(question, 102, null);

        Intent update = shadowOf(selection).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        // Heather goes to uninstallVoices, and Julie, the only new pick, is the first info.
        assertEquals("[Heather]", update.getStringArrayListExtra("uninstallVoices").toString());
        assertEquals("Julie", UpdateStatus.getFirstInfo().signature);
    }

    @Test
    public void uncheckingAnInstalledVoiceNamedApartFromItsVariantRemovesIt() throws Exception {
        AppDriver driver = new AppDriver();
        // The served variant becomes Heather HQ while the installed voice is called Heather, so
        // the two names differ.
        driver.serve(APPCAST.replace("variant=\"Heather\"", "variant=\"Heather HQ\""));
        LanguageSelectionActivity selection = openSelection(driver, "Heather");

        choose(selection, 1, 0);

        assertEquals(0, selection.selectedLocales.size());
        // The uninstall list holds the installed name, not the served variant.
        assertEquals("[Heather]", selection.getUninstallVoices().toString());
    }

    @Test
    public void italianIsListedUnderATurkishLocale() throws Exception {
        AppDriver driver = new AppDriver();
        // An Italian voice is added, so the list should be the summary plus three languages.
        driver.serve(APPCAST.replace("    </locales>", voice("it", "IT", "Paola") + "    </locales>"));
        Locale previous = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            LanguageSelectionActivity selection = openSelection(driver);
            assertEquals(4, selection.languageList.getItems().size());
        } finally {
            // Locale.setDefault is JVM-wide, so the previous default is restored in finally to
            // keep it from reaching later tests.
            Locale.setDefault(previous);
        }
    }

    @Test
    public void pendingUpdatesAreInstalledBeforeAVoiceChange() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        LanguageSelectionActivity selection = openSelection(driver);
        UpdateInfo pending = new UpdateInfo();
        // A pending info is already in the static list before the voice change.
        UpdateStatus.getInfos().add(pending);

        choose(selection, 1, 0);
        selection.handleOkPressed();
        Intent question = shadowOf(selection).getNextStartedActivity();
        assertEquals(R.string.voice_change_not_allowed_line1, question.getIntExtra("QuestionInt", 0));
        shadowOf(selection).receiveResult(question, 102, null);

        Intent check = shadowOf(selection).getNextStartedActivity();
        assertEquals(UpdateCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals(true, check.getBooleanExtra("updatePreApproved", false));
        // The check opens pre-approved, and the pending info stays first, so the voice pick does
        // not replace it.
        assertEquals(pending, UpdateStatus.getFirstInfo());
    }

    @Test
    public void oldVoicesHandedOverWithACurrentVoiceOpenTheirUpdate() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        Intent list = new Intent(driver.app, LanguageListDownloadActivity.class)
                .putStringArrayListExtra("extra-old-voices", new ArrayList<>(Arrays.asList("julie", "klaus")));
        LanguageSelectionActivity selection = (LanguageSelectionActivity) driver.start(download(driver, list, "Heather"));

        // The selection screen starts the update on its own, without OK being pressed.
        Intent update = shadowOf(selection).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("Julie", UpdateStatus.getFirstInfo().signature);
    }

    @Test
    public void panicFileRefusesTheList() throws Exception {
        AppDriver driver = new AppDriver();
        driver.serve(APPCAST);
        // An empty file named panic in the served folder is enough to refuse the list.
        Files.write(new File(driver.server.folder, "panic").toPath(), new byte[0]);

        Intent next = download(driver);

        assertEquals(InfoDialogActivity.class.getName(), next.getComponent().getClassName());
        // A refused list ends on the same no-server message as a server that is down.
        assertEquals(R.string.status_no_server, next.getIntExtra("MessageString", 0));
    }

    /** Starts the voice list as the core app does and returns what it opens once the download ends. */
    static Intent download(AppDriver driver, String... currentVoices) throws Exception {
        return download(driver, new Intent(driver.app, LanguageListDownloadActivity.class), currentVoices);
    }

    static Intent download(AppDriver driver, Intent intent, String... currentVoices) throws Exception {
        // Current voices travel as extra-current-voices, the way the core app sends them.
        intent.putStringArrayListExtra("extra-current-voices", new ArrayList<>(Arrays.asList(currentVoices)));
        Activity list = driver.start(intent);
        // The download does not finish on the main thread, so the loop sleeps 50 ms and idles the
        // looper up to 200 times, about 10 seconds in all. It stops early once the screen
        // finishes; if the screen never does, the null check below decides.
        for (int wait = 0; wait < 200 && !list.isFinishing(); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Intent next = shadowOf(driver.app).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    static LanguageSelectionActivity openSelection(AppDriver driver, String... currentVoices) throws Exception {
        Intent next = download(driver, currentVoices);
        // The server stops once the list is in, so the selection screen works only from what was
        // downloaded.
        driver.server.stop();
        return (LanguageSelectionActivity) driver.start(next);
    }

    /** Opens a language group, ticks one of its voices and goes back, as the menu keys do. */
    static void choose(LanguageSelectionActivity selection, int group, int voice) {
        MenuNavigator menu = selection.menuNavigator;
        SubmenuItem language = (SubmenuItem) selection.languageList.getItems().get(group);
        // Group indices count the summary as item 0, so the languages start at 1.
        menu.performItemAction(language, group, true);
        menu.performItemAction(language.getItems().get(voice), voice, true);
        // Going back closes the group, so each call leaves the menu at the top level for the next
        // one.
        selection.onBackPressed();
    }
}
