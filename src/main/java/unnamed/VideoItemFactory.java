/*
 * Wraps a NovelHeaderItem and returns a new Novel17kHeaderBinder renderer for it on every call;
 * the feed argument is ignored.
 */
package unnamed;

public class VideoItemFactory implements ItemFactory {
    private NovelHeaderItem novelHeaderItem;

    public VideoItemFactory(NovelHeaderItem novelHeaderItem) {
        this.novelHeaderItem = novelHeaderItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new Novel17kHeaderBinder(novelHeaderItem);
    }
}
