/*
 * Download item event type that only passes its item to the base event.
 */
package unnamed;

public class CompactCardA extends DownloadItemEvent {
    public CompactCardA(DownloadItem3 item) {
        super(item);
    }
}
