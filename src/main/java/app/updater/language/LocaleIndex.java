/*
 * Groups a channel's locales by language code. Each language holds a TreeMap keyed by a display
 * name built from the variant and the display country. Locales without a variant are left out.
 */
package app.updater.language;

import app.speech.verbosity.LocalizedString;

import com.tallavia.updateservice.appcast.AppLocale;
import com.tallavia.updateservice.appcast.Channel;

import java.util.HashMap;
import java.util.TreeMap;

public class LocaleIndex {

    public final HashMap<String, TreeMap<LocalizedString, AppLocale>> localesByLanguage = new HashMap<String, TreeMap<LocalizedString, AppLocale>>();

    public LocaleIndex(final Channel channel) {

        for (AppLocale locale : channel.locales) {
            if (locale.variant == null) {
                // A locale without a variant is skipped; later locales are still indexed.
                continue;
            }
            if (!localesByLanguage.containsKey(locale.language)) {
                localesByLanguage.put(locale.language, new TreeMap<LocalizedString, AppLocale>());
            }
            // For example, variant "Standard" with display country "France" gives "Standard
            // (France)", used as both arguments of the LocalizedString.
            final String name = locale.variant + " (" + locale.getLocale().getDisplayCountry() + ")";
            final LocalizedString localizedString = new LocalizedString(name, name);
            // A later locale whose key compares equal in the TreeMap replaces the earlier one.
            localesByLanguage.get(locale.language).put(localizedString, locale);
        }
    }
}
