/*
 * Returns a new DummyItemBinder on every call, ignoring the feed.
 */
package unnamed;

public class PlaceholderItemFactory implements ItemFactory {

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new DummyItemBinder();
    }
}
