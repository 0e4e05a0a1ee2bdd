/*
 * Immutable request to open a query or URL, together with where the result should open.
 */
package unnamed;

public class OpenUrlRequest {

    public final String query;

    public final NavigationRequest.Disposition openMode;

    public OpenUrlRequest(String query) {
        this(query, NavigationRequest.Disposition.CURRENT_TAB);
    }

    /**
     * true maps to a new foreground tab, false to the current tab.
     */
    public OpenUrlRequest(String query, boolean openInNewTab) {
        this(query, openInNewTab ? NavigationRequest.Disposition.NEW_TAB_FOREGROUND : NavigationRequest.Disposition.CURRENT_TAB);
    }

    public OpenUrlRequest(String query, NavigationRequest.Disposition openMode) {
        this.query = query;
        this.openMode = openMode;
    }

}
