/*
 * Holds a map of parsed whitelist items and the owning PredicationItemFilters; subclasses fill the
 * map in parse from one XML section, and getItems returns that same map.
 */
package com.opera.android.compressionstats;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for whitelists.
 */
abstract class PredicationItemFilters$WhiteList {
    protected Map items;
    final PredicationItemFilters filters;

    PredicationItemFilters$WhiteList(PredicationItemFilters filters) {
        this.filters = filters;
        items = new HashMap();
    }

    abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;

    Map getItems() {
        return items;
    }
}
