package unnamed;

/**
 * Asks the main activity to show the downloads list, scrolled to the given item if there is one.
 */
public class ShowDownloadsEvent {
    public final DownloadItem3 state;

    public ShowDownloadsEvent(DownloadItem3 state) {
        this.state = state;
    }
}
