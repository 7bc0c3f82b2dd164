/*
 * Builds a menu for choosing which voice locales to install, read from the "Voices" channel of an
 * appcast XML file whose path arrives in the intent, with installed voices pre-checked. Checked
 * voices collect in selectedLocales, keyed by the matching installed voice name for pre-checked
 * items and by variant for newly checked ones. OK, or back from the top list, runs
 * confirmSelection, which compares that map with currentVoices to find voices to install and
 * voices to remove, asking for confirmation before any removal. startUpdate registers remote
 * UpdateInfo entries and launches UpdateActivity, and onActivityResult routes the answers of the
 * update, confirmation and pending-update screens. The appcast file is deleted when the activity
 * finishes.
 */
package com.tallavia.prodigiupdater.language;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.menu.MenuNavigator;
import app.menu2.ArrowMenuItem;
import app.menu2.CenteredMenuItem;
import app.menu2.CheckboxMenuItem;
import app.menu2.MenuItem;
import app.menu2.SingleActionGroup;
import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.SpeechManager;
import app.language.LanguageUpdates;
import app.preferences.SettingsManager;
import app.toast.ToastDuration;
import app.toast.ToastManager;
import app.toast.ToastPosition;
import app.update.UpdateInfo;
import app.update.UpdateStatus;
import app.updater.language.FinishLanguageSelectionAction;
import app.updater.language.LocaleIndex;
import org.apache.commons.io.input.BOMInputStream;
import tts.client.TtsApi;
import tts.client.TtsClientApi;
import tts.service.Interruptibility;

import com.tallavia.prodigi.common.application.CommonActivity;
import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigi.common.menu.StaticMenuActivity;
import com.tallavia.prodigi.common.menu.template.InfoDialogActivity;
import com.tallavia.prodigi.common.menu.template.QuestionActivity;
import com.tallavia.prodigiupdater.R;
import com.tallavia.prodigiupdater.UpdateActivity;
import com.tallavia.prodigiupdater.UpdateCheck;
import com.tallavia.prodigiupdater.UpdateCheckActivity;
import com.tallavia.updateservice.appcast.AppLocale;
import com.tallavia.updateservice.appcast.Appcast;
import com.tallavia.updateservice.appcast.Build;
import com.tallavia.updateservice.appcast.Channel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.core.Persister;

/**
 * Select language to update
 */
public class LanguageSelectionActivity extends StaticMenuActivity
{
	/**
	 * Request codes matched in onActivityResult; the pending-update dialog uses the literal 8745
	 * instead of a constant.
	 */
	private static final int    REQUEST_CODE_UPDATE         = 9234;
	private static final int    REQUEST_CODE_CONFIRM_UPDATE = 7598;
	/**
	 * Intent extra key under which UpdateActivity receives the names of voices to remove.
	 */
	private static final String EXTRA_UNINSTALL_VOICES      = "uninstallVoices";

	public ArrowMenuItem     languageList;
	public CenteredMenuItem voicesSummary;

	public File         appcastFile;
	public LocaleIndex  voiceCatalog;
	/**
	 * Names of installed voices from the intent; VoiceItem matches them as substrings of display
	 * titles, and they also serve as keys in selectedLocales.
	 */
	public ArrayList<String> currentVoices;

	/**
	 * Selected locales
	 */
	public TreeMap<String, AppLocale> selectedLocales = new TreeMap<>();

