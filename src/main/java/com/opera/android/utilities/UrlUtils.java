package com.opera.android.utilities;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.opera.android.savedpages.SavedPageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

import unnamed.RecordFacade;

public class UrlUtils {

    private static UrlCustomizer customizer;

    public static void setCustomizer(UrlCustomizer customizer) {
        UrlUtils.customizer = customizer;
    }

    public static String customizeUrl(String url) {
        // Read into a local once, so a concurrent setCustomizer(null) between the check and the
        // call cannot cause a NullPointerException.
        final UrlCustomizer customizer = UrlUtils.customizer;
        return customizer == null ? url : customizer.customize(url);
    }

    public static final String[] stripPrefixes = new String[] {
        "http://www.",
        "http://m.",
        "http://3g.",
        "http://wap.",
        "http://",
        "www.",
        "m.",
        "3g.",
        "wap.",
        "https://www.",
        "https://m.",
        "https://3g.",
        "https://wap.",
        "https://",
        "ftp://ftp.",
        "ftp://www.",
        "ftp://"
    };

    /**
     * Last labels of a host that make a suggested text a site's name.
     */
    public static final String[] TOP_LEVEL_DOMAINS = new String[] {
        "com", "net", "org", "cn", "edu", "gov", "info", "biz", "cc", "tv", "me", "mobi", "name",
        "co", "io", "hk", "tw", "us", "uk", "jp"
    };

    /**
     * Second-to-last labels of a host under a country domain, as in "example.com.cn".
     */
    public static final String[] SECOND_LEVEL_DOMAINS = new String[] {
        "com", "net", "org", "gov", "edu", "ac"
    };

    /**
     * Same ordering rule as stripPrefixes.
     */
    private static final String[] hostPrefixes = new String[] {
            "http://www.",
            "http://",
            "https://www.",
            "https://",
            "ftp://ftp.",
            "ftp://www.",
            "ftp://"
    };

    public static final String[] schemePrefixes = new String[] {
            "http://",
            "https://"
    };

    public static String stripHostPrefix(String url) {
        return stripPrefix(url, hostPrefixes);
    }

    public static String stripSchemePrefix(String url) {
        return stripPrefix(url, schemePrefixes);
    }

    /**
     * Removes at most one prefix; url must be non-null.
     */
    public static String stripPrefix(String url, String[] prefixes) {
        for (String prefix : prefixes) {
            if (url.startsWith(prefix)) {
                return url.substring(prefix.length());
            }
        }
        return url;
    }

    /**
     * The URL without each common prefix it starts with, so that "http://www.example.com/" gives
     * "www.example.com/" and "example.com/"; the URL itself is not among them.
     */
    public static java.util.List<String> getUrlVariants(String url) {
        java.util.List<String> variants = new java.util.ArrayList<String>();
        for (String prefix : stripPrefixes) {
            if (url.startsWith(prefix)) {
                String variant = url.substring(prefix.length());
                if (!variants.contains(variant)) {
                    variants.add(variant);
                }
            }
        }
        return variants;
    }

    public static boolean isSameIgnoringScheme(String x, String y) {
        return stripSchemePrefix(x).equals(stripSchemePrefix(y));
    }

    public static String canonicalizeUrl(String url) {
        return RecordFacade.getInstance().getByName(url);
    }

