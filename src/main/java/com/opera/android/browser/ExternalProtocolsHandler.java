package com.opera.android.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import com.opera.android.EventDispatcher;
import unnamed.StartActivityRequest;
import com.opera.android.ThreadEventDispatcher;
import com.opera.android.barcode.StartBarcodeActivityEvent;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to launch intents for specific protocols (mailto, callto, tel, action=barcode, etc.).
 * <p>
 * Supported protocols:
 * <ul>
 * <li>WTAI - Wireless Telephony Application Interface.
 * <li>callto.
 * <li>mailto.
 * </ul>
 */
public class ExternalProtocolsHandler {

    public interface ProtocolIntercepter {
        /**
         * Handle specific application supporting protocol, consume if possible.
         *
         * @param url URL to handle.
         * @return true if URL should be consumed, false otherwise.
         */
        boolean interceptUrl(String url);

        boolean interceptOriginUrl(String url);
    }

    /**
     * Consulted in insertion order; the first interceptor returning true stops the search.
     */
    private static ArrayList intercepters = new ArrayList();

    /**
     * Add protocol interceptor for custom (application supported) URLs.
     * @param pi ProtocolIntercepter to add.
     */
    public static void addInterceptor(ProtocolIntercepter pi) {
        intercepters.add(pi);
    }

    /**
     * Starts the intent through the thread event dispatcher.
     *
     * @param intent Intent with data.
     * @return true if the intent was consumed, false otherwise.
     */
    public static boolean startIntent(Intent intent) {

        // handled is read as soon as post returns, so the result is whatever the operation holds
        // at that point.
        StartActivityRequest operation = new StartActivityRequest(intent);
        ThreadEventDispatcher.post(operation);
        return operation.handled;
    }

