package unnamed;

/**
 * The Class DownloadTaskEvent.
 */
public class DownloadTaskEvent {

    /** The task. */
    public final DownloadItem3 task;

    /**
     * Instantiates a new download item event.
     *
     * @param task the task
     */
    public DownloadTaskEvent(DownloadItem3 task) {
        // The task reference is stored as passed; a null task is accepted.
        this.task = task;
    }

}
