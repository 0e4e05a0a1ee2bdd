/*
 * Mutable holder for one DialogFactory in its public item field.
 */
package unnamed;

public class PendingItem {

    /**
     * Pending item.
     */
    public DialogFactory item;

}
