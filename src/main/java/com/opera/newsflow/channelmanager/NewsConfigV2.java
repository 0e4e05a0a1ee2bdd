/*
 * Gson model of the pushed news configuration. It holds providers with their channels and default
 * ids, profiles with a base provider, per-channel overrides and ordered operations, and weights
 * for choosing a profile. normalize must run after parsing: it drops invalid providers (each first
 * dropping its invalid channels), then invalid profiles, and aligns the weights with the surviving
 * profile ids. ChannelManager then uses chooseProfile, findProvider and buildChannelConfig on the
 * normalized result.
 */
package com.opera.newsflow.channelmanager;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.WeightedChoice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AdSourceFactory;
import unnamed.ChannelConfig;
import unnamed.ChannelType;

class NewsConfigV2 {
    /**
     * Implemented by entries that normalize can prune; validate may also adjust the entry before
     * judging it.
     */
    interface Validatable {
        boolean validate(NewsConfigV2 config);
    }

    static class Channel implements Validatable {
        @Expose @SerializedName("name") String name = null;
        /**
         * A channel with no type is treated as DRARINO_NEWS.
         */
        @Expose @SerializedName("type") ChannelType type = ChannelType.DRARINO_NEWS;
        @Expose @SerializedName("id") String id = null;
        @Expose @SerializedName("request_id") String requestId = null;
        @Expose @SerializedName("continuous") boolean continuous = false;
        @Expose @SerializedName("client_ad") String clientAd = "";
        @Expose @SerializedName("client_ad_detail") String clientAdDetail = "";

        Channel() {
        }

        /**
         * Builds the runtime config from this channel plus the owning provider's type and category
         * ids.
         */
        ChannelConfig toConfig(AdSourceFactory.AdSourceType provider, List<Integer> newsCatIds, List<Integer> videoCatIds) {
            return new ChannelConfig(provider, name, type, id, requestId, continuous, clientAd, clientAdDetail, newsCatIds, videoCatIds);
        }

        @Override public boolean validate(NewsConfigV2 config) {
            return isValid();
        }

        /**
         * Requires a type ChannelManager can build and a non-empty id and name; the request id is
         * not checked.
         */
        public boolean isValid() {
            return ChannelManager.isSupportedType(type) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(name);
        }
    }

    static class Provider implements Validatable {
        @Expose @SerializedName("name") String name = null;
        @Expose @SerializedName("id") AdSourceFactory.AdSourceType id = null;
        @Expose @SerializedName("news_catIds") final List<Integer> newsCatIds = new ArrayList<>();
        @Expose @SerializedName("video_catIds") final List<Integer> videoCatIds = new ArrayList<>();
        @Expose @SerializedName("channels") final List<Channel> channels = new ArrayList<>();
        @Expose @SerializedName("defaults") final List<String> defaults = new ArrayList<>();

        Provider() {
        }

        /**
         * An empty or null id never matches.
         */
        Channel findChannel(String channelId) {
            for (Channel channel : channels) {
                if (!TextUtils.isEmpty(channelId) && channelId.equals(channel.id)) {
                    return channel;
                }
            }
            return null;
        }

        /**
         * Invalid channels are removed first, so a provider whose channels are all invalid fails
         * too.
         */
        @Override public boolean validate(NewsConfigV2 config) {
            config.removeInvalid(channels.iterator());
            return isValid();
        }

        public boolean isValid() {
            return AdSourceFactory.isSupported(id) && !channels.isEmpty();
        }
    }

    static class Operation {
        enum Action {
            append, remove
        }

        @Expose @SerializedName("id") int id = 0;  // new operation must has greater id than old operation.
        @Expose @SerializedName("action") Action action = null;  // apply operation action
        @Expose @SerializedName("channel") String channel = null;  // channel id for the operation
        @Expose @SerializedName("position") int position = -1;  // position to add channel.
    }

