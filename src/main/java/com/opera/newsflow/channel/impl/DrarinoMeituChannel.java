/*
 * Presents one channel that fans out into three album sub-channels described by a pushed
 * configuration. refresh loads and validates that configuration, falling back to predefined
 * content when needed. It then builds one AlbumChannel per sub-channel and starts each one.
 * Results reach this channel's own listeners only from the sub-channel matching the current
 * channel id. That id starts as the first sub-channel's and can be changed with setChannelId; it
 * also picks the sub-channel that hasMore, isLoading, setEnabled and release delegate to. Listener
 * registration and delegation only act between a successful refresh and the next loadMore, which
 * tears all sub-channels down.
 */
package com.opera.newsflow.channel.impl;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AlbumChannel;
import unnamed.ChannelConfig;
import unnamed.ChannelContract;
import unnamed.DefaultChannel;

/**
 * It's a delegate wrapper around one AlbumChannel per configured sub-channel.
 */
public class DrarinoMeituChannel extends DefaultChannel {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * One sub-channel entry. isValid keeps it only if id, name and request_id are non-empty;
     * file_name is carried but not checked.
     */
    public static class MeituSubChannelCfg {
        @Expose
        @SerializedName("id")
        public String channelId;

        @Expose
        @SerializedName("name")
        public String name;

        @Expose
        @SerializedName("request_id")
        public String requestId;

        @Expose
        @SerializedName("file_name")
        public String fileName;
    }

    /**
     * Root of the pushed JSON. Gson fills the list under "resources", and isValid then trims it in
     * place.
     */
    public static class MeituConfig {
        @Expose
        @SerializedName("resources")
        final List<MeituSubChannelCfg> subChannels;

        MeituConfig() {
            this.subChannels = new ArrayList<>();
        }

