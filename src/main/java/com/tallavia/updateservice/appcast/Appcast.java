package com.tallavia.updateservice.appcast;

import app.update.Version;

import java.util.LinkedList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Root of the update feed; unknown elements and attributes are ignored.
 */
@Root(strict=false)
public class Appcast {

    // Shared preference keys
    public static final String KEY_BRANCH_NAME = "appcastBranchName";

    public static final String KEY_APPCAST_URL_OLD= "remoteAppcastUrlOld";
    public static final String KEY_APPCAST_URL = "remoteAppcastUrl";

    public static final String FILE_NAME = "appcast.xml";

    // minimum APP Version
    public static final Version MIN_VERSION = new Version(4,0);

    @Attribute
    public String version;

    @Element(required = false)
    public Branch branch;

    @Element(required = false)
    public Branch afterUpdate;

    @Element
    public String signature;

    @ElementList(inline = true, required = false, type = Channel.class)
    public List<Channel> channelList = new LinkedList<>();

    /**
     * Get a Channel form channelList struct.
     *
     * @param channelTitle the channel title.
     * @return the Channel or raise an exception if the Channel is
     * unknown.
     */
    public Channel getChannel(String channelTitle) {

        for (Channel channel : channelList) {
            if (channelTitle.equals(channel.title)) {
                return channel;
            }
        }
        // An unknown title throws instead of returning null, so callers must expect the exception.
        throw new RuntimeException("Channel \"" + channelTitle +"\" not found");
    }
}
