/*
 * Parses a fixed appcast XML into Appcast with Simple XML's Persister. It takes the System
 * channel's en-US locale and checks getUpdateBuild, which matches a build to the device group and
 * returns it only when it is newer than the given version.
 */
package com.tallavia.updateservice.appcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.update.Version;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
// the layer needs no app start; the plain Application keeps the app's own start out of it
@Config(application = android.app.Application.class)
public class AppcastTest {

    /**
     * Two builds whose group lists do not overlap, so each device group in 1 to 4 matches exactly
     * one build.
     */
    private static final String APPCAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<appcast version=\"4.2\">\n"
            + "  <signature>c2ln</signature>\n"
            + "  <channel title=\"System\">\n"
            + "    <description>System update</description>\n"
            + "    <locales><appLocale language=\"en\" country=\"US\">\n"
            + "      <build buildNumber=\"20240611\" path=\"http://updates.example/ota/a.zip\" deviceGroups=\"1,2\" />\n"
            + "      <build buildNumber=\"20240501\" path=\"http://updates.example/ota/b.zip\" deviceGroups=\"3,4\" />\n"
            + "    </appLocale></locales>\n"
            + "  </channel>\n"
            + "</appcast>\n";

    /** The System channel gives the newest build of the device's group, and only if newer. */
    @Test
    public void systemUpdateForDeviceGroup() throws Exception {
        Appcast appcast = new Persister().read(Appcast.class, APPCAST);
        AppLocale locale = appcast.getChannel("System").getAppLocale(Locale.US);

        // Group 3 appears only in the 20240501 build, which is newer than 20240401, so that build
        // is returned.
        Build build = locale.getUpdateBuild(3, "unknown", new Version("20240401"));
        assertEquals("20240501", build.buildNumber);
        assertEquals("http://updates.example/ota/b.zip", build.path);

        // An equal version gives null, so only a strictly newer build counts.
        assertNull(locale.getUpdateBuild(3, "unknown", new Version("20240501")));
        // Group 5 is in neither list, so no build matches.
        assertNull(locale.getUpdateBuild(5, "unknown", new Version("20240401")));
    }
}
