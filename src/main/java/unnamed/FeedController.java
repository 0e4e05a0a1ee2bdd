/*
 * Declares the contract for a channel feed's controller: lifecycle calls (start, pause, resume,
 * reset, stop), paged loading through loadNext and hasMore, the current and pending item
 * collections, a load limit, and registration of listeners.
 */
package unnamed;

/**
 * 频道信息管理
 * */
public interface FeedController {

    void start();

    void pause();

    void resume();

    void reset();

    void stop();

    void addListener(FeedListener listener);

    void removeListener(FeedListener listener);

    void clearError();

    boolean isLoading();

    void setPosition(int position);

    void loadNext();

    boolean hasMore();

    long getLastUpdateTime();

    boolean isActive();

    ChannelContract.ItemCollection getState();

    ChannelContract.ItemCollection getPendingState();

    void setLimit(int limit);

    /**
     * Receives item insertions and removals, lifecycle transitions, and the outcome of each page
     * load along with whether more pages remain.
     */
    interface FeedListener {
        void onItemRemoved(int category, NewsItem2 item);
        void onItemInserted(int position, NewsItem2 item);
        void onStarted();
        void onReset();
        void onStopped();
        void onLoadFinished(boolean hasMore, ChannelContract.ResultPage result);
        void onLoadFailed(boolean hasMore, ChannelContract.ResultPage result);
    }
}
