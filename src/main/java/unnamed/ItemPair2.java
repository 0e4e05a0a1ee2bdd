package unnamed;

/**
 * Pairs a DialogFactory with its Tab. Both fields are public, mutable and unchecked, so either may
 * be null.
 */
public class ItemPair2 {

    /**
     * Pending item.
     */
    public DialogFactory item;

    /**
     * Tab filling this item.
     */
    public Tab info;

    public ItemPair2(DialogFactory item, Tab info) {
        this.item = item;
        this.info = info;
    }
}
