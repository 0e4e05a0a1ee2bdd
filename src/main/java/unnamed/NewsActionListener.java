/*
 * Actions that NewsFeedBridge forwards to its page; NewsPageController implements them.
 */
package unnamed;

public interface NewsActionListener {
    void onItemClicked(NewsItem2 newsItem2);

    void openLink(String url);

    void refresh();

    void autoRefresh();

    void onStateRequested();
}
