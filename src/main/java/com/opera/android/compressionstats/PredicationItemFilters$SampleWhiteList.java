/*
 * Fills its map from the SampleFilters section, one item with icon, title, domain and rate score
 * per sampleFilter tag, keyed by domain, through the base class's parseIconItems loop.
 */
package com.opera.android.compressionstats;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Whitelist of sample items with icons, keyed by domain.
 */
class PredicationItemFilters$SampleWhiteList extends PredicationItemFilters$WhiteListWithIcon {
    final PredicationItemFilters sampleListOwner;
    private final String filterName = PredicationItemFilters$FilterType.SAMPLE_FILTER.toString();

    PredicationItemFilters$SampleWhiteList(PredicationItemFilters filters) {
        super(filters);
        this.sampleListOwner = filters;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        final String filterName = PredicationItemFilters$FilterType.SAMPLE_FILTER.toString();
        final String tagName = "sampleFilter";

        // Entries go into the inherited map, so callers see them via getItems; a repeated domain
        // replaces the earlier item.
        parseIconItems(parser, filterName, tagName, items);
    }
}
