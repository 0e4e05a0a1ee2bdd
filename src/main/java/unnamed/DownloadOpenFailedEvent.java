package unnamed;

/**
 * The Class DownloadOpenFailedEvent.
 */
public class DownloadOpenFailedEvent extends DownloadItemEvent {

    /**
     * Instantiates a new download open failed event.
     *
     * @param item the task
     */
    public DownloadOpenFailedEvent(DownloadItem3 item) {
        // Posted when no activity can open the task's downloaded file.
        super(item);
    }

}
