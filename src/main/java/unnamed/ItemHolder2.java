/*
 * Event object carrying the LocalResourceItem that posted it on activation.
 */
package unnamed;

public class ItemHolder2 {
	public final LocalResourceItem item;

	public ItemHolder2(LocalResourceItem item) {
		this.item = item;
	}
}
