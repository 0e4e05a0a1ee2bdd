package com.opera.android.browser.userjs;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.opera.android.utilities.UrlUtils;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Ordered include and exclude regex rules that decide which URLs a script runs on.
 */
public class UrlFilter {
    /** list of regexes with include/exclude info. */
    private final LinkedList items = new LinkedList();

    private String normalizeUrl(final String url) {
        String result = url;

        if (!UrlUtils.hasScheme(url)) {
            // add protocol name if lacking
            if (-1 == url.indexOf("://"))
                result = "http://" + result;
        }

        if (URLUtil.isNetworkUrl(result)) {
            try {
                URL u = new URL(result);
                if (TextUtils.isEmpty(u.getFile())
                        && TextUtils.isEmpty(u.getRef()))
                    result = result + "/";
            } catch (Exception e) {
                result = "";
            }
        }

        return result;
    }

    public UrlFilter() {
        super();
    }

    /**
     * Adds the rule for url filtering
     *
     * @param type    the {@link UrlFilterType} that specifies searched pattern type
     * @param pattern the actual regular expression pattern
     */
    public void addRule(final UrlFilterType type, String pattern) {
        try {
            // Matching is case-insensitive. An invalid pattern is dropped silently.
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            // Rules are added at the front, so the last rule declared is checked first and wins
            // over earlier ones.
            items.addFirst(new UrlFilterItem(this, type, p));
        } catch (PatternSyntaxException e) {
            // intentionally left blank
        }
    }

    /**
     * Checks if the filter allows a specific {@code url}
     *
     * @param url the url for the filter to check
     * @return {@code true} if assumed url matches some 'include' rule or none
     * of either - on other cases {@code false} is returned.
     */
    public boolean allows(String url) {
        // The first matching rule decides. With no match the URL is allowed, so a script with only
        // include rules still runs on URLs those rules do not match.
        url = normalizeUrl(url);
        for (Iterator i = items.iterator(); i.hasNext(); ) {
            final UrlFilterItem uri = (UrlFilterItem) i.next();
            if (uri.matches2(url))
                return UrlFilterType.INCLUDE == uri.type;
        }

        return true;
    }

    static class UrlFilterItem {

        final UrlFilterType type;
        private final Pattern pattern;
        final UrlFilter filter;

        public UrlFilterItem(UrlFilter filter, UrlFilterType type, Pattern pattern) {
            this.filter = filter;
            this.type = type;
            this.pattern = pattern;
        }

        public boolean matches2(final String url) {
            if (null == url)
                return false;
            return pattern.matcher(url).matches();
        }
    }

    /**
     * INCLUDE rules allow a matching URL; EXCLUDE rules reject it.
     */
    public enum UrlFilterType {
        INCLUDE, EXCLUDE
    }
}
