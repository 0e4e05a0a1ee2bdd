/*
 * Builds a new NewsAdItemBinder for the wrapped ad item on each call; the feed argument is not
 * used.
 */
package unnamed;

public class AdItemFactory implements ItemFactory {
    private AdItem adItem;

    public AdItemFactory(AdItem adItem) {
        this.adItem = adItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new NewsAdItemBinder(adItem);
    }
}