	/**
	 * Loads the voice catalog, migrates any old voices, then builds the top list: a summary item
	 * at index 0, the current app language's group next, then the other languages sorted by spoken
	 * name.
	 */
	@Override
	public void setupContent(final Bundle savedInstanceState)
	{
		// Parse intent
		final Intent intent = getIntent();
		if (intent.hasExtra("extra-appcast-file"))
		{
			// Read the appcast file
			final String appcastFileName = getIntent().getStringExtra("extra-appcast-file");
			// An empty path shows a single error item whose action finishes the activity, and
			// returns before any list is built.
			if (TextUtils.isEmpty(appcastFileName))
			{
				Log.e(logTag, "Appcast filepath is empty!");
				final SingleActionGroup menu = new SingleActionGroup(R.string.status_no_server, R.string.settings_ok);
				menu.actionItem.handler = new FinishLanguageSelectionAction(this);
				menuNavigator.registerMenu(menu);
				return;
			}

			appcastFile = new File(appcastFileName);
			Channel voicesChannel = null;

			try
			{
				// BOMInputStream drops a leading byte order mark so the XML parser starts at the
				// real text; any read or parse failure is caught and leaves voicesChannel null.
				final InputStreamReader reader = new InputStreamReader(new BOMInputStream(
						new FileInputStream(appcastFile)), StandardCharsets.UTF_8.name());
				final Persister parser = new Persister();
				final Appcast appcast = parser.read(Appcast.class, reader);
				for (final Channel channel : appcast.channelList)
				{
					// The loop does not stop at a match, so if several channels are titled
					// "Voices" the last one wins.
					if (channel.title.equals("Voices"))
						voicesChannel = channel;
				}
			}
			catch (final Exception e)
			{
				e.printStackTrace();
			}

			// A missing channel and a failed parse both end in the same error menu.
			if (voicesChannel == null)
			{
				Log.e(logTag, "No voices found in the appcast.");
				final SingleActionGroup menu = new SingleActionGroup(R.string.status_no_server, R.string.settings_ok);
				menu.actionItem.handler = new FinishLanguageSelectionAction(this);
				menuNavigator.registerMenu(menu);
				return;
			}

			voiceCatalog = new LocaleIndex(voicesChannel);
		}

		// A missing extra becomes an empty list so the size and contains calls below still work.
		currentVoices = intent.getStringArrayListExtra("extra-current-voices");
		if (currentVoices == null)
			currentVoices = new ArrayList<>();

		// Each old voice name is matched case-insensitively as a substring of the spoken names,
		// taking the first hit in catalog order (language keys, then each language's map order);
		// names with no hit are logged and dropped.
		final ArrayList<String> oldVoices = intent.getStringArrayListExtra("extra-old-voices");
		if (oldVoices != null)
		{
			final ArrayList<AppLocale> locales = new ArrayList<>();
			for (final String oldVoice : oldVoices)
			{
				// Find the first voice whose spoken name contains the old voice name
				final String voiceName = oldVoice.toLowerCase();
				AppLocale locale = null;
				// The label lets the inner break leave both loops at the first match.
				search:
				for (final TreeMap<LocalizedString, AppLocale> voices : voiceCatalog.localesByLanguage.values())
				{
					for (final Map.Entry<LocalizedString, AppLocale> entry : voices.entrySet())
					{
						if (entry.getKey().speech.toLowerCase().contains(voiceName))
						{
							locale = entry.getValue();
							break search;
						}
					}
				}
				if (locale != null)
					locales.add(locale);
				else
					Log.w(logTag, "Voice " + oldVoice + " is not supported anymore.");
			}

			// selectedLocales is still empty at this point, so startUpdate treats every current
			// voice as one to uninstall.
			if (!locales.isEmpty())
				startUpdate(locales);
		}

		// Create menu
		selectedLocales = new TreeMap<>();
		languageList = new LanguageGroup(CommonApplication.resourceHelper.getLocalized(R.string.language_update_select_language));
		languageList.expanded = true;

		voicesSummary = new CenteredMenuItem(CommonApplication.resourceHelper.getFormatted(
				R.string.language_update_voices_selected, currentVoices.size()));
		languageList.addChild(voicesSummary);

		final ArrayList<LanguageEntry> languages = new ArrayList<>();
		// Languages whose localized name is empty get no group.
		for (final String language : voiceCatalog.localesByLanguage.keySet())
		{
			final LocalizedString localizedName = LanguageUpdates.forLanguageCode(language);
			if (!localizedName.isEmpty())
				languages.add(new LanguageEntry(language, localizedName));
		}

		// Always put the current app language at the top
		final String currentAppLanguage = SettingsManager.getInstance().language.getLocale().getLanguage();
		final LocalizedString activeLanguage = LanguageUpdates.forLanguageCode(currentAppLanguage);
		// The probe's languageCode is ignored by equals, which compares only the outer activity and
		// localizedName, so an empty code still matches.
		final int currentLanguageIndex = languages.indexOf(new LanguageEntry("", activeLanguage));
		// The current language is added first and then removed so the sort below does not add it a
		// second time.
		if (currentLanguageIndex != -1)
		{
			addLanguageGroup(languages.get(currentLanguageIndex));
			languages.remove(currentLanguageIndex);
		}
		else
			Log.e(logTag, "Current language \"" + activeLanguage + "\" not found in possibilities");

		// Then sort the rest alphabetically
		Collections.sort(languages);
		for (final LanguageEntry language : languages)
			addLanguageGroup(language);

		// Set summary so that it goes to "currentVoices.size()"
		updateSummary(currentVoices.size());
		menuNavigator.registerMenu(languageList);
		// Item 1 is the first language group, because index 0 holds the summary item.
		menuNavigator.setAnchorOnScreen(languageList, languageList.getItems().get(1), 1);
	}

