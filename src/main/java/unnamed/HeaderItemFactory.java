/*
 * Returns a new MeituDummyItemBinder on every call; the feed is ignored.
 */
package unnamed;

public class HeaderItemFactory implements ItemFactory {
    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new MeituDummyItemBinder();
    }
}
