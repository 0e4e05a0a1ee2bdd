/*
 * Placeholder entry of type DUMMY that always reports unread and renders through a
 * PlaceholderItemFactory.
 */
package unnamed;

public class DummyItem implements NewsItem2 {

    @Override
    public ItemType getType() {
        return ItemType.DUMMY;
    }

    @Override
    public ItemFactory createFactory() {
        return new PlaceholderItemFactory();
    }

    @Override
    public boolean isRead() {
        return false;
    }
}