        /**
         * Trims subChannels in place to the first three entries that have a non-empty id, name and
         * request id and whose id and request id have not been seen before. Every other entry is
         * removed. For example, with five entries where the second repeats the first's id, the
         * second is removed, the first, third and fourth are kept, and the fifth is removed as
         * surplus. Returns true only when exactly three remain, so fewer usable entries fail the
         * whole config.
         */
        boolean isValid() {
            Set<String> channelIdSet = new HashSet<>();
            Set<String> requestIdSet = new HashSet<>();

            int index = 0;
            for (Iterator<MeituSubChannelCfg> it = subChannels.listIterator(); it.hasNext(); ) {
                MeituSubChannelCfg channel = it.next();
                // index counts kept entries, so once three are kept every later entry is dropped.
                if (index < 3) {
                    if (!TextUtils.isEmpty(channel.channelId) && !TextUtils.isEmpty(channel.name) && !TextUtils.isEmpty(channel.requestId) && !channelIdSet.contains(channel.channelId)
                            && !requestIdSet.contains(channel.requestId)) {
                        channelIdSet.add(channel.channelId);
                        requestIdSet.add(channel.requestId);
                        ++index;
                    } else {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }

            return subChannels.size() == 3 ? true : false;
        }
    }

    /**
     * Sub-channels keyed by their configured id; refresh fills this map and loadMore empties it.
     */
    private HashMap<String, AlbumChannel> channels = new HashMap<>();
    /**
     * Listeners of this wrapper, not of the sub-channels; they receive only the current
     * sub-channel's results.
     */
    private List<ChannelContract.ChannelListener> listeners = new ArrayList<>();
    /**
     * Id of the current sub-channel. Forwarding matches it case-insensitively against sub-channel
     * ids, but delegation looks it up exactly in channels.
     */
    private String channelId;

    public static DrarinoMeituChannel create2(ChannelConfig config) {
        return new DrarinoMeituChannel(config);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public ChannelContract getCurrentChannel() {
        return channels.get(channelId);
    }

    /**
     * Returns the live trimmed list, or null until a configuration has loaded.
     */
    public List<MeituSubChannelCfg> getSubChannels() {
        return config2 != null ? config2.subChannels : null;
    }

    private MeituConfig config2;

    public DrarinoMeituChannel(ChannelConfig config) {
        super(config);
    }

    /**
     * Reads the pushed Meitu config file and stores the parsed result in config2. Any exception
     * yields false, and the stream is closed in every case.
     */
    private boolean loadConfig() {
        FileInputStream in = null;
        try {
            in = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.MEITU_CONFIG);
            String data = IOUtils.readString(in);
            config2 = parseConfig(data);
            return config2 != null;
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Returns null for malformed JSON, a null result or a config that fails isValid.
     * ChannelManager also uses this to accept or reject newly pushed Meitu configs.
     */
    public static MeituConfig parseConfig(String configJson) {
        try {
            MeituConfig config = gson.fromJson(configJson, MeituConfig.class);
            if (config != null && config.isValid()) {
                return config;
            }
        } catch (Exception e) {
            // pass
        }
        return null;
    }

    @Override
    public void refresh() {
        // A loaded channel keeps its sub-channels. Only loadMore resets the loaded flag, so that a
        // later refresh rebuilds them.
        if (isLoaded()) {
            return;
        }

        boolean result = false;
        // When content must be redeployed, the current pushed file is skipped; the predefined one
        // is deployed and read instead.
        if (!SettingsManager.getInstance().needsContentRedeploy(SystemUtil.getContext())) {
            result = loadConfig();
        }

        if (!result) {
            // load predefined default config file
            DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.MEITU_CONFIG);
            result = loadConfig();
        }

        // On failure
        if (!result) {
            setLoaded(false);
            return;
        }

        // isValid guarantees three sub-channels, so index 0 exists; the first one starts as
        // current.
        channelId = config2.subChannels.get(0).channelId;
        for (final MeituSubChannelCfg subChannel : config2.subChannels) {
            // Each sub-channel copies the wrapper's config but takes its own id and request id,
            // with the two category id lists left null.
            AlbumChannel channel = new AlbumChannel(new ChannelConfig(
                    getConfig().sourceType,
                    getConfig().name,
                    getConfig().type,
                    subChannel.channelId,
                    subChannel.requestId,
                    getConfig().continuous,
                    getConfig().clientAd,
                    getConfig().clientAdDetail,
                    null,
                    null), this);
            channel.refresh();
            channel.addListener(new ChannelContract.EmptyCallback() {
                @Override
                public void onResultWithFlag(boolean loadFinished, boolean hasMore, ChannelContract.ResultPage page) {
                    // Only the current sub-channel's results reach listeners; the other
                    // sub-channels have refresh called but stay silent.
                    if (channel.getId().equalsIgnoreCase(channelId)) {
                        notifyListenersExtended(loadFinished, hasMore, page);
                    }
                }

                @Override
                public void onResult(boolean loadFinished, ChannelContract.ResultPage page) {
                    if (channel.getId().equalsIgnoreCase(channelId)) {
                        notifyListeners(loadFinished, page);
                    }
                }
            });
            channels.put(subChannel.channelId, channel);
        }

        setLoaded(true);
    }

    @Override
    public void loadMore() {
        if (!isLoaded()) {
            return;
        }

        // Clears each sub-channel's listeners before calling its loadMore, then drops them all and
        // marks this wrapper unloaded. Every later delegating call is a no-op until refresh
        // succeeds again.
        for (Map.Entry<String, AlbumChannel> entry : channels.entrySet()) {
            AlbumChannel channelImpl = entry.getValue();
            channelImpl.clearListeners();
            channelImpl.loadMore();
        }
        channels.clear();
        setLoaded(false);
    }

    @Override
    public void addListener(ChannelContract.ChannelListener listener) {
        // Listeners added before a successful refresh are ignored, so callers must register after
        // loading.
        if (!isLoaded()) {
            return;
        }
        listeners.add(listener);
    }

    @Override
    public void removeListener(ChannelContract.ChannelListener listener) {
        if (!isLoaded()) {
            return;
        }
        listeners.remove(listener);
    }

    @Override
    public boolean hasMore() {
        if (!isLoaded()) {
            return false;
        }
        return channels.get(channelId).hasMore();
    }

    @Override
    public boolean isLoading() {
        if (!isLoaded()) {
            return false;
        }
        return channels.get(channelId).isLoading();
    }

    @Override
    public void clear() {
        // Clearing only re-enables the current sub-channel.
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enable) {
        if (!isLoaded()) {
            return;
        }
        channels.get(channelId).setEnabled(enable);
    }

    @Override
    public void release() {
        if (!isLoaded()) {
            return;
        }

        channels.get(channelId).release();
    }

    private void notifyListenersExtended(boolean loadFinished, boolean hasMore, ChannelContract.ResultPage page) {
        for (ChannelContract.ChannelListener listener : listeners) {
            listener.onResultWithFlag(loadFinished, hasMore, page);
        }
    }

    /**
     * Also invoked by sub-channel callbacks; it walks the shared listeners list in registration
     * order.
     */
    public void notifyListeners(boolean loadFinished, ChannelContract.ResultPage page) {
        for (ChannelContract.ChannelListener listener : listeners) {
            listener.onResult(loadFinished, page);
        }
    }

}
