/*
 * Hands out one source factory for the whole process and a cache that is created lazily and also
 * shared process-wide.
 */
package unnamed;

public class ChannelProvider {

    private final static ChannelContract.SourceFactory defaultFactory = new ChannelFactory();
    private static volatile ChannelContract.ChannelCache channelInstance;

    public static ChannelContract.SourceFactory getFactory() {
        return defaultFactory;
    }

    /**
     * Double-checked locking: the volatile field lets other threads see a fully built cache, and
     * the lock makes sure only one cache is ever created. That cache reuses the same default
     * factory.
     */
    public static ChannelContract.ChannelCache getChannelInstance() {
        if (channelInstance == null) {
            synchronized (ChannelProvider.class) {
                if (channelInstance == null) {
                    channelInstance = new ChannelCache(defaultFactory, new NewsFlowFileLocator());
                }
            }
        }
        return channelInstance;
    }
}
