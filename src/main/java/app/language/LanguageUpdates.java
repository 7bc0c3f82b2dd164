/*
 * Maps a two-letter language code to the localized string announcing an update for that language,
 * using the shared resource helper. Codes are matched case-insensitively. "XX" and unknown codes
 * both yield LocalizedString.EMPTY, and only unknown codes log a warning.
 */
package app.language;

import android.util.Log;

import app.speech.verbosity.LocalizedString;
import app.speech.verbosity.ProdigiResources;

import com.tallavia.prodigi.common.application.CommonApplication;
import com.tallavia.prodigiupdater.R;

import java.util.Locale;

public class LanguageUpdates {

    /**
     * Log tag for the unsupported-language warning.
     */
    public static final String TAG = "c.c.b.a.f.a";

    /**
     * Returns the localized language-update string for the given language code.
     */
    public static LocalizedString forLanguageCode(String language) {
        // Resources come from the application-wide static helper, so it must be set before the
        // first call.
        ProdigiResources resources = CommonApplication.resourceHelper;
        // Uppercasing with Locale.ROOT keeps matching independent of the device locale. A Turkish
        // default locale would uppercase "i" to a dotted capital and miss "IT" or "FI". A null
        // code throws here.
        switch (language.toUpperCase(Locale.ROOT)) {
            case "DE":
                return resources.getLocalized(R.string.language_update_german);
            case "FR":
                return resources.getLocalized(R.string.language_update_french);
            case "NL":
                return resources.getLocalized(R.string.language_update_dutch);
            case "IT":
                return resources.getLocalized(R.string.language_update_italian);
            case "EN":
                return resources.getLocalized(R.string.language_update_english);
            case "TR":
                return resources.getLocalized(R.string.language_update_turkish);
            case "ES":
                return resources.getLocalized(R.string.language_update_spanish);
            case "FO":
                return resources.getLocalized(R.string.language_update_faroese);
            case "FI":
                return resources.getLocalized(R.string.language_update_finnish);
            case "DA":
                return resources.getLocalized(R.string.language_update_danish);
            // The codes NO, NB and NN all resolve to the same Norwegian string.
            case "NO":
                return resources.getLocalized(R.string.language_update_norwegian);
            case "NB":
                return resources.getLocalized(R.string.language_update_norwegian);
            case "NN":
                return resources.getLocalized(R.string.language_update_norwegian);
            case "SV":
                return resources.getLocalized(R.string.language_update_swedish);
            case "RU":
                return resources.getLocalized(R.string.language_update_russian);
            case "PL":
                return resources.getLocalized(R.string.language_update_polish);
            case "PT":
                return resources.getLocalized(R.string.language_update_portuguese);
            case "AR":
                return resources.getLocalized(R.string.language_update_arabic);
            case "KO":
                return resources.getLocalized(R.string.language_update_korean);
            // ZH resolves to the Mandarin string.
            case "ZH":
                return resources.getLocalized(R.string.language_update_mandarin);
            case "JA":
                return resources.getLocalized(R.string.language_update_japanese);
            case "CS":
                return resources.getLocalized(R.string.language_update_czech);
            case "SL":
                return resources.getLocalized(R.string.language_update_slovenian);
            // XX yields an empty string without logging, unlike the default branch.
            case "XX":
                return LocalizedString.EMPTY;
            default:
                // Unknown codes are logged with the original, un-uppercased input and still return
                // an empty string rather than failing.
                Log.w(TAG, "Unsupported language " + language);
                return LocalizedString.EMPTY;
        }
    }
}
