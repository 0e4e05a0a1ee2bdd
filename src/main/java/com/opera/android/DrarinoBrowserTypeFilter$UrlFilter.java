/*
 * Holds one URL pattern, how it is matched, and an optional toast message that can be handed out
 * once.
 */
package com.opera.android;

class DrarinoBrowserTypeFilter$UrlFilter {
    /**
     * A leading "*" selects substring matching. The star is dropped, and so is a dot after it, so
     * "*.example.com" stores "example.com". Any other pattern matches as a prefix.
     */
    public DrarinoBrowserTypeFilter$UrlFilter(String p, boolean s, String t) {
        showToast = s;
        toast = t;
        if (p.charAt(0) == '*') {
            prefixMatch = false;
            pattern = p.substring(p.charAt(1) == '.' ? 2 : 1);
        } else {
            prefixMatch = true;
            pattern = p;
        }
    }

    /**
     * Returns the toast while showToast is set. Passing true clears the flag, so later calls
     * return null.
     */
    public String consumeToast(boolean consumeToast) {
        if (showToast) {
            if (consumeToast) {
                showToast = false;
            }
            return toast;
        } else {
            return null;
        }
    }

    /**
     * In prefix mode, "example.com" matches "example.com/a" but not "m.example.com". In substring
     * mode it matches both.
     */
    public boolean matches(String url) {
        if (prefixMatch) {
            return url.indexOf(pattern) == 0;
        } else {
            return url.indexOf(pattern) != -1;
        }
    }

    final String pattern;
    final boolean prefixMatch;
    boolean showToast;
    final String toast;
}
