package unnamed;

/**
 * Posted when the user chose to clear the browsing data on exit.
 */
public class ClearBrowsingDataEvent {

    public ClearBrowsingDataEvent() {
    }
}
