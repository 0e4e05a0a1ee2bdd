package unnamed;

import java.util.List;

/**
 * One news channel as the news configuration describes it. ChannelManager creates the channel
 * from it, and the channel's getters read it.
 */
public class ChannelConfig {
    public final AdSourceFactory.AdSourceType sourceType;
    public final String name;
    public final ChannelType type;
    public final String id;
    public final String requestId;
    public final boolean continuous;
    /** Set again after construction when the online configuration names another ad. */
    public String clientAd;
    public final String clientAdDetail;
    public final List<Integer> newsCatIds;
    public final List<Integer> videoCatIds;
    /** The title a channel tab shows: the channel's name. */
    public final String title;
    /** The line under the title: the id that the channel's requests carry. */
    public final String subtitle;
    /** The channel's link, which its tab shows as its name (the configuration gives none other). */
    public final String url;

    public ChannelConfig(AdSourceFactory.AdSourceType sourceType, String name, ChannelType type,
            String id, String requestId, boolean continuous, String clientAd,
            String clientAdDetail, List<Integer> newsCatIds, List<Integer> videoCatIds) {
        this.sourceType = sourceType;
        this.name = name;
        this.type = type;
        this.id = id;
        this.requestId = requestId;
        this.continuous = continuous;
        this.clientAd = clientAd;
        this.clientAdDetail = clientAdDetail;
        this.newsCatIds = newsCatIds;
        this.videoCatIds = videoCatIds;
        this.title = name;
        this.subtitle = requestId;
        this.url = name;
    }

    /** The id the channel's requests carry (the channels' fetches ask by it). */
    public String getName() {
        return requestId;
    }

    /** The news categories the channel asks for. */
    public List<Integer> getSizes() {
        return newsCatIds;
    }

    /** The video categories the channel preloads. */
    public List<Integer> getPreloadIds() {
        return videoCatIds;
    }
}