    /**
     * Handle WTAI protocol action. Does nothing if URL doesn't satisfy WTAI protocol format.
     * @param uri WTAI URI.
     * @return true if URI is consumed, false otherwise.
     */
    private static boolean handleWtai(Uri uri) {

        if (!uri.isHierarchical())
            return false;

        // Matches "/mc" or "/ap", then ';'-separated parameters, then an ignored "!..." suffix.
        // For example, "/ap;123;x!y" gives action "ap" and params ";123;x".
        Pattern pathRe = Pattern.compile("/(ap|mc)((?:;[^;!]*)*)(!.*)?");

        Matcher m = pathRe.matcher(uri.getPath());
        if (!m.matches()) {
            return false;
        }

        // Besides the path format, the authority must be exactly "wp".
        if (!"wp".equals(uri.getAuthority())) {
            return false;
        }

        String action = m.group(1);
        String params = m.group(2);

        String[] paramsArray = null;

        if (params.length() > 0) {
            // Drops the leading ';' before splitting. ";123;x" gives ["123", "x"], and ";" gives
            // [""].
            paramsArray = params.substring(1).split(";");
        }

        if ("mc".equals(action)) {
            // With no parameters this becomes "tel:". The result is routed through handleLink, so
            // it ends in startIntentUri unless an interceptor takes it.
            String telUri = "tel:" + (paramsArray != null && paramsArray.length > 0 ? paramsArray[0] : "");
            return handleLink(telUri);
        }

        if ("ap".equals(action)) {
            Intent intent = new Intent(
                    Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

            // Parameters map by position to phone, name and notes; extra parameters are ignored.
            if (paramsArray != null) {
                if (paramsArray.length > 0)
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, paramsArray[0]);
                if (paramsArray.length > 1)
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, paramsArray[1]);
                if (paramsArray.length > 2)
                    intent.putExtra(ContactsContract.Intents.Insert.NOTES, paramsArray[2]);
            }
            return startIntent(intent);

        }
        return false;
    }

    /**
     * Checks whether the URL uses one of the supported protocols or is consumed by an interceptor.
     * Does not launch intents itself.
     * @param url URL to handle.
     * @return true if URL is consumed, false otherwise.
     */
    public static boolean handleExternalUrl(String url) {
        if (url == null) {
            return false;
        }
        // Percent-escapes are decoded before parsing, so an encoded ':' still yields a scheme.
        String trimmedUrl = url.trim();
        Uri uri = Uri.parse(Uri.decode(trimmedUrl));
        if (uri == null || uri.getScheme() == null) {
            return false;
        }

        String uriScheme = uri.getScheme().toLowerCase(Locale.US);

        // Only reports support; nothing is launched. Uses interceptUrl, whereas dispatchUrl uses
        // interceptOriginUrl.
        if ("mailto".equals(uriScheme) || "wtai".equals(uriScheme)
                || "callto".equals(uriScheme)) {
            return true;
        }
        if (intercepters != null) {
            Iterator it = intercepters.iterator();
            while(it.hasNext()) {
                if(((ProtocolIntercepter) it.next()).interceptUrl(trimmedUrl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles only actions with barcode host, do nothing otherwise.
     *
     * @param scheme scheme of the URL, must be "action".
     * @param uri    URI to handle.
     * @return true if URI is barcode action and it was handled properly, false otherwise.
     */
    private static boolean handleBarcodeAction(String scheme, Uri uri, final Browser.UrlOrigin origin) {

        if (!"action".equals(scheme)) {
            return false;
        }
        if (!"barcode".equals(uri.getHost())) {
            return false;
        }

        // Read before posting, so the runnable only captures final values.
        final String pageId = uri.getQueryParameter("pageId");

        // Returns true at once; the event is dispatched later on the UI thread.
        SystemUtil.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // barcode activity might be opened from opera page, url, or favorites item
                StartBarcodeActivityEvent.StartOrigin startOrigin = StartBarcodeActivityEvent.StartOrigin.WebPage;
                // A pageId takes precedence over the origin when choosing the start origin.
                if (pageId != null) {
                    startOrigin = StartBarcodeActivityEvent.StartOrigin.OperaPage;
                } else if (origin == Browser.UrlOrigin.Favorite) {
                    startOrigin = StartBarcodeActivityEvent.StartOrigin.SpeedDial;
                } else if (origin == Browser.UrlOrigin.HomeScreenShortcut) {
                    startOrigin = StartBarcodeActivityEvent.StartOrigin.ShortCut;
                }
                EventDispatcher.post(new StartBarcodeActivityEvent(startOrigin, pageId));
            }
        });
        return true;
    }

    /**
     * Handles only supported protocols, does nothing otherwise. See class description for list of supported
     * protocols.
     * @param originalUrl URL to handle.
     * @param origin origin place of this URL. It is used for identification of action showing
     *               barcode.
     * @return true if URL is consumed, false otherwise.
     */
    public static boolean handleUrl(String originalUrl, Browser.UrlOrigin origin) {
        // dispatchUrl runs first; only if it declines is the text tried as an intent URI.
        if (originalUrl == null) {
            return false;
        }
        // First try to launch an intent (do nothing with other protocols after)
        if (dispatchUrl(originalUrl, origin)) {
            return true;
        }
        // .. now try to parse the URL as an intent URI
        return startIntentUri(originalUrl);
    }

    /**
     * Same as handleUrl with origin Link.
     */
    public static boolean handleLink(String originalUrl) {
        return handleUrl(originalUrl, Browser.UrlOrigin.Link);
    }

    /**
     * Launch intents if possible for the URL. If intent can be launched, return true, otherwise
     * return false.
     */
    public static boolean dispatchUrl(String originalUrl, Browser.UrlOrigin origin) {
        // originalUrl must be non-null. Interceptors get the trimmed but undecoded URL; scheme
        // checks use the decoded form.
        String url = originalUrl.trim();
        Uri uri = Uri.parse(Uri.decode(url));
        if (uri == null || uri.getScheme() == null) {
            return false;
        }

        // We operate only with lowercase schemes
        String uriScheme = uri.getScheme().toLowerCase(Locale.US);
        assert intercepters != null;
        // Interceptors run before the built-in schemes, so they can claim mailto, wtai or callto
        // too.
        Iterator it = intercepters.iterator();
        while(it.hasNext()) {
            if(((ProtocolIntercepter) it.next()).interceptOriginUrl(url)) {
                return true;
            }
        }

        if ("mailto".equals(uriScheme)) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            return startIntent(intent);

        }
        if ("wtai".equals(uriScheme)) {
            return handleWtai(uri);
        }
        if (handleBarcodeAction(uriScheme, uri, origin)) {
            return true;
        }
        if ("callto".equals(uriScheme)) {
            // Rewrites only a lowercase prefix on the undecoded text. For example, "callto:123"
            // becomes "tel:123".
            String telUri = url.replaceAll("^callto:", "tel:");
            return startIntentUri(telUri);
        }
        return false;
    }

    /**
     * If URL is link to Google Play Store - launches according intent, otherwise does nothing.
     * @param urlString URL to handle.
     * @return true if URL is consumed, false otherwise.
     */
    public static boolean handlePlayStoreUrl(String urlString) {
        Uri uri = Uri.parse(urlString);
        // Host must equal "play.google.com" exactly; subdomains do not match.
        if ("play.google.com".equals(uri.getHost())) {
            return handleLink(urlString);
        }
        return false;
    }

    /**
     * Parse intent URI and start it.
     * @param url URL to parse and start (if possible)
     * @return true - if URL is parsed and started, false - otherwise.
     */
    private static boolean startIntentUri(String url) {
        boolean result = false;
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            // The BROWSABLE category is added and any explicit component cleared. The intent then
            // resolves only to activities that declare they can be opened from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            // setSelector exists only from API 15; on older devices the selector stays as parsed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                intent.setSelector(null);
            }
            result = startIntent(intent);
        } catch (Exception e) {
            // noop
        }
        return result;
    }
}
