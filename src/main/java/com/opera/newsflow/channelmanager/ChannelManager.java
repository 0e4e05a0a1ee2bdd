/*
 * Keeps the ordered list of news-flow channels shown to the user and the table of channel
 * configurations they are built from. initialize runs once: it reads the pushed news configuration
 * or the preinstalled copy, picks a profile and fills channelConfigs from it. It then rebuilds the
 * channel list from saved ids (or legacy or default ids) and applies the profile's unseen
 * operations. updateChannels later replaces the list from user choices, and saveChannels persists
 * the ids and the last operation id to settings. The singleton also validates pushed news, Meitu
 * and recommend-card configs.
 */
package com.opera.newsflow.channelmanager;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opera.android.EventDispatcher;
import com.opera.android.card.ChannelGuideCard;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channel.impl.DrarinoMeituChannel;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdSourceFactory;
import unnamed.CardManager;
import unnamed.ChannelConfig;
import unnamed.ChannelContract;
import unnamed.ChannelGroup;
import unnamed.ChannelType;
import unnamed.NewsChannel;
import unnamed.NewsFlowChannel;
import unnamed.Novel17kChannel;

public class ChannelManager implements DrarinoPushedContentManager.Listener {
    private static ChannelManager instance = null;
    /**
     * Channel types createChannel can build; NewsConfigV2 drops channels of any other type during
     * validation.
     */
    private static final List<ChannelType> supportedTypes = Arrays.asList(
            ChannelType.DRARINO_NEWS,
            ChannelType.DRARINO_MEITU,
            ChannelType.DRARINO_JOKE,
            ChannelType.DRARINO_NOVEL_17K
    );

    /**
     * Id of the last operation applied.
     */
    private int lastOperation;

    /**
     * The active profile id.
     */
    private String profileName;


    /**
     * Guards initialize so the lists are built only once per instance.
     */
    private boolean initialized;

    /**
     * Root directory of legacy channel files, with one subfolder per provider type.
     */
    private final File channelFile = new File(SystemUtil.getContext().getFilesDir(), "channel");
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Channel id to config for every channel the chosen profile offers, in insertion order; filled
     * by applyProfile.
     */
    private volatile LinkedHashMap<String, ChannelConfig> channelConfigs;
    /**
     * Channels in display order. updateChannels replaces the list wholesale; initialize mutates it
     * in place.
     */
    private volatile ArrayList<ChannelContract> channels;

