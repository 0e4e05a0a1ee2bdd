/*
 * Loads two lists of URL filters, offroad and normal, from the pushed-content XML. It uses them to
 * decide which Browser.Type a URL should open in. The constructor loads the lists; if that fails,
 * it restores the default pushed content and loads once more. matches runs the lookup and stores
 * both the resulting type and the matching filter in fields. getType and getUrl report on the most
 * recent matches call, so they must follow it. Parsing builds fresh lists and swaps them in only
 * after the whole document has been read.
 */
package com.opera.android;

import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserTypeFilter$Filter;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.UrlUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DrarinoBrowserTypeFilter implements BrowserTypeFilter$Filter {
    /**
     * Filters tried when the requested scope is not OBML; a match yields OBML.
     */
    private ArrayList offroadFilters = new ArrayList();
    /**
     * Filters tried when the requested scope is OBML; a match yields the default type.
     */
    private ArrayList normalFilters = new ArrayList();

    /**
     * Result of the latest matches call, or null when nothing matched; getType reads it.
     */
    private Browser.Type type;

    /**
     * These prefixes are stripped from both stored patterns and looked-up URLs, so the two are
     * compared in the same form.
     */
    private static final String[] prefixes = {
            "http://www.", "https://www.", "http://", "https://", "www."
    };

    /**
     * Reads events until the end tag named currentRoot and adds a filter for each domain element.
     * showtoast must be exactly "1" to enable the toast. A domain without its own toast falls back
     * to the section's toast.
     */
    private void parseFilters(
            XmlPullParser parser,
            String globalToast,
            ArrayList filters,
            String currentRoot)
            throws IOException, XmlPullParserException {
        while (true) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("domain".equals(parser.getName())) {
                    String toast = parser.getAttributeValue(null, "toast");
                    boolean showToast = "1".equals(parser.getAttributeValue(null, "showtoast"));
                    String pattern = parser.getAttributeValue(null, "url").trim();
                    // Patterns shorter than "*." are skipped, which also keeps the charAt(1) check
                    // in the filter constructor within bounds.
                    if (pattern.length() < "*.".length()) continue;
                    if (showToast && toast == null) {
                        toast = globalToast;
                    }
                    pattern = UrlUtils.stripPrefix(pattern, prefixes);
                    filters.add(new DrarinoBrowserTypeFilter$UrlFilter(pattern, showToast, toast));
                }
            }

            // The section ends at its own closing tag; other end tags, such as those of domain
            // elements, keep the loop going.
            if (currentRoot.equals(parser.getName())
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                return;
            }
        }
    }

    /**
     * Turns any parse exception into false. The filter lists are replaced only at the end of a
     * complete parse, so a failure leaves the previous lists in place.
     */
    private boolean tryParse(InputStream stream) {
        assert stream != null;
        try {
            parseXml(stream);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * type is reset first so that a miss reports null. Filters are scanned in document order and
     * the first match wins, which decides whose toast getUrl returns. matchedFilter is overwritten
     * on every call and becomes null on a miss.
     */
    private Browser.Type matchType(String url, Browser.Type narrowScope) {
        DrarinoBrowserTypeFilter$UrlFilter matched = null;
        type = null;
        url = UrlUtils.stripPrefix(url, prefixes);
        if (narrowScope != Browser.Type.OBML) {
            for (DrarinoBrowserTypeFilter$UrlFilter filter
                    : (ArrayList<DrarinoBrowserTypeFilter$UrlFilter>) offroadFilters) {
                if (filter.matches(url)) {
                    matched = filter;
                    type = Browser.Type.OBML;
                    break;
                }
            }
        } else {
            for (DrarinoBrowserTypeFilter$UrlFilter filter
                    : (ArrayList<DrarinoBrowserTypeFilter$UrlFilter>) normalFilters) {
                if (filter.matches(url)) {
                    matched = filter;
                    type = Browser.Type.defaultType();
                    break;
                }
            }
        }
        matchedFilter = matched;
        return type;
    }

    /**
     * The root tag is the name of the BROWSER_TYPE_FILTER content type, and it must carry
     * ver="1.0" or parsing fails. The offroad and normal sections may come in any order, and other
     * tags are ignored. A section's toast attribute becomes the fallback for its domains.
     */
    private void parseXml(InputStream stream) throws IOException, XmlPullParserException {
        // Filters are built into local lists so that a half-read document never replaces the live
        // lists.
        ArrayList offroadFilters = new ArrayList();
        ArrayList normalFilters = new ArrayList();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(stream, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        String rootTag = DrarinoPushedContentManager.PushedContentType.BROWSER_TYPE_FILTER.toString();
        parser.require(XmlPullParser.START_TAG, null, rootTag);
        if (!"1.0".equals(parser.getAttributeValue(null, "ver"))) {
            throw new XmlPullParserException("Bad version");
        }
        while (true) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String globalToast = parser.getAttributeValue(null, "toast");
                if ("offroad".equals(parser.getName())) {
                    parseFilters(parser, globalToast, offroadFilters, "offroad");
                } else if ("normal".equals(parser.getName())) {
                    parseFilters(parser, globalToast, normalFilters, "normal");
                }
            }
            if (rootTag.equals(parser.getName())
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                // Both lists are swapped in together, and only after the root end tag.
                this.offroadFilters = offroadFilters;
                this.normalFilters = normalFilters;
                return;
            }
        }
    }

    /**
     * Any failure to open or parse returns false, and the stream is closed in every case.
     */
    private boolean loadFilters() {
        InputStream stream = null;
        try {
            stream = DrarinoPushedContentManager.getInstance()
                    .openInputStream(DrarinoPushedContentManager.PushedContentType.BROWSER_TYPE_FILTER);
            return tryParse(stream);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(new Closeable[]{stream});
        }
    }

    /**
     * If the pushed copy cannot be loaded and the default is restored, loading runs once more.
     * That second result is not checked, so both lists can stay empty, and then no URL matches.
     */
    public DrarinoBrowserTypeFilter() {
        if (!loadFilters()) {
            if (DrarinoPushedContentManager.getInstance()
                    .restoreDefault(DrarinoPushedContentManager.PushedContentType.BROWSER_TYPE_FILTER)) {
                loadFilters();
            }
        }
    }

    /**
     * The filter found by the latest matches call, kept so that getUrl can hand out its toast.
     */
    private DrarinoBrowserTypeFilter$UrlFilter matchedFilter = null;

    /**
     * Returns the matched filter's toast, or null if the last lookup missed. Passing true for
     * consume makes the toast one-shot.
     */
    @Override
    public String getUrl(boolean consume) {
        if (matchedFilter != null) {
            return matchedFilter.consumeToast(consume);
        }
        return null;
    }

    @Override
    public Browser.Type getType() {
        return type;
    }

    /**
     * True when matchType found a filter. The call also updates the state that getType and getUrl
     * read.
     */
    @Override
    public boolean matches(String url, Browser.Type narrowScope) {
        return this.matchType(url, narrowScope) != null;
    }
}
