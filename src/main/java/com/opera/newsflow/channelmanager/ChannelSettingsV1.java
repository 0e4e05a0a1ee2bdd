/*
 * Gson mapping of the older saved channel list, read during initialize for migration. Only each
 * entry's alias is used, as a channel id.
 */
package com.opera.newsflow.channelmanager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChannelType;

class ChannelSettingsV1 {
    static class Channel {
        @Expose @SerializedName("type") ChannelType type = null;
        @Expose @SerializedName("id") String channelId = null;
        @Expose @SerializedName("name") String name = null;
        @Expose @SerializedName("alias") String alias = null;
    }

    @Expose @SerializedName("channels") final List<Channel> channels = new ArrayList<>();
}
