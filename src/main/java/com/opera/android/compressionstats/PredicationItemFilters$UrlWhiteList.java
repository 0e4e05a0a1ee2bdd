/*
 * Reads the UrlFilters section into a map from domain to whitelist item, with the domain also used
 * as the item's host. Parsing starts when PredicationItemFilters reaches the UrlFilters start tag
 * and stops at its matching end tag. Items with a dupset attribute are also registered with that
 * owner's dup sets.
 */
package com.opera.android.compressionstats;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Url whitelist, keyed by domain.
 */
class PredicationItemFilters$UrlWhiteList extends PredicationItemFilters$WhiteList {
    final PredicationItemFilters urlListOwner;
    private final String filterName = PredicationItemFilters$FilterType.URL_FILTER.toString();

    PredicationItemFilters$UrlWhiteList(PredicationItemFilters filters) {
        super(filters);
        this.urlListOwner = filters;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, filterName);

        do {
            parser.next();

            // continue goes to the while test, so non-start events are still checked for the
            // closing UrlFilters tag.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("urlFilter".equals(parser.getName())) {
                String domain = parser.getAttributeValue(null, "domain");
                String title = parser.getAttributeValue(null, "title");
                String dupset = parser.getAttributeValue(null, "dupset");

                PredicationItemFilters$WhiteListItem item = new PredicationItemFilters$WhiteListItem(null, title, domain, null);
                if (dupset != null) {
                    this.urlListOwner.addDupItem(dupset, item);
                }
                items.put(domain, item);
            }
        } while (!filterName.equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG);
    }
}
