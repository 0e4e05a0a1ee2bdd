package unnamed;

/**
 * Record the state of the pending item.
 */
public class StateHolder2 {

    /**
     * Download item used to record the state of the action.
     */
    public final DownloadItem3 state;

    /**
     * Stores the given reference itself. The field is final, but the DownloadItem3 remains shared
     * with the caller.
     */
    public StateHolder2(DownloadItem3 state) {
        this.state = state;
    }
}
