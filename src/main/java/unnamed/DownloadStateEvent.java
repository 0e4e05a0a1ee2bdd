package unnamed;

/**
 * The Class DownloadStateEvent.
 */
public class DownloadStateEvent extends DownloadItemEvent {

    /** The state. */
    public final DownloadItem3.DownloadState state;

    /**
     * Instantiates a new download state event.
     *
     * @param task the task
     * @param state the state
     */
    public DownloadStateEvent(DownloadItem3 task, DownloadItem3.DownloadState state) {
        super(task);
        // The state is stored as passed; a null state is not rejected.
        this.state = state;
    }

}
