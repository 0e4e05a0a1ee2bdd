/*
 * Fills its map from the FallbackFilters section, one icon-bearing item per fallbackFilter tag
 * keyed by domain, through the base class's shared parseIconItems loop.
 */
package com.opera.android.compressionstats;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Whitelist of fallback items with icons, keyed by domain.
 */
class PredicationItemFilters$FallbackWhiteList extends PredicationItemFilters$WhiteListWithIcon {
    final PredicationItemFilters fallbackListOwner;

    PredicationItemFilters$FallbackWhiteList(PredicationItemFilters filters) {
        super(filters);
        this.fallbackListOwner = filters;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String filterName = PredicationItemFilters$FilterType.FALLBACK_FILTER.toString();
        final String tagName = "fallbackFilter";

        // Passes the inherited map, so parsed items reach callers through getItems.
        parseIconItems(parser, filterName, tagName, items);
    }
}
