/*
 * Classifies URLs as internal schemes, the browser.example domain, or one of four redirect hosts,
 * and unwraps redirect links by reading their originalUrl query parameter. resolveRedirect returns
 * the unwrapped target at once. When asked to be silent, it also requests the redirect link itself
 * 500 ms later in the background, with the customizer parameters added.
 */
package com.opera.android.utilities;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.base.ThreadUtils;

import java.util.Locale;

import unnamed.ResponseHandlers;

public class DrarinoUrlUtils {

    private static final String[] internalSchemes = {
            "opera://",
            "file://",
            "operaui://",
            "about://",
            "action://"
    };

    public static boolean isNewsflowUrl(String url) {
        return "opera:newsflow".equals(url);
    }

    public static boolean isInternalUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            for (String scheme : internalSchemes) {
                if (url.startsWith(scheme)) return true;
            }
        }
        return false;
    }

    /**
     * Matches the domain itself and any subdomain; "notbrowser.example" does not match because the
     * suffix includes the leading dot.
     */
    public static boolean isDrarinoHost(String url) {
        if (!TextUtils.isEmpty(url)) {
            String host = UrlUtils.getLowerHost(url);
            return host.equals("browser.example") ||
                    host.endsWith(".browser.example");
        }
        return false;
    }

    /**
     * Returns what UrlUtils.getLowerHost gives for the unwrapped URL, or "" for null or empty
     * input.
     */
    public static String getOriginalUrl(String url) {
        return TextUtils.isEmpty(url) ? "" : getCleanUrl(url);
    }

    /**
     * Returns null rather than the input when the URL is not a web URL, has no originalUrl
     * parameter, is not on a redirect host, or the parameter is empty.
     */
    private static String extractOriginalUrl(String url) {
        if (UrlUtils.isWebUrl(url) && url.contains("originalUrl=")) {
            Uri uri = Uri.parse(UrlUtils.ensureHttpScheme(url));
            String host = uri.getHost();
            if (host != null &&
                    isRedirectHost(host.toLowerCase(Locale.US))) {
                String originalUrl = uri.getQueryParameter("originalUrl");
                return TextUtils.isEmpty(originalUrl) ? null : originalUrl;
            }
        }
        return null;
    }

    public static String unwrapRedirect(String url) {
        Uri uri = Uri.parse(UrlUtils.ensureHttpScheme(url));
        String host = uri.getHost();
        if (host != null &&
                url.contains("originalUrl=") &&
                isRedirectHost(host.toLowerCase(Locale.US))) {
            String originalUrl = uri.getQueryParameter("originalUrl");
            return !TextUtils.isEmpty(originalUrl) ? originalUrl : url;
        }
        return url;
    }

    /** The URL that a redirect-host link stands for, or the URL itself. */
    public static String normalizeUrl(String url) {
        return unwrapRedirect(url);
    }

    public static String getCleanUrl(String url) {
        return UrlUtils.getLowerHost(DrarinoUrlUtils.unwrapRedirect(url));
    }

    public static boolean isRedirectHost(String host) {
        return host.equals("s.browser.example")
                || host.equals("redir.browser.example")
                || host.equals("s.bj.browser.example")
                || host.equals("redir.bj.browser.example");

    }

    /**
     * An originalUrl passed in by the caller skips extraction. When silent and a target is known,
     * the original redirect URL is fetched after 500 ms through a cached GET. The result is the
     * target when one is known, otherwise the input.
     */
    public static String resolveRedirect(String url, String originalUrl, boolean silent) {
        if (originalUrl == null) {
            originalUrl = extractOriginalUrl(url);
        }
        if (originalUrl != null && silent) {
            final String captured = url;
            // still request the redirect URL in the background
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HttpRequester.getCached(
                            DrarinoCustomizerUtils.customizeUrl(captured),
                            ResponseHandlers.getInstance(),
                            false);
                }
            }, 500L);
        }
        return originalUrl != null ? originalUrl : url;
    }

    public static String resolveRedirectUrl(String url, boolean silent) {
        return resolveRedirect(url, null, silent);
    }
}
