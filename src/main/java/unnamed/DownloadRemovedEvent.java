package unnamed;

/**
 * The Class DownloadRemovedEvent.
 */
public class DownloadRemovedEvent extends DownloadItemEvent {

    /**
     * Instantiates a new download removed event.
     *
     * @param task the task
     */
    public DownloadRemovedEvent(DownloadItem3 task) {
        // Posted by DownloadTaskManager once the task has left its task list.
        super(task);
    }

}
