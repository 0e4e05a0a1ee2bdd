/*
 * Download item event type that only passes its item to the base event.
 */
package unnamed;

public class CompactCardB extends DownloadItemEvent {
    public CompactCardB(DownloadItem3 item) {
        super(item);
    }
}
