package unnamed;

/**
 * Base of the events about one download item; subscribers match {@link #item} by reference.
 */
public class DownloadItemEvent {

    public final DownloadItem3 item;

    public DownloadItemEvent(DownloadItem3 item) {
        this.item = item;
    }
}
