/*
 * Names the four whitelist sections; toString yields each section's XML tag, used both as lookup
 * key and as the tag parsers require.
 */
package com.opera.android.compressionstats;

enum PredicationItemFilters$FilterType {
    APP_FILTER("AppFilters"),
    URL_FILTER("UrlFilters"),
    FALLBACK_FILTER("FallbackFilters"),
    SAMPLE_FILTER("SampleFilters");

    private final String label;

    private PredicationItemFilters$FilterType(String string) {
        label = string;
    }

    @Override
    public String toString() {
        return label;
    }
}
