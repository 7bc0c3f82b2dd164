/*
 * Keeps the app language as a language tag string, defaulting to the current default locale's tag.
 * applyLocale sets the JVM default locale and the app resources' locale and layout direction, then
 * tells each registered Refreshable to refresh. Calling refresh on this object forwards the same
 * notice to those listeners.
 */
package app.settings.prefs2;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.common.observe.CollectionDispatcher;
import app.preferences.Refreshable;

import com.tallavia.prodigi.common.application.CommonApplication;

import java.util.Locale;

public class LanguagePref extends StringPref implements Refreshable {
    public final CollectionDispatcher<Refreshable> listeners;

    public LanguagePref(SharedPreferences prefs) {
        super(prefs, "listLanguagePref", null);
        listeners = new CollectionDispatcher<Refreshable>(false) {
            @Override
            public void handleItem(Refreshable item) {
                // Each dispatched listener is refreshed in turn.
                item.refresh();
            }
        };
        value = Locale.getDefault().toLanguageTag(); // default
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(getValue());
    }

    /**
     * The whole tag must match, so "ar" or "ar-EG" gives false.
     */
    public boolean isArabic() { return getValue().equals("ar-SA"); }

    public void applyLocale() {
        Locale locale = getLocale();
        // Returns early only when both the default locale and the resources configuration already
        // match; if either differs, both are set again and listeners are notified.
        if (Locale.getDefault().equals(locale)) {
            if (CommonApplication.resourceHelper.getConfiguration().locale.equals(locale)) {
                return;
            }
        }
        Locale.setDefault(locale);
        Resources resources = CommonApplication.resourceHelper;
        // Works on a copy of the current configuration and then applies it through
        // updateConfiguration.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        listeners.dispatchAll();
    }

    @Override
    public void refresh() {
        listeners.dispatchAll();
    }
}
