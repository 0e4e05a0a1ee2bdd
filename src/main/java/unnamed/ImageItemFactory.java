/*
 * Wraps a NewsFlowItem and returns a new CardItem2 renderer for it on every call, ignoring the
 * feed.
 */
package unnamed;

public class ImageItemFactory implements ItemFactory {
    private NewsFlowItem newsFlowItem;

    public ImageItemFactory(NewsFlowItem newsFlowItem) {
        this.newsFlowItem = newsFlowItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new CardItem2(newsFlowItem);
    }
}
