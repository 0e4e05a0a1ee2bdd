/*
 * Holds one BaseGridItem reference, fixed at construction.
 */
package unnamed;

public class ItemHolder{

    public final BaseGridItem item;

    public ItemHolder(BaseGridItem item) {
        this.item = item;
    }
}
