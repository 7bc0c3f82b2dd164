package com.tallavia.updateservice.appcast;

import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Channel {

    public static final String SYSTEM_CHANNEL_TITLE = "System";
    public static final String PRODIGI_VOICES_CHANNEL_TITLE = "Voices";
    public static final String ICATCH_CHANNEL_TITLE = "iCatch";

    @Attribute
    public String title;

    @Element(required = false)
    public String description;

    @ElementList(type = AppLocale.class)
    public List<AppLocale> locales = new LinkedList<AppLocale>();

    /**
     * Get an AppLocale for the given locale form the locales struct.
     *
     * @param locale the locale want to be retrieved.
     * @return the AppLocale corresponding to the given locale or `null` if no
     * AppLocale have been found.
     */
    public AppLocale getAppLocale(Locale locale) {

        // The first compatible entry wins, so a wildcard locale placed early hides more specific
        // ones after it.
        for (AppLocale appLocale : locales) {
            if (appLocale.isCompatibleWith(locale)) {
                return appLocale;
            }
        }

        Log.w(Channel.class.getName(), "Locale " + locale + " not found");
        return null;
    }
}