	/**
	 * Add a new group to the languageList given a language entry
	 */
	public final void addLanguageGroup(final LanguageEntry languageEntry)
	{
		// Checked voices go to the front of the group in catalog order and unchecked ones follow;
		// for example A (unchecked), B (checked), C (checked) gives B, C, A. Building each
		// VoiceItem also fills selectedLocales for pre-checked voices.
		final LanguageGroup group = new LanguageGroup(languageEntry.localizedName);
		group.customTitle = CommonApplication.resourceHelper.getLocalized(R.string.language_update_select_voices);

		int selectedCount = 0;

		final TreeMap<LocalizedString, AppLocale> locales = voiceCatalog.localesByLanguage.get(languageEntry.languageCode);
		for (final Map.Entry<LocalizedString, AppLocale> entry : locales.entrySet())
		{
			final VoiceItem voiceItem = new VoiceItem(entry.getKey(), entry.getValue());
			if (voiceItem.checked)
			{
				// The parent is set by hand because the item goes straight into children at a
				// chosen position.
				voiceItem.setParent(group);
				group.children.add(selectedCount, voiceItem);
				++selectedCount;
			}
			else
				group.addChild(voiceItem);
		}

		// The count and the "(n)" title are only set when at least one voice in the group is
		// checked.
		if (selectedCount > 0)
		{
			group.selectedCount = selectedCount;
			group.updateTitle();
		}

		languageList.addChild(group);
	}

	/**
	 * Update summary item with available locales
	 */
	public final void updateSummary(final int selectedCount)
	{
		// A count of zero shows the "no voices selected" text instead of a number.
		if (selectedCount > 0)
			voicesSummary.title = CommonApplication.resourceHelper.getFormatted(
					R.string.language_update_voices_selected, selectedCount);
		else
		{
			voicesSummary.title = CommonApplication.resourceHelper.getLocalized(R.string.language_update_no_voices_selected);
		}
	}

	/**
	 * Returns the new locales to update.
	 */
	public final ArrayList<AppLocale> getNewLocales()
	{
		// Keeps only entries whose key is not an installed voice name, so pre-checked voices are
		// never installed again; for example currentVoices ["Anna"] and selectedLocales {"Anna"→A,
		// "v2"→B} give [B].
		final ArrayList<AppLocale> newSelectedLocales = new ArrayList<>();

		for (final Map.Entry<String, AppLocale> selectedLocaleEntry : selectedLocales.entrySet())
		{
			if (!currentVoices.contains(selectedLocaleEntry.getKey()))
				newSelectedLocales.add(selectedLocaleEntry.getValue());
		}

		return newSelectedLocales;
	}

	/**
	 * Returns the voices to uninstall.
	 */
	public final ArrayList<String> getUninstallVoices()
	{
		// Unchecking a pre-checked voice removes its entry by value, so that voice name is no
		// longer a key and is listed here for removal.
		final ArrayList<String> uninstallVoices = new ArrayList<>();
		for (final String s : currentVoices)
		{
			if (selectedLocales.get(s) == null)
				uninstallVoices.add(s);
		}
		return uninstallVoices;
	}

