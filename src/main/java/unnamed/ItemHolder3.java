/*
 * Holds a single DownloadItem3 reference in a final field.
 */
package unnamed;

public class ItemHolder3 {
    public final DownloadItem3 item;

    public ItemHolder3(final DownloadItem3 item) {
        this.item = item;
    }
}