    static class Profile implements Validatable {
        @Expose @SerializedName("id") String id = null;
        @Expose @SerializedName("base_provider") AdSourceFactory.AdSourceType baseProvider = null;
        @Expose @SerializedName("overrides") final Map<String, AdSourceFactory.AdSourceType> overrides = new HashMap<>();
        @Expose @SerializedName("defaults") final List<String> defaults = new ArrayList<>();
        @Expose @SerializedName("operations") final List<Operation> operations = new ArrayList<>();

        Profile() {
        }

        /**
         * A base provider that is not among the surviving providers is cleared before the validity
         * check.
         */
        @Override public boolean validate(NewsConfigV2 config) {
            if (config.findProvider(baseProvider) == null) {
                baseProvider = null;
            }

            return isValid();
        }

        /**
         * Needs an id and either a base provider that AdSourceFactory supports or at least one
         * override.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(id) && (AdSourceFactory.isSupported(baseProvider) || !overrides.isEmpty());
        }
    }

    @Expose @SerializedName("providers") final List<Provider> providers = new ArrayList<>();
    @Expose @SerializedName("profiles") final List<Profile> profiles = new ArrayList<>();
    @Expose @SerializedName("profile_weights") final Map<String, Integer> profileWeights = new HashMap<>();

    /**
     * Removes through the iterator every item whose validate returns false.
     */
    void removeInvalid(Iterator<? extends Validatable> it) {
        while (it.hasNext()) {
            Validatable item = it.next();
            if (!item.validate(this)) {
                it.remove();
            }
        }
    }

    NewsConfigV2() {
    }

    /**
     * Providers are pruned before profiles because profile validation looks up base providers
     * among the survivors. Weights for unknown profiles are removed and profiles without a weight
     * get 0, so the key set ends equal to the profile ids. For example, profiles a and b with
     * weights {a: 3, c: 5} end with {a: 3, b: 0}.
     */
    public boolean normalize() {
        removeInvalid(providers.iterator());
        removeInvalid(profiles.iterator());

        Set<String> profilesSet = new HashSet<>();
        for (Profile profile : profiles) {
            profilesSet.add(profile.id);
        }

        // Iterates over a copy, so removing keys does not disturb the walk.
        for (String i : new HashSet<>(profileWeights.keySet())) {
            if (!profilesSet.contains(i)) {
                profileWeights.remove(i);
            }
        }
        for (String i : profilesSet) {
            if (!profileWeights.containsKey(i)) {
                profileWeights.put(i, 0);
            }
        }

        return isValid();
    }

    public boolean isValid() {
        return !providers.isEmpty() && !profiles.isEmpty();
    }

    /**
     * Returns null when the provider or its channel is absent.
     */
    ChannelConfig buildChannelConfig(AdSourceFactory.AdSourceType provider, String channelId) {
        Provider p = findProvider(provider);
        if (p != null) {
            Channel c = p.findChannel(channelId);
            if (c != null) {
                return c.toConfig(provider, p.newsCatIds, p.videoCatIds);
            }
        }
        return null;
    }

    Provider findProvider(AdSourceFactory.AdSourceType provider) {
        for (Provider p : providers) {
            // Enum values are compared by identity; a null argument matches only a provider whose
            // id is null.
            if (provider == p.id) {
                return p;
            }
        }
        return null;
    }

    /**
     * Falls back to the first profile when no id matches, including a null id. A config that
     * passed normalize has at least one profile, so this then never returns null.
     */
    Profile findProfile(String profileId) {
        for (Profile p : profiles) {
            if (TextUtils.equals(profileId, p.id)) {
                return p;
            }
        }
        return profiles.get(0);
    }

    /**
     * A saved id that still has a weight is used directly. Otherwise one key is drawn from the
     * weights by WeightedChoice and looked up, with findProfile's first-profile fallback covering
     * any miss.
     */
    Profile chooseProfile(String profileId) {
        if (profileWeights.containsKey(profileId)) {
            return findProfile(profileId);
        }

        // random choose...
        WeightedChoice<String> choice = new WeightedChoice<>();
        for (Map.Entry<String, Integer> entry : profileWeights.entrySet()) {
            choice.add(entry.getKey(), entry.getValue());
        }
        return findProfile(choice.choose());
    }
}
