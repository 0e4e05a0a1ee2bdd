/*
 * Immutable request to open a URL, recording where the open came from and which tab receives it.
 * The two-argument constructor defaults to the current tab; the boolean form maps true to a
 * foreground new tab and false to the current tab, so a background tab needs the Disposition
 * constructor.
 */
package unnamed;

public class NavigationRequest {
    public final String url;
    public final BrowserController.OpenSource source;
    public final Disposition disposition;

    public NavigationRequest(String url, BrowserController.OpenSource openSource) {
        this(url, openSource, Disposition.CURRENT_TAB);
    }

    public NavigationRequest(String url, BrowserController.OpenSource openSource, boolean newTab) {
        this(url, openSource, newTab ? Disposition.NEW_TAB_FOREGROUND : Disposition.CURRENT_TAB);
    }

    public NavigationRequest(String url, BrowserController.OpenSource openSource, Disposition disposition) {
        this.url = url;
        this.source = openSource;
        this.disposition = disposition;
    }

    public enum Disposition {
        CURRENT_TAB,
        NEW_TAB_FOREGROUND,
        NEW_TAB_BACKGROUND
    }
}
