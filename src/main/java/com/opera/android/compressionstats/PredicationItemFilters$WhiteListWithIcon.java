/*
 * Supplies the parse loop shared by the fallback and sample whitelists, which differ only in
 * section and entry tag names. For each entry it reads domain, title and rate attributes, then
 * scans nested events for a Resource tag named icon. That tag's file is resolved through the
 * pushed content manager into a Drawable, and the finished item is stored under its domain.
 */
package com.opera.android.compressionstats;

import android.graphics.drawable.Drawable;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Intermediate abstract base class for whitelists consisting of icon data.
 */
abstract class PredicationItemFilters$WhiteListWithIcon extends PredicationItemFilters$WhiteList {
    final PredicationItemFilters iconListOwner;

    PredicationItemFilters$WhiteListWithIcon(PredicationItemFilters filters) {
        super(filters);
        this.iconListOwner = filters;
    }

    protected void parseIconItems(XmlPullParser parser, String filterIdentifier, String tagIdentifier, Map items) throws IOException, XmlPullParserException {
        // The parser must sit on the section's start tag, as PredicationItemFilters.parse leaves
        // it; otherwise require throws XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, filterIdentifier);
        do {
            parser.next();

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (tagIdentifier.equals(parser.getName())) {
                String domain = parser.getAttributeValue(null, "domain");
                String title = parser.getAttributeValue(null, "title");
                String score = parser.getAttributeValue(null, "rate");

                // Stays null when no Resource named icon appears, and the item is then stored
                // without an icon.
                Drawable icon = null;
                // This inner loop ends only at a Resource end tag, so each entry is read up to its
                // Resource element.
                do {
                    parser.next();

                    if (parser.getEventType() == XmlPullParser.START_TAG && "Resource".equals(parser.getName())
                            && "icon".equals(parser.getAttributeValue(null, "name"))) {
                        String file = parser.getAttributeValue(null, "fileName");
                        String iconPath = DrarinoPushedContentManager.getInstance().getDrawableResourcePath(
                                DrarinoPushedContentManager.PushedContentType.TRAFFIC_PREDICATION, file);

                        icon = DrarinoPushedContentManager.getDrawable(iconPath, SystemUtil.getContext().getResources(), iconPath);
                    }
                } while (!"Resource".equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG);

                PredicationItemFilters$WhiteListItem item = new PredicationItemFilters$WhiteListItem(icon, title, domain, score);
                items.put(domain, item);
            }
        } while (!filterIdentifier.equals(parser.getName()) || parser.getEventType() != XmlPullParser.END_TAG);
    }
}
