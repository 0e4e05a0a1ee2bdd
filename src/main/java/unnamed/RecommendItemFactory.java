/*
 * Wraps a NovelItem and returns a new Novel17kItemBinder renderer for it on every call; the feed
 * is not used.
 */
package unnamed;

public class RecommendItemFactory implements ItemFactory {
    private NovelItem novelItem;

    public RecommendItemFactory(NovelItem novelItem) {
        this.novelItem = novelItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new Novel17kItemBinder(novelItem);
    }
}
