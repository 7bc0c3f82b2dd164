package com.tallavia.updateservice.appcast;

import app.update.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Builds for one locale, matched against the device locale. Each lookup returns the first matching
 * build in document order, so the list must run from newest to oldest for "latest" to hold.
 */
@Root(strict = false)
public class AppLocale {

    @Attribute
    public String language;

    @Attribute
    public String country;

    @Attribute(required = false)
    public String variant = "";

    @ElementList(inline = true, type = Build.class)
    public List<Build> items = new LinkedList<>();

    /**
     * A language, country or variant of "xx" matches anything.
     */
    private static final String LOCALE_WILDCARD = "xx";

    /**
     *  Find the latest build compatible with this device and more recent than currentVersion.
     *
     * @param deviceGroup The device group family type
     * @param storage The storage card group currently mounted
     * @param currentVersion The version of the installed package
     * @return If found, the latest remote build newer than the current one, null otherwise
     */
    public Build getUpdateBuild(int deviceGroup, String storage, Version currentVersion) {
        for (Build build : items) {
            if (build.isCompatible(deviceGroup, storage)
                    && (build.getVersion().compareTo(currentVersion) > 0)) {
                return build;
            }
        }
        return null;
    }

    /**
     * Find the latest build compatible with this device.
     *
     * @param storage The storage system on the device.
     */
    public Build getUpdateBuild(int deviceGroup, String storage) {
        for (Build build : items) {
            if (build.isCompatible(deviceGroup, storage)) {
                return build;
            }
        }
        return null;
    }

    /**
     * Get the latest build compatible with device, assuming an unspecified storage.
     */
    public Build getUpdateBuild(int deviceGroup) {
        for (Build build : items) {
            if (build.isCompatible(deviceGroup, Build.UNSPECIFIED_CARD_GROUPS)) {
                return build;
            }
        }
        return null;
    }

    /**
     * @param currentVersion The build of the package
     * @param storage The storage card group currently mounted
     * @param deviceGroup The device group family type (tablet families)
     *
     * @return the most recent compatible downgrade build
     */
    public Build getDowngradeBuild(int deviceGroup, String storage, Version currentVersion) {
        for (Build build : items) {
            // Takes the first compatible build older than currentVersion; with newest-first order
            // that is the closest downgrade.
            if (build.isCompatible(deviceGroup, storage)
                    && (build.getVersion().compareTo(currentVersion) < 0)) {
                return build;
            }
        }

        return null;
    }

    /**
     * @param locale to check for compatibility
     * @return true if this AppLocale matches the language specified in Locale argument
     */
    public boolean isCompatibleWith(Locale locale) {

        Locale me = getLocale();

        // A wildcard language matches every locale, whatever the country and variant.
        if (this.language.equalsIgnoreCase(LOCALE_WILDCARD)) {
            return true;
        }

        // Comparison uses display names in the default locale, not the raw codes.
        if (me.getDisplayLanguage().equals(locale.getDisplayLanguage())) {
            if (this.country.equalsIgnoreCase(LOCALE_WILDCARD)) {
                return true;
            } else if (me.getDisplayCountry().equals(locale.getDisplayCountry())) {
                // A requested locale without a variant matches any variant here.
                if (locale.getVariant().isEmpty() ||
                        this.variant.equalsIgnoreCase(LOCALE_WILDCARD) ||
                        me.getVariant().equalsIgnoreCase(locale.getVariant())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the Locale given by this language, country and variant; a language of "xx" gives
     * Locale.getDefault()
     */
    public Locale getLocale() {
        if (this.language.equalsIgnoreCase(LOCALE_WILDCARD)) {
            return Locale.getDefault();
        }
        return new Locale(this.language, this.country, this.variant);
    }
}
