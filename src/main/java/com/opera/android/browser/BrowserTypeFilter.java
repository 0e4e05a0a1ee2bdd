/*
 * A static registry of Filter objects held in one singleton. getType and getUrl ask the first
 * registered filter that matches the url and command-line type. With no match, getType returns
 * cmdLineType unchanged and getUrl returns null. addFilter appends to the list, so filters
 * registered earlier take precedence.
 */
package com.opera.android.browser;

import java.util.ArrayList;
import java.util.Iterator;

public class BrowserTypeFilter {
    private static BrowserTypeFilter instance = new BrowserTypeFilter();

    public interface Filter {
        public boolean matches(String url, Browser.Type cmdLineType);
        public String getUrl(boolean useOpenAvaliableURL);
        public Browser.Type getType();
    }

    private ArrayList filters = new ArrayList(1);

    public static Browser.Type getType(String url, Browser.Type cmdLineType) {
        Filter f = instance.findFilter(url, cmdLineType);

        return f != null ? f.getType() : cmdLineType;
    }

    public static String getUrl(String url, Browser.Type cmdLineType, boolean useOpenAvaliableURL) {
        Filter f = instance.findFilter(url, cmdLineType);

        return f != null ? f.getUrl(useOpenAvaliableURL) : null;
    }

    public static void addFilter(Filter filter) {
        instance.filters.add(filter);
    }

    /**
     * Scans the filters in insertion order and returns the first whose matches is true, or null
     * when none matches or none is registered.
     */
    private Filter findFilter(String url, Browser.Type cmdLineType) {
        Iterator it = filters.iterator();

        while (it.hasNext()) {
            Filter f = (Filter) it.next();

            if (f.matches(url, cmdLineType)) {
                return f;
            }
        }

        return null;
    }
}
