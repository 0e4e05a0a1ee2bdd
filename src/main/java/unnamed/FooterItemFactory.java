/*
 * Returns a new FooterItem renderer on every call; the feed is ignored.
 */
package unnamed;

public class FooterItemFactory implements ItemFactory {

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new FooterItem();
    }
}
