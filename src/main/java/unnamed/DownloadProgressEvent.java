package unnamed;

/**
 * The Class DownloadProgressEvent.
 */
public class DownloadProgressEvent extends DownloadItemEvent {

    /** The progress. */
    public final double progress;

    /**
     * Instantiates a new download progress event.
     *
     * @param task the task
     * @param progress the progress
     */
    public DownloadProgressEvent(DownloadItem3 task, double progress) {
        super(task);
        // The progress value is stored exactly as given; no range check happens here.
        this.progress = progress;
    }

}
