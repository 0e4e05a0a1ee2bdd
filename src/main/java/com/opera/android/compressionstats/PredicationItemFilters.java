/*
 * Loads the traffic predication whitelists from pushed content and groups duplicate entries. The
 * constructor registers one parser per FilterType under its tag label. load deploys predefined
 * content if no config file exists, then streams the file through parse, which hands each
 * recognised section to its parser. Parsers call back addDupItem, building the sets applyDupSets
 * later uses to merge matching traffic items, so load must run first.
 */
package com.opera.android.compressionstats;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PredicationItemFilters {
    /**
     * Maps a FilterType label to its parser; a section tag not found here is skipped.
     */
    private Map whiteLists = new HashMap();
    private Map dupItemSets = new HashMap();

    /**
     * Instantiates the various whitelist parsers we need.
     */
    public PredicationItemFilters() {
        whiteLists.put(PredicationItemFilters$FilterType.APP_FILTER.toString(), new PredicationItemFilters$AppWhiteList(this));
        whiteLists.put(PredicationItemFilters$FilterType.URL_FILTER.toString(), new PredicationItemFilters$UrlWhiteList(this));
        whiteLists.put(PredicationItemFilters$FilterType.FALLBACK_FILTER.toString(), new PredicationItemFilters$FallbackWhiteList(this));
        whiteLists.put(PredicationItemFilters$FilterType.SAMPLE_FILTER.toString(), new PredicationItemFilters$SampleWhiteList(this));
    }

    /**
     * Parses whitelist data.
     *
     * @param inputStream
     *            the parser's input, usually a (file) stream.
     * @throws IOException
     *             whenever an I/O related problem occurred
     */
    private void parse(InputStream inputStream) throws IOException {
        // Malformed XML ends parsing silently, and sections read before the error stay in their
        // maps.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(inputStream, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);

            parser.next();
            // The root element must be named after the TRAFFIC_PREDICATION type; any other root
            // throws, is caught, and leaves all lists empty.
            parser.require(XmlPullParser.START_TAG, null, DrarinoPushedContentManager.PushedContentType.TRAFFIC_PREDICATION.toString());

            do {
                parser.next();

                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    PredicationItemFilters$WhiteList wl = (PredicationItemFilters$WhiteList) whiteLists.get(parser.getName());
                    if (wl != null) {
                        // The whitelist consumes events up to its own end tag, so the next
                        // iteration resumes after that section.
                        wl.parse(parser);
                    }
                }
            } while (parser.getEventType() != XmlPullParser.END_DOCUMENT);
        } catch (XmlPullParserException e) {
        }
    }

    /**
     * Add an item to the given dup set.
     *
     * @param setIdentifier
     *            the dup set identifier.
     * @param item
     *            an item found in the whitelist.
     */
    final void addDupItem(String setIdentifier, PredicationItemFilters$WhiteListItem item) {
        // The first item with a new identifier creates the set and becomes its representative, the
        // one added back in place of matches.
        if (dupItemSets.containsKey(setIdentifier)) {
            PredicationItemFilters$DupItemSet dupItemSet = (PredicationItemFilters$DupItemSet) dupItemSets.get(setIdentifier);
            dupItemSet.add(item);
        } else {
            dupItemSets.put(setIdentifier, new PredicationItemFilters$DupItemSet(this, item));
        }
    }

    PredicationItemFilters$WhiteList getWhiteList(PredicationItemFilters$FilterType token) {
        return (PredicationItemFilters$WhiteList) whiteLists.get(token.toString());
    }

    /**
     * Loads and parses the whitelists.
     */
    void load() {
        // Deploys the bundled content first when the config file is missing, so there is a file to
        // read.
        if (!DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.TRAFFIC_PREDICATION).isFile()) {
            DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.TRAFFIC_PREDICATION);
        }

        FileInputStream fis = null;
        try {
            fis = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.TRAFFIC_PREDICATION);
            parse(fis);
        } catch (IOException e) {
        } finally {
            // Runs even when parse throws; an IOException while opening or reading is swallowed,
            // keeping whatever was parsed.
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Applies the set-wise filtering to the traffic predication data items.
     *
     * @param dataItems
     *            the list of traffic data items to be processed.
     */
    void applyDupSets(List dataItems) {
        // Each set acts only when two or more items match: with set {a, b} and data [a, b, c], the
        // list becomes [c, a's set item].
        for (Object o : dupItemSets.values()) {
            PredicationItemFilters$DupItemSet set = (PredicationItemFilters$DupItemSet) o;
            set.removeMatches(dataItems);
        }
    }
}
