/*
 * Base class for channels. It keeps one config object and exposes its fields through final
 * getters, so subclasses can read the settings but cannot override them. It also holds a loaded
 * flag and the source factory and cache that ChannelProvider hands out when the channel is built.
 */
package unnamed;

import com.opera.android.utilities.SystemUtil;

import java.util.List;

public abstract class BaseChannel implements ChannelContract {

    private final ChannelConfig config;

    private boolean loaded;

    private SourceFactory dataSource;

    private ChannelCache cache;

    public BaseChannel(ChannelConfig config) {
        this.config = config;
        this.loaded = false;
        // Both values come from ChannelProvider's static instances, so every channel built here
        // shares the same factory and the same cache object.
        this.dataSource = ChannelProvider.getFactory();
        this.cache = ChannelProvider.getChannelInstance();
    }

    public final boolean isLoaded() {
        return loaded;
    }

    protected final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }


    @Override
    public final String getTitle() {
        return config.title;
    }

    public final String getSubtitle() {
        return config.subtitle;
    }

    @Override
    public final ChannelConfig getConfig() {
        return config;
    }

    public final AdSourceFactory.AdSourceType getChannelType() {
        return config.sourceType;
    }

    /**
     * Builds a new AdSource on every call from the app context and the configured source type. The
     * channel subclasses call this once per request.
     */
    public final AdSource getTracker() {
        return AdSourceFactory.create(SystemUtil.getContext(), config.sourceType);
    }

    public final List<Integer> getSizes() {
        return config.getSizes();
    }

    public final List<Integer> getPreloadIds() {
        return config.getPreloadIds();
    }

    @Override
    public final String getUrl() {
        return config.url;
    }

    @Override
    public final String getId() {
        return config.id;
    }

    @Override
    public final String getName() {
        return config.getName();
    }


    SourceFactory getDataSource() {
        return dataSource;
    }

    ChannelCache getCache() {
        return cache;
    }
}