    public static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            // Locale.US keeps lower-casing of the scheme independent of the device locale.
            url = url.toLowerCase(Locale.US);
            return url.startsWith("file://") || UrlValidator.getInstance().isValid(url);
        }
    }

    public static boolean isDataUrl(String url) {
        return url != null && url.startsWith("data:");
    }

    public static boolean isInternalUi(String url) {
        return url != null && url.startsWith("operaui://");
    }

    public static boolean isSpeedDialFarmUrl(String url) {
        return hasInternalUiHost(url, "speeddialfarm");
    }

    public static boolean isStartpageUrl(String url) {
        return hasInternalUiHost(url, "startpage");
    }
    public static boolean isNewsFlowUrl(String url) {
        // The marker may appear anywhere in the URL, not only in the query.
        return hasInternalUiHost(url, "startpage") && url.contains("m=newsflow");
    }

    private static boolean hasInternalUiHost(String url, String host) {
        return isInternalUi(url) ? TextUtils.equals(getLowerHost(url), host) : false;
    }

    public static boolean isInternalUiUrl(String url) {
        return isInternalUi(url);
    }

    public static boolean isInternalUrl(String url) {
        return isInternalUi(url);
    }

    public static boolean isOperaUi(String url) {
        return isInternalUi(url);
    }

    public static boolean isOperaUiUrl(String url) {
        return isInternalUi(url);
    }

    public static boolean isValidUrl(String url) {
        return isWebUrl(url);
    }

    public static boolean isBlankUrl(String url) {
        return "about:blank".equalsIgnoreCase(url);
    }

    /**
     * True for the app's own pages and for about:, javascript: and data: URLs, which load no web
     * page of their own.
     */
    public static boolean isSpecialUrl(String url) {
        return isInternalUi(url) || isJavascriptUrl(url) || isDataUrl(url)
                || (url != null && url.startsWith("about:"));
    }

    /**
     * True for typed text that names a web address, with or without its http scheme; text with
     * spaces is a search.
     */
    public static boolean isUrl(String text) {
        return !TextUtils.isEmpty(text) && text.trim().indexOf(' ') < 0
                && isWebUrl(ensureHttpScheme(text.trim()));
    }

    /**
     * Both URLs normalize to the same address.
     */
    public static boolean isSameUrl(String x, String y) {
        return x != null && y != null && TextUtils.equals(normalizeUrl(x), normalizeUrl(y));
    }

    public static boolean isStartPageUrl(String url) {
        return isStartpageUrl(url);
    }

    public static boolean isBlankPage(String url) {
        return isBlankUrl(url);
    }

    /** Typed text made into an address: http:// is added where no scheme is given. */
    public static String fixupUrl(String url) {
        return ensureHttpScheme(url);
    }

    public static String normalize(String url) {
        return normalizeUrl(url);
    }

    /** The URL as the address bar shows it: without its scheme prefix. */
    public static String toDisplayUrl(String url) {
        return stripSchemePrefix(url);
    }

    public static String getDisplayUrl(String url) {
        return toDisplayUrl(url);
    }

    public static String appendParameter(String url, String name, String value) {
        return appendQueryParam(url, name, value);
    }

    public static boolean isFtpUrl(String url) {
        return url != null && url.startsWith("ftp:");
    }

    public static boolean isSameUrlIgnoringWww(String x, String y) {
        final String[] prefixes = new String[] {
                "http://www.",
                "http://",
                "www."
        };
        x = stripPrefix(x, prefixes);
        y = stripPrefix(y, prefixes);
        if (x.indexOf('/') < 0) {
            x += "/";
        }
        if (y.indexOf('/') < 0) {
            y += "/";
        }
        return x.equals(y);
    }

    /**
     * Canonicalize the URL.
     */
    public static String normalizeUrl(String url) {
        return normalizeUrlWithFlags(url, 0);
    }

    /**
     * Bit values meant to be OR-ed together for normalizeUrlWithFlags.
     */
    public static int flagRejectNoScheme = 1;
    public static int flagRejectOtherScheme = 2;
    public static int flagStripQuery = 4;
    public static int flagStripFragment = 8;

    /**
     * Canonicalize the URL.
     *
     * @throws IllegalArgumentException if the flags reject the URL's scheme or its absence
     */
    public static String normalizeUrlWithFlags(String url, int flags) {
        Uri u = Uri.parse(url);
        String scheme = u.getScheme();
        // Only http and https are rewritten; any other scheme, or none, returns the input
        // unchanged unless the matching reject flag is set.
        if (!TextUtils.isEmpty(scheme)
            && !"http".equalsIgnoreCase(scheme)
            && !"https".equalsIgnoreCase(scheme)) {
            // if scheme does exist, but not support, return it directly
            if ((flags & flagRejectOtherScheme) == flagRejectOtherScheme) {
                throw new IllegalArgumentException();
            }
            return url;
        } else {
            // if scheme is not exist, return it directly
            if (TextUtils.isEmpty(scheme)) {
                if ((flags & flagRejectNoScheme) == flagRejectNoScheme) {
                    throw new IllegalArgumentException();
                }
                return url;
            }

            // scheme should in lower-case
            scheme = scheme.toLowerCase(Locale.ROOT);

            // canonicalize the url
            boolean notSameAsOriginal = false;
            String authority = u.getAuthority();
            String host = u.getHost();
            int port = u.getPort();
            if (!TextUtils.isEmpty(authority)) {
                // user info is trimmed
                if (authority.indexOf('@') != -1) {
                    notSameAsOriginal = true;
                }

                // host should be in lower-case
                if (!TextUtils.isEmpty(host)) {
                    if (!host.equals(host.toLowerCase(Locale.ROOT))) {
                        notSameAsOriginal = true;
                        host = host.toLowerCase(Locale.ROOT);
                    }
                }

                // strip default port
                if ((("http".equals(scheme) && port == 80)
                    || ("https".equals(scheme) && port == 443))
                        && port != -1) {
                    notSameAsOriginal = true;
                    port = -1;
                }
            }
            // if the url is not original, rebuild the authority
            if (notSameAsOriginal) {
                authority = DrarinoUtils.Text.nullToEmpty(host);
                if (port != -1) {
                    authority += ":" + port;
                }
            }
            // canonicalize the path
            String path = u.getPath();
            if (TextUtils.isEmpty(path)) {
                path = "/";
            }

            // build canonical url
            Uri.Builder ub = u.buildUpon();
            ub = ub.scheme(scheme);
            if (notSameAsOriginal) {
                ub = ub.encodedAuthority(authority);
            }
            ub = ub.encodedPath(path);
            if ((flags & flagStripQuery) == flagStripQuery) {
                ub = ub.query("");
            }
            if ((flags & flagStripFragment) == flagStripFragment) {
                ub = ub.fragment("");
            }
            return ub.build().toString();
        }
    }

    public static String maskPassword(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int start = url.indexOf("://");
        start = start >= 0 ? (start + 3) : 0;
        int end = url.length();
        // Find where the authority component ends
        int index;
        if ((index = url.indexOf('/', start)) >= 0) {
            end = Math.min(index, end);
        }
        if ((index = url.indexOf('#', start)) >= 0) {
            end = Math.min(index, end);
        }
        if ((index = url.indexOf('?', start)) >= 0) {
            end = Math.min(index, end);
        }
        // Now find user information component
        int at = url.indexOf('@', start);
        if (at <= start || at >= end) {
            return url;
        }
        int colon;
        // After the increment colon indexes the first password character. If it reaches the '@',
        // the password is empty ("u:@h") or the colon lies past the user info ("u@h:80"), and the
        // URL is returned unchanged.
        if ((colon = url.indexOf(':', start)) < 0 || ++colon >= at) {
            return url;
        }
        // Replace the password
        return url.substring(0, colon) + "*****" + url.substring(at, url.length());
    }

    public static boolean isActionUrl(String url) {
        return url != null && url.startsWith("action://");
    }

    public static boolean isJavascriptUrl(String url) {
        return url != null && url.startsWith("javascript:");
    }
    
    public static boolean isSavedPageUrl(String url) {
        final SavedPageManager pageManager = SavedPageManager.getInstance();
        return url != null
                && pageManager.hasSavedPageExt(url)
                && (pageManager.isExternalStorageSavedPage(url)
                        || pageManager.isInternalStorageSavedPage(url));
    }
    
    public static byte[] decodeDataUrl(String url) {
        if (!isDataUrl(url)) {
            return null;
        }

        // Length of "data:".
        final int start = 5;
        final int comma = url.indexOf(',', start);
        // comma < 7 also covers a missing comma (-1) and guarantees that comma - 7 is a valid
        // index for the ";base64" check.
        if (comma < start + 2 || !url.substring(comma - 7, comma).equals(";base64")) {
            if (comma >= 0) {
                // Non-base64 payloads are percent-decoded as UTF-8, where URLDecoder also turns
                // '+' into a space, and returned as UTF-8 bytes.
                try {
                    return URLDecoder.decode(url.substring(comma + 1), "UTF-8")
                            .getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
            return null;
        }
        return Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
    }

    /*
     * Appending a query param to an url in safe way.
     */
    public static String appendQueryParam(String url, String name, String value) {
        final int search = url.indexOf('?');
        final int hash = url.indexOf('#');
        // The parameter goes before any fragment: "a?x=1#f" with (n, v) gives "a?x=1&n=v#f".
        char sep = (search != -1 && (hash == -1 || search < hash)) ? '&' : '?';
        final String param = sep + urlEncode(name) + "=" + urlEncode(value);
        return (hash == -1)
                ? (url + param)
                : (url.substring(0, hash) + param +  url.substring(hash));
    }

    public static String encode(String src) {
        return urlEncode(src);
    }

    public static String urlEncode(String src) {
        try {
            return URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The url starts with a scheme ("http:", "about:", ...): letters, digits, '+', '-' or '.' up to a colon. */
    public static boolean hasScheme(String url) {
        return url != null && url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /** The query parameters that search engines put the searched words in. */
    private static final String[] SEARCH_TERM_PARAMETERS = { "q", "query", "wd", "word", "keyword", "kw" };

    /** A web page of search results: a web URL whose query carries searched words. */
    public static boolean isSearchUrl(String url) {
        if (!isWebUrl(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        for (String name : SEARCH_TERM_PARAMETERS) {
            if (!TextUtils.isEmpty(uri.getQueryParameter(name))) {
                return true;
            }
        }
        return false;
    }

    public static String ensureHttpScheme(String url) {
        if (url == null) {
            throw new IllegalArgumentException("Url could not be null.");
        }

        // no need to run through if first mark is a dot
        if (url.length() == 0 || url.charAt(0) == '.') {
            return url;
        }

        int colonIndex = url.indexOf(':');
        String scheme = (colonIndex == -1) ? "" : url.substring(0, colonIndex);
        // The comparison is case-sensitive.
        if (scheme.equals("http") || scheme.equals("https")) {
            return url;
        }

        // treat valid URL with number as host port, e.g. 1.2.3.4:8080 or
        // 1.2.3.4:1234/my/file
        final String addr;
        if (colonIndex == -1) {
            addr = url;
        } else {
            addr = url.substring(colonIndex + 1);
        }
        if (!TextUtils.isEmpty(scheme) && !DrarinoUtils.Text.isNumeric(getAuthorityPart(addr))) {
            // URL with mailto scheme will never have a scheme of either http or
            // https.  Make an exception here for return early.
            if ("mailto".equalsIgnoreCase(scheme)) {
                return url;
            }
            // Keep the scheme unless it is followed by user info,
            // e.g. user:password@host
            final int atPos = addr.indexOf('@');
            if (atPos == -1) {
                return url;
            }
            String leftSide = addr.substring(0, atPos);
            if (leftSide.contains(":")) {
                return url;
            }
        }
        return "http://" + url;
    }

    private static String getAuthorityPart(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int pos = url.indexOf('/');
        // A leading '/' (pos 0) returns the whole string rather than "". "8080/my/file" gives
        // "8080".
        return (pos > 0) ? url.substring(0, pos) : url;
    }

    public static String getHost(String url) {
        return getLowerHost(url);
    }

    public static String getLowerHost(String url) {
        String host = Uri.parse(ensureHttpScheme(url)).getHost();
        // Returns "" instead of null when no host can be parsed.
        return host != null ? host.toLowerCase(Locale.US) : "";
    }

    public interface UrlCustomizer {

        String customize(String url);
    }
}
