/*
 * Reads the AppFilters section of the traffic predication XML into a map from app package name to
 * whitelist item, whose host is the entry's url attribute. PredicationItemFilters constructs it
 * and calls parse when its top-level loop reaches the AppFilters start tag. Entries with a dupset
 * attribute are also handed back to that owner for duplicate grouping.
 */
package com.opera.android.compressionstats;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * App whitelist, keyed by app package name.
 */
class PredicationItemFilters$AppWhiteList extends PredicationItemFilters$WhiteList {
    final PredicationItemFilters appListOwner;
    private final String filterName = PredicationItemFilters$FilterType.APP_FILTER.toString();

    PredicationItemFilters$AppWhiteList(PredicationItemFilters filters) {
        super(filters);
        this.appListOwner = filters;
    }

    @Override
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, filterName);

        do {
            parser.next();

            // continue jumps to the while test, so text and end tags are skipped but still checked
            // for the closing AppFilters tag.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if ("appFilter".equals(parser.getName())) {
                String packageName = parser.getAttributeValue(null, "packageName");
                String url = parser.getAttributeValue(null, "url");
                String title = parser.getAttributeValue(null, "title");
                String dupSet = parser.getAttributeValue(null, "dupset");

                PredicationItemFilters$WhiteListItem item = new PredicationItemFilters$WhiteListItem(null, title, url, null);
                if (dupSet != null) {
                    this.appListOwner.addDupItem(dupSet, item);
                }
                // A repeated packageName replaces the earlier map entry, while its dup set, if
                // any, keeps both items.
                items.put(packageName, item);
            }
        } while (!filterName.equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG);
    }
}
