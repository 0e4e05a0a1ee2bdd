/*
 * Mutable pair of an Item and a BrowserTab, both set at construction.
 */
package unnamed;

public class ItemTabPair {
    public Item item;
    public BrowserTab tab;

    public ItemTabPair(Item _item, BrowserTab _tab) {
        item = _item;
        tab = _tab;
    }
}
