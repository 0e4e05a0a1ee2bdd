/*
 * Declares operations on a channel's item list: refresh, paged loading, source selection, and
 * positional insert, append, replace, and removal by id.
 */
package unnamed;

/**
 * 频道管理器
 * */
public interface NewsChannelFeed extends ItemFeed {

    void refresh();

    void loadMore();

    void setSource(String source);

    void insertItem(int position, NewsItem2 item);

    void addItem(NewsItem2 item);

    void replaceItem(int index, NewsItem2 item);

    void removeItemById(String id);

    ChannelContract getChannel();
}