	/**
	 * Confirms the selected locales.
	 */
	public final void confirmSelection()
	{
		// With nothing selected an info dialog opens and the activity stays open.
		if (selectedLocales.size() == 0)
		{
			final Intent intent = new Intent(this, InfoDialogActivity.class);
			intent.putExtra("MessageString", R.string.language_update_error_select_voices);
			startActivity(intent);
		}
		else if (!getUninstallVoices().isEmpty())
		{
			// Any voice to remove needs confirmation; result 102 from the dialog continues in
			// onActivityResult.
			final Intent intent = new Intent(this, QuestionActivity.class);
			intent.putExtra("QuestionInt",
					R.string.language_update_confirm1_replace_voices);
			intent.putExtra("QuestionSecondLineInt",
					R.string.language_update_confirm2_replace_voices);

			startActivityForResult(intent, REQUEST_CODE_CONFIRM_UPDATE);
		}
		else
		{
			// Start the update
			startUpdate(getNewLocales());
		}
	}

	/**
	 * Finishes when there is nothing to install or remove, and defers to a dialog when updates are
	 * already registered; otherwise it registers one remote UpdateInfo per locale and opens
	 * UpdateActivity with the names to remove.
	 */
	public final void startUpdate(final ArrayList<AppLocale> locales)
	{
		final Intent intent = new Intent(this, UpdateActivity.class);
		final ArrayList<UpdateInfo> updateInfos = new ArrayList<>();

		final ArrayList<String> uninstallVoices = getUninstallVoices();

		if (locales.isEmpty() && uninstallVoices.isEmpty())
		{
			finish();
			return;
		}

		// Registered updates block the voice change; the dialog's answer comes back under request
		// code 8745.
		if (UpdateStatus.hasInfos())
		{
			final Intent dialogIntent = new Intent(getApplicationContext(), QuestionActivity.class);
			dialogIntent.putExtra("QuestionInt", R.string.voice_change_not_allowed_line1);
			dialogIntent.putExtra("QuestionSecondLineInt",
					R.string.voice_change_not_allowed_line2);
			dialogIntent.putExtra("AbortOptionInt", R.string.settings_cancel);
			dialogIntent.putExtra("InstallOptionInt", R.string.ota_update_install);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(dialogIntent, 8745);
			return;
		}

		if (!locales.isEmpty()) // There are voices to install
		{
			// Register the voice updates
			for (final AppLocale localeToUpdate : locales)
			{
				// Set update parameters
				final Build build = localeToUpdate.getUpdateBuild(UpdateCheck.getDeviceCompatibilityGroup());
				final String currentPath = build.path;
				// Splits the build path after its last '/': "a/b/v.zip" gives path "a/b/" and
				// filename "v.zip"; with no '/' the index is 0, so the path is empty and the
				// filename is the whole string.
				final int fileIndex = currentPath.lastIndexOf('/') + 1;

				final UpdateInfo info = new UpdateInfo();
				info.isLocal = false;
				info.path = currentPath.substring(0, fileIndex);
				info.filename = currentPath.substring(fileIndex);
				// The variant is stored in signature, the fixed text "Voices" in md5 and the build
				// number in name.
				info.signature = localeToUpdate.variant;
				info.md5 = "Voices";
				info.name = build.buildNumber;
				updateInfos.add(info);
			}

			UpdateStatus.getHolder().setAvailableUpdates(this, updateInfos,
					UpdateStatus.FOUND_REMOTE_APPS);
		}
		if (!uninstallVoices.isEmpty())
		{
			// Set voices to uninstall
			intent.putStringArrayListExtra(EXTRA_UNINSTALL_VOICES, uninstallVoices);
		}

		setActivityState(CommonActivity.ActivityState.READY);

		SpeechManager.ensureTtsService();

		// Marks the update as a voice change for UpdateActivity.
		intent.putExtra("voicesChange", true);
		startActivityForResult(intent, REQUEST_CODE_UPDATE);
	}

	@Override
	public <T extends View> T findViewById(final int id)
	{
		return super.findViewById(id);
	}

