/*
 * Passes an ad item's lifecycle events to an AdEventListener, tagging each with the placementId
 * inherited from AdItem2. Each notify method does nothing while listener is null.
 */
package unnamed;

public class AdItemReporter extends AdItem2 {


    private AdEventListener listener;
    /**
     * Passes nulls and a zero expiration to AdItem2.
     */
    protected AdItemReporter() {
        super(null, null, null, 0 );
    }

    public void notifyShown() {
        if (listener != null) {
            listener.onShow(placementId);
        }
    }
    public void notifyError(int code, String msg) {
        if (listener != null) {
            listener.onFail(placementId,code, msg);
        }
    }

    public void notifyClicked() {
        if (listener != null) {
            listener.onDownloadStart(placementId);
        }
    }

    public void notifyDownloadStarted() {
        if (listener != null) {
            listener.onDownloadStart(placementId);
        }
    }
    public void notifyDownloadFinished() {
        if (listener != null) {
            listener.onDownloadFinish(placementId);
        }
    }
}
