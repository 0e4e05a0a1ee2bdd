/*
 * Wraps a MeituHeaderItem and returns a new MeituHeaderItem2 renderer built from it on every call;
 * the feed is ignored.
 */
package unnamed;

public class TextItemFactory implements ItemFactory {
    private MeituHeaderItem meituHeaderItem;

    public TextItemFactory(MeituHeaderItem meituHeaderItem) {
        this.meituHeaderItem = meituHeaderItem;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed feed) {
        return new MeituHeaderItem2(meituHeaderItem);
    }
}
