/*
 * Builds a BrowserView for a parsed URI; PageBrowserView picks one factory per URI.
 */
package unnamed;

import android.net.Uri;

public interface BrowserViewFactory {
    BrowserView create(Uri uri);
}
