/*
 * Adapts NewsChannelFeed calls onto a FeedView, the FeedView's FeedController and a
 * NewsActionListener. Each method hands its arguments to the single target shown in its body, so
 * behavior follows the body rather than the method name.
 */
package unnamed;

public class NewsFeedBridge implements NewsChannelFeed {
    private FeedView controller;
    private ChannelContract channel;
    private NewsActionListener listener;

    @Override
    public void register(Object value) {
        // Values that are not a RefreshableList throw ClassCastException.
        addToFeed((RefreshableList) value);
    }

    @Override
    public void unregister(Object value) {
        removeFromFeed((RefreshableList) value);
    }

    public NewsFeedBridge(FeedView controller, ChannelContract channel, NewsActionListener listener) {
        this.controller = controller;
        this.channel = channel;
        this.listener = listener;
    }
    @Override
    public void refresh(){
        getFeedModel().loadNext();
    }

    @Override
    public void loadMore(){
        this.listener.refresh();
    }

    @Override
    public void insertItem(int position, NewsItem2 newsItem2){
        // The item argument is unused; only the position reaches setLimit.
        getFeedModel().setLimit(position);
    }

    @Override
    public void replaceItem(int lastIndex, NewsItem2 refreshReason){
        getFeedModel().setPosition(lastIndex);
    }

    @Override
    public void addItem(NewsItem2 newsItem2){
        this.listener.onItemClicked(newsItem2);
    }

    @Override
    public void setSource(String refreshReason){
        this.listener.openLink(refreshReason);
    }

    /**
     * Acts only when the FeedView is a NewsFeedModelHolder: it switches to the given channel id,
     * then asks the page to publish its state and auto-refresh. For any other view the call does
     * nothing.
     */
    @Override
    public void removeItemById(String newsChannelId){
        if (controller instanceof NewsFeedModelHolder){
            ((NewsFeedModelHolder)controller).getChannelSwitcher().switchTo(newsChannelId);
            listener.onStateRequested();
            this.listener.autoRefresh();
        }
    }

    @Override
    public ChannelContract getChannel(){
        return this.channel;
    }

    public void removeFromFeed(RefreshableList feed) {
        controller.unregister(feed);
    }

    public void addToFeed(RefreshableList feed) {
        controller.register(feed);
    }

    /**
     * Looked up from the FeedView on each call rather than cached.
     */
    private FeedController getFeedModel(){
        return controller.getController();
    }
}