    /**
     * Each registered listener returns whether the pushed bytes parse into a valid config; the
     * news config uses this class's own onNewPushedContent.
     */
    private ChannelManager() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.NEWS_CONFIG_V2, this, new DrarinoPushedContentManager.JsonPreprocessor());
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.MEITU_CONFIG, new DrarinoPushedContentManager.Listener() {
            @Override
            public boolean onNewPushedContent(byte[] data) {
                String configJson = new String(data);
                return DrarinoMeituChannel.parseConfig(configJson) != null;
            }
        }, new DrarinoPushedContentManager.JsonPreprocessor());
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.RECOMMEND_CARD_CONFIG, new DrarinoPushedContentManager.Listener() {
            @Override
            public boolean onNewPushedContent(byte[] data) {
                String configJson = new String(data);
                return ChannelGuideCard.parseConfig(configJson) != null;
            }
        }, new DrarinoPushedContentManager.JsonPreprocessor());
    }

    public static boolean isSupportedType(ChannelType t) {
        return supportedTypes.contains(t);
    }

    /**
     * Lazily creates the singleton under a class lock, checking again inside the lock so that two
     * racing callers build only one instance.
     */
    public static ChannelManager getInstance() {
        if (instance == null) {
            synchronized (ChannelManager.class) {
                if (instance == null) {
                    instance = new ChannelManager();
                }
            }
        }
        return instance;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     * Rebuilds the list in the order of the given configs. An existing channel object is reused
     * when its id is already present; otherwise a new one is created and refreshed. Configs whose
     * type cannot be built are skipped. For example, with channels [a, b, c] and configs [c, d], c
     * is reused, d is created, and a and b receive loadMore as dropped channels. A repeated id
     * reuses the old channel only for its first occurrence.
     */
    public void updateChannels(List<ChannelConfig> channelConfigs, int position) {
        ArrayList<ChannelContract> customizeChannels = null;
        if (channelConfigs != null) {
            Map<String, ChannelContract> oldChannels = new HashMap<>(channels.size());
            for (ChannelContract channel : channels) {
                oldChannels.put(channel.getId(), channel);
            }

            customizeChannels = new ArrayList<>(channelConfigs.size());
            for (ChannelConfig config : channelConfigs) {
                if (oldChannels.containsKey(config.id)) {
                    customizeChannels.add(oldChannels.get(config.id));
                    oldChannels.remove(config.id);
                } else {
                    ChannelContract channel = createChannel(config);
                    if (channel != null) {
                        customizeChannels.add(channel);
                    }
                }
            }
            // The new list is swapped in and saved before dropped channels are shut down.
            channels = customizeChannels;

            saveChannels();

            for (ChannelContract channel : oldChannels.values()) {
                channel.loadMore();
            }

        }
        // Posted even when channelConfigs is null, carrying null channels and the requested
        // position.
        EventDispatcher.post(new ChannelGroup(customizeChannels, position));
    }

    /**
     * Reads the provider type from preferences, defaulting to the online configuration's value; a
     * stored string that is not an integer makes parseInt throw.
     */
    private static AdSourceFactory.AdSourceType getProviderType() {
        PreferenceManager preferences = new PreferenceManager("news_provider_type");

        return AdSourceFactory.AdSourceType.fromValue(
                Integer.parseInt(preferences.get("news_provider_type", OnlineConfiguration.getInstance().getConfig().homeNews.providerType))
        );
    }

    public void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        channels = new ArrayList<>();
        channelConfigs = new LinkedHashMap<>();

        AdSourceFactory.AdSourceType providerType = getProviderType();

        // old migrate
        File channelList = new File(channelFile, providerType.toString() + "/channel_list_v1");
        // Legacy channel list in an older format; the file is deleted whether or not parsing
        // succeeded, so it is read at most once.
        ChannelSettingsV1 legacyChannels = null;
        if (channelList.exists()) {
            try (FileReader reader = new FileReader(channelList)) {
                legacyChannels = gson.fromJson(reader, ChannelSettingsV1.class);
            } catch (Exception e) {
                // pass
            }
            channelList.delete();
        }

        // The pushed news config is preferred. If it is missing or fails normalize, the
        // preinstalled asset copy is parsed, and checkConfig throws if neither works.
        String configJson = FileUtils.readFileAsString(DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.NEWS_CONFIG_V2));
        NewsConfigV2 config = parseConfig(configJson);
        if (config == null) {
            config = parseConfig(FileUtils.readAssetFile(SystemUtil.getContext(), "preinstall/" + DrarinoPushedContentManager.PushedContentType.NEWS_CONFIG_V2 + "/" + DrarinoPushedContentManager.PushedContentType.NEWS_CONFIG_V2.getConfigFileName()));
        }
        checkConfig(config);

        boolean dirty = false;

        // A saved profile id is kept if it still has a weight. Otherwise chooseProfile picks one
        // and applyProfile saves the new id.
        profileName = SettingsManager.getInstance().getString("newsflow_channel_profile");
        lastOperation = SettingsManager.getInstance().getInt("newsflow_channel_last_operation");
        NewsConfigV2.Profile profile = config.chooseProfile(profileName);
        applyProfile(config, profile);

        // chosen channels
        List<String> channelIds = new ArrayList<>();
        // Saved ids are one comma-joined string written by saveChannels.
        String rawChannel = SettingsManager.getInstance().getString("newsflow_channels");
        if (!TextUtils.isEmpty(rawChannel)) {
            channelIds.addAll(Arrays.asList(rawChannel.split(",")));
        }
        // With no saved ids, legacy aliases are migrated and marked dirty so they get saved.
        // Otherwise this is a first run, using the profile's defaults, or the base provider's
        // defaults when the profile has none.
        if (channelIds.isEmpty()) {
            if (legacyChannels == null || legacyChannels.channels.isEmpty()) {
                // first run
                checkProfile(profile);
                NewsConfigV2.Provider baseProvider = config.findProvider(profile.baseProvider);
                if (!profile.defaults.isEmpty()) {
                    channelIds.addAll(profile.defaults);
                } else if (baseProvider != null) {
                    channelIds.addAll(baseProvider.defaults);
                }
            } else {
                dirty = true;
                for (ChannelSettingsV1.Channel channel : legacyChannels.channels) {
                    channelIds.add(channel.alias);
                }
            }
        }

        // Ids without a config in channelConfigs are silently skipped.
        rebuildChannels(config, channelIds);

        // Operations run after the list is rebuilt, so appends and removals act on the user's
        // current channels.
        dirty |= applyOperations(config, profile);

        if (dirty) {
            saveChannels();
        }

        CardManager.getInstance().init(SystemUtil.getContext());
    }

    private void checkProfile(NewsConfigV2.Profile profile) {
        if (profile == null) {
            throw new RuntimeException("profile is null!");
        }
    }

    private void checkConfig(NewsConfigV2 config) {
        if (config == null) {
            throw new RuntimeException("config is null!");
        }
    }

    /**
     * Applies, in list order, each profile operation whose id is above the last applied id.
     * Returns true if any such operation existed, even if it changed nothing. Appends skip
     * channels that are already listed or unknown. Removals only act at index 1 or later, so this
     * method never moves or removes the first channel. For example, with lastOperation 4 and
     * operation ids 3, 5 and 7, only 5 and 7 run and lastOperation becomes 7.
     */
    private boolean applyOperations(NewsConfigV2 config, NewsConfigV2.Profile profile) {
        boolean dirty = false;

        if (profile == null) {
            return false;
        }

        int newLastOperation = lastOperation;
        for (NewsConfigV2.Operation op : profile.operations) {
            if (op.id > lastOperation) {
                newLastOperation = Math.max(op.id, newLastOperation);
                switch (op.action) {
                    case append:
                        if (indexOf(op.channel) < 0) {
                            ChannelConfig channelConfig = channelConfigs.get(op.channel);
                            if (channelConfig != null) {
                                ChannelContract channel = createChannel(channelConfig);
                                if (channel != null) {
                                    // Positions 0 and 1 both insert at index 1, behind the first
                                    // channel. A position from 2 to size-1 inserts there; anything
                                    // else, including the default -1, appends at the end. With
                                    // five channels, position 3 inserts at index 3 and position 9
                                    // appends.
                                    if (op.position == 0 || op.position == 1) {
                                        channels.add(1, channel);
                                    } else if (op.position > 1 && op.position < channels.size()) {
                                        channels.add(op.position, channel);
                                    } else {
                                        channels.add(channel);
                                    }
                                }
                            }
                        }
                        break;
                    case remove:
                        int index = indexOf(op.channel);
                        if (index > 0) {
                            channels.remove(index);
                        }
                        break;
                }
                dirty = true;
            }
        }
        // lastOperation only advances when some operation ran; saveChannels persists it.
        if (dirty) {
            lastOperation = newLastOperation;
        }
        return dirty;
    }

    /**
     * Saves the profile id if it differs, then loads every channel of the profile's base provider
     * into channelConfigs. Each override then replaces or adds an entry built from the named
     * provider's channel with the same id. Overrides whose provider or channel is missing are
     * skipped.
     */
    private void applyProfile(NewsConfigV2 config, NewsConfigV2.Profile profile) {
        if (profile == null) {
            return;
        }
        NewsConfigV2.Provider baseProvider = config.findProvider(profile.baseProvider);
        if (!TextUtils.equals(profileName, profile.id)) {
            profileName = profile.id;
            SettingsManager.getInstance().setString("newsflow_channel_profile", profileName);
        }
        if (baseProvider != null) {
            for (NewsConfigV2.Channel channel : baseProvider.channels) {
                this.channelConfigs.put(channel.id, channel.toConfig(baseProvider.id, baseProvider.newsCatIds, baseProvider.videoCatIds));
            }
        }
        for (Map.Entry<String, AdSourceFactory.AdSourceType> entry : profile.overrides.entrySet()) {
            ChannelConfig config2 = config.buildChannelConfig(entry.getValue(), entry.getKey());
            if (config2 != null) {
                this.channelConfigs.put(entry.getKey(), config2);
            }
        }
    }

    /**
     * Clears channels and rebuilds them in the given id order. An empty id list gets the single
     * fallback id added, which also changes the caller's list.
     */
    private void rebuildChannels(NewsConfigV2 config, List<String> channelIds) {
        channels.clear();
        if (channelIds.isEmpty()) {
            channelIds.add("tuijian"); // Fall back to the recommended channel
        }
        for (String channelId : channelIds) {
            ChannelConfig channelConfig = channelConfigs.get(channelId);
            if (channelConfig != null) {
                ChannelContract channel = createChannel(channelConfig);
                if (channel != null) {
                    // The request id comparison ignores case.
                    if ("video".equalsIgnoreCase(channel.getConfig().requestId)) {
                        channel.getConfig().clientAd = "toutiao"; // hardcoded client ad
                    }
                    channels.add(channel);
                }
            }
        }
    }

    /**
     * Builds the channel class for the config's type and calls refresh on it, so every channel
     * returned here has already been refreshed. An unsupported type triggers Check.fail and yields
     * null.
     */
    private ChannelContract createChannel(ChannelConfig channelConfig) {
        ChannelContract channel;
        switch (channelConfig.type) {
            case DRARINO_NEWS:
                channel = NewsFlowChannel.create(channelConfig);
                break;
            case DRARINO_MEITU:
                channel = DrarinoMeituChannel.create2(channelConfig);
                break;
            case DRARINO_JOKE:
                channel = NewsChannel.create(channelConfig);
                break;
            case DRARINO_NOVEL_17K:
                channel = Novel17kChannel.create(channelConfig);
                break;
            default:
                channel = null;
                Check.fail();
                break;
        }
        if (channel != null) {
            channel.refresh();
        }
        return channel;
    }

    public int getChannelCount() {
        return channels != null ? channels.size() : 0;
    }

    public List<ChannelContract> getChannels() {
        return channels;
    }

    public Map<String, ChannelConfig> getChannelConfigs() {
        return channelConfigs;
    }

    /**
     * Linear search with a null-tolerant comparison; returns -1 when absent.
     */
    public int indexOf(String channelId) {
        for (int i = 0; i < channels.size(); ++i) {
            if (TextUtils.equals(channels.get(i).getId(), channelId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Empty or null ids return null without searching.
     */
    public ChannelContract findChannel(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return null;
        }
        for (ChannelContract channel : channels) {
            if (channel.getId().equals(channelId)) {
                return channel;
            }
        }
        return null;
    }

    public ChannelContract getChannelAt(int index) {
        if (index >= 0 && index < channels.size()) {
            return channels.get(index);
        }
        return null;
    }

    /**
     * Persists the last applied operation id and the current ids as one comma-joined string, the
     * format initialize reads back.
     */
    private void saveChannels() {
        SettingsManager.getInstance().setInt("newsflow_channel_last_operation", lastOperation);

        List<String> ids = new ArrayList<>(channels.size());
        for (ChannelContract ch : channels) {
            ids.add(ch.getId());
        }
        SettingsManager.getInstance().setString("newsflow_channels", TextUtils.join(",", ids));
    }

    /**
     * Accepts new pushed news config bytes only if they parse and normalize into a usable config.
     */
    @Override
    public boolean onNewPushedContent(byte[] data) {
        return data != null && parseConfig(new String(data)) != null;
    }

    /**
     * Returns null on malformed JSON, a null result, or a config left without providers or
     * profiles after normalize.
     */
    private NewsConfigV2 parseConfig(String configJson) {
        try {
            NewsConfigV2 config = gson.fromJson(configJson, NewsConfigV2.class);
            if (config != null && config.normalize()) {
                return config;
            }
        } catch (Exception e) {
            // pass
        }
        return null;
    }
}
