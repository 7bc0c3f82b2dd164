package com.tallavia.updateservice.appcast;

import app.update.Version;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class Build {

    /**
     * Unspecified constants, used when a build does not list its groups
     */
    public static final String UNSPECIFIED_DEVICE_GROUPS = "-1";
    public static final String UNSPECIFIED_CARD_GROUPS = "unknown";

    @Attribute
    public String buildNumber;

    @Attribute
    public String path;

    @Attribute(required = false)
    public long size = 0;

    @Attribute(required = false)
    public String relnotes;

    @Attribute(required = false)
    public String minAndroid;

    @Attribute(required = false)
    public String deviceGroups = UNSPECIFIED_DEVICE_GROUPS;

    @Attribute(required = false)
    public String cardGroups = UNSPECIFIED_CARD_GROUPS;

    /**
     * @return The version definied by this Build
     */
    public Version getVersion() {
        return new Version(buildNumber);
    }

    /**
     * @param currentDeviceGroup The device family, used to determine if a build is available for a
     * given device
     * @param currentStorageGroup The external storage group name
     * @return true if the build is compatible with this package and the Android storage system with
     * its cardGroups identifier list.
     */
    public boolean isCompatible(int currentDeviceGroup, String currentStorageGroup) {

        // Both group attributes are comma-separated lists. Example: deviceGroups "2,3" and
        // cardGroups "unknown" match device 3 with any storage.
        String currentGroup = Integer.toString(currentDeviceGroup);

        for (String group : deviceGroups.split(",")) {
            // A "-1" entry matches every device group, and "unknown" matches every storage group.
            if (currentGroup.equals(group) || group.equals(UNSPECIFIED_DEVICE_GROUPS)) {
                for (String card : cardGroups.split(",")) {
                    if (currentStorageGroup.equals(card) || card.equals(UNSPECIFIED_CARD_GROUPS)) {
                        return true;
                    }
                }
            }

        }

        return false;
    }
}
