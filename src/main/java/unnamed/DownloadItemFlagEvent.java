package unnamed;

/**
 * Posted when DownloadTaskManager adds an item; the flag tells whether the user just started it
 * (the item went to the front and the started notice was shown) or it was restored.
 */
public class DownloadItemFlagEvent extends DownloadItemEvent {

    public final boolean flag;

    public DownloadItemFlagEvent(DownloadItem3 item, boolean flag) {
        super(item);
        this.flag = flag;
    }
}