	/**
	 * The superclass finish runs first, then the temporary appcast file is deleted once; clearing
	 * the field keeps a second finish from trying again.
	 */
	@Override
	public void finish()
	{
		super.finish();
		if (appcastFile != null && appcastFile.exists())
		{
			appcastFile.delete();
			appcastFile = null;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_UPDATE:
				// Result 5678 reruns startUpdate with the current new locales; any other result
				// forwards the returned intent, if any, and finishes.
				if (resultCode == 5678)
				{
					startUpdate(getNewLocales());
				}
				else
				{
					if (data != null)
						startActivity(data);
					finish();
				}
				break;

			case REQUEST_CODE_CONFIRM_UPDATE:
				// 102 is the confirm answer; any other answer finishes without updating.
				if (resultCode == 102)
					startUpdate(getNewLocales());
				else
					finish();
				break;

			case 8745:
				// 102 opens the update check with installation pre-approved; the activity finishes
				// whatever the answer.
				if (resultCode == 102)
				{
					// The user requested installation, so open the update check.
					Log.i(logTag, "User requested installation");
					final Intent intent = new Intent(this, UpdateCheckActivity.class);
					intent.putExtra("updatePreApproved", true);
					startActivity(intent);
				}
				finish();
				break;

			default:
				break;
		}

		// Runs for every request code, after the handling above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// MenuItems Implementation
	// =========================================================================

	public class LanguageEntry implements Comparable
	{
		public final String          languageCode;
		public final LocalizedString localizedName;

		public LanguageEntry(final String languageCode, final LocalizedString localizedName)
		{
			this.languageCode = languageCode;
			this.localizedName = localizedName;
		}

		/**
		 * Orders entries by spoken name, which sets the alphabetical order of language groups.
		 */
		@Override
		public int compareTo(final Object that)
		{
			return this.localizedName.speech.compareTo(((LanguageEntry) that).localizedName.speech);
		}

		@Override
		public boolean equals(final Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			final LanguageEntry other = (LanguageEntry) obj;
			if (!getOuter().equals(other.getOuter())) return false;
			if (this.localizedName == null)
			{
				if (other.localizedName != null) return false;
			}
			else if (!this.localizedName.equals(other.localizedName)) return false;
			return true;
		}

		/**
		 * Uses the same fields as equals, the outer activity and localizedName, so equal entries
		 * hash alike.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuter().hashCode();
			result = prime * result + ((this.localizedName == null) ? 0 : this.localizedName.hashCode());
			return result;
		}

		private LanguageSelectionActivity getOuter()
		{
			return LanguageSelectionActivity.this;
		}
	}

	public class LanguageGroup extends ArrowMenuItem
	{
		/**
		 * Number of checked voices, set by addLanguageGroup and changed by VoiceItem.activate.
		 */
		public int             selectedCount = 0;
		public LocalizedString language;

		public LanguageGroup(final LocalizedString language)
		{
			super(language);
			this.language = language;
		}

		/**
		 * After the base count, speaks each checked child's spoken title cut just after the space
		 * before its last " (": "Anna (US)" gives "Anna ". A title without " (" gives index 0, so
		 * only the separator is added.
		 */
		@Override
		public void announceCount(final TtsApi ttsApi, final int numChildren)
		{
			super.announceCount(ttsApi, numChildren);
			if (selectedCount > 0)
			{
				// Create selectedCountString
				final String selectedCountString = CommonApplication.resourceHelper
						.getString(R.string.language_update_item_selected);
				final StringBuilder selectedVoices = new StringBuilder();

				for (final MenuItem child : getItems())
				{
					if (child.isChecked())
					{
						final String speech = child.getTitleText().speech;
						final int index = speech.lastIndexOf(" (") + 1; // +1 for space
						selectedVoices.append(speech, 0, index).append(", ");
					}
				}

				ttsApi.speak(String.format(selectedCountString, selectedVoices.toString()), false,
						Interruptibility.UNINTERRUPTIBLE_IN_CONTEXT);
			}
		}

		/**
		 * Adds the count to the spoken title only, leaving the display text as is; for example
		 * "English" with 2 becomes "English (2)".
		 */
		public final void updateTitle()
		{
			if (selectedCount > 0)
			{
				title = new LocalizedString(language.speech + " (" + selectedCount + ")",
						language.display);
			}
			else
				title = language;
		}

		/**
		 * Equality and hashCode both depend only on the language name.
		 */
		@Override
		public boolean equals(final Object o)
		{
			if (this == o) return true;
			if ((o == null) || (LanguageGroup.class != o.getClass())) return false;
			final LanguageGroup other = (LanguageGroup) o;
			return language.equals(other.language);
		}

		@Override
		public int hashCode()
		{
			return language.hashCode() + 31;
		}

		/**
		 * Both branches speak the content description; with a selection a second, non-interrupting
		 * utterance gives the count.
		 */
		@Override
		public void speak(final TtsClientApi ttsApi, final boolean interrupt)
		{
			if (selectedCount > 0)
			{
				final String toSpeak = this.getContentDescription();
				ttsApi.speak(toSpeak, interrupt, Interruptibility.INTERRUPTIBLE);

				ttsApi.speak(String.format(
						CommonApplication.resourceHelper.getString(R.string.language_update_item_selected),
						selectedCount), false, Interruptibility.INTERRUPTIBLE);
			}
			else
			{
				final String toSpeak = this.getContentDescription();
				ttsApi.speak(toSpeak, interrupt, Interruptibility.INTERRUPTIBLE);
			}
		}
	}

	public class VoiceItem extends CheckboxMenuItem
	{
		public final AppLocale locale;

		/**
		 * Checks the item when its display title contains any installed voice name and records the
		 * locale under that name, so building items fills selectedLocales as a side effect;
		 * several matching names add several keys.
		 */
		public VoiceItem(final LocalizedString localizedTitle, final AppLocale locale)
		{
			super(localizedTitle);
			this.locale = locale;
			for (final String currentVoice : currentVoices)
			{
				if (localizedTitle.display.contains(currentVoice))
				{
					checked = true;
					selectedLocales.put(currentVoice, locale);
				}
			}

			action = MenuNavigator.SCROLL_ACTION;
		}

		/**
		 * Unchecking removes every entry holding this locale, whichever key it has. The parent
		 * group is taken from the current menu, so this relies on activation happening inside the
		 * voice's own group.
		 */
		@Override
		public boolean activate(final boolean reverse)
		{
			if (checked)
			{
				selectedLocales.values().removeAll(Collections.singleton(locale));
				final LanguageGroup parent = (LanguageGroup) menuNavigator.currentMenu;
				--parent.selectedCount;
				parent.updateTitle();
				checked = false;
			}
			else
			{
				// The limit of four counts selections across all languages; on reaching it a toast
				// shows and the check is refused.
				if (selectedLocales.size() >= 4)
				{
					final LocalizedString localizedString = CommonApplication.resourceHelper
							.getLocalized(R.string.language_update_error_maximum_voices);
					new ToastManager().show(localizedString, ToastDuration.LONG, ToastPosition.CENTERED);
					return false;
				}

				selectedLocales.put(locale.variant, locale);

				final LanguageGroup parent = (LanguageGroup) menuNavigator.currentMenu;
				++parent.selectedCount;
				parent.updateTitle();
				checked = true;
			}

			return true;
		}

		/**
		 * Speaks the checked state instead of the voice name.
		 */
		@Override
		public LocalizedString getCurrentTitle()
		{
			if (checked)
				return CommonApplication.resourceHelper.getLocalized(R.string.settings_checked);
			else
				return CommonApplication.resourceHelper.getLocalized(R.string.settings_unchecked);
		}
	}

	@Override
	public void handleOkPressed()
	{
		confirmSelection();
	}

	@Override
	public void onBackPressed()
	{
		// Back from the top list acts like OK; back from a group first refreshes the summary
		// count, then leaves the group.
		if (menuNavigator.currentMenu == languageList)
			confirmSelection();
		else
		{
			updateSummary(selectedLocales.size());
			super.onBackPressed();
		}
	}
}
