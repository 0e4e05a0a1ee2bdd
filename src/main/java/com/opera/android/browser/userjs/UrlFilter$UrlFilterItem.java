package com.opera.android.browser.userjs;

import java.util.regex.Pattern;

class UrlFilter$UrlFilterItem {

    final UrlFilter$UrlFilterType type;
    private final Pattern pattern;
    final UrlFilter filter;

    public UrlFilter$UrlFilterItem(UrlFilter filter, UrlFilter$UrlFilterType type, Pattern pattern) {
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
