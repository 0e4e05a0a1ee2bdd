/*
 * Parses an XML archive of base64-encoded resources into a map keyed by URL and turns its first
 * resource into page text. read walks pull-parser events: an ArchiveResource start tag creates a
 * resource, and text inside a child element is stored under that element's name. The end tag files
 * the resource under its URL. The first filed resource becomes mainResource, whose bytes feed
 * getEncoding and getContent, while getResource serves the others. The parse polls the owning
 * AsyncTask between events, so a cancel stops it early.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.content.Context;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Xml;

import com.opera.android.browser.webview.webviewarchive.WebViewArchiveLoader.Result;
import com.opera.android.utilities.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class WebViewArchiveReader {
    /**
     * Captures the charset value up to the next quote. For example, content="text/html;
     * charset=iso-8859-1" yields iso-8859-1. Matching is case-sensitive and does not cross line
     * breaks.
     */
    private static final Pattern charsetPattern = Pattern.compile(
            "<meta.*?charset=[\"']?([^\"']*)[\"']?");
    protected AsyncTask task;

    protected HashMap resources = null;
    /**
     * The placeholder marks that no main resource has been found yet; read replaces it with the
     * first completed resource.
     */
    private WebViewArchiveResource mainResource = new WebViewArchiveResourcePlaceholder();
    private String encoding = null;

	protected WebViewArchiveReader(AsyncTask task) {
        this.task = task;
    }

    public static WebViewArchiveReader create(Context context, AsyncTask task) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        		? new WebViewArchiveReaderHoneycomb(task)
        		: new WebViewArchiveReaderGingerbread(context, task);
    }

    private String extractCharset(String content) {
        Matcher m = charsetPattern.matcher(content);
        return m.find() ? m.group(1) : null;
    }

    protected boolean isCancelled() {
        return task != null && task.isCancelled();
    }

    public Result read(String path) {
        resources = new HashMap();
        FileInputStream inputFile = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            inputFile = new FileInputStream(path);
            parser.setInput(inputFile, "UTF-8");
            String elementName = "";
            // Text before the first ArchiveResource goes to this placeholder, which ignores it.
            WebViewArchiveResource resource = new WebViewArchiveResourcePlaceholder();
            int eventType = parser.getEventType();
            do {
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    return Result.READ_SUCCESS;
                } else if (eventType == XmlPullParser.START_TAG) {
                    elementName = parser.getName();
                    if (elementName.equals(WebViewArchiveResource.ELEMENT_ARCHIVERESOURCE)) {
                        resource = WebViewArchiveResource.create();
                    } else if (elementName.equals(WebViewArchiveResource.ELEMENT_CACHERESULT)) {
                        readCacheResult(parser, resource);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Cleared so that text after a closing tag is not stored under that element's
                    // name.
                    elementName = "";
                    if (parser.getName().equals(WebViewArchiveResource.ELEMENT_ARCHIVERESOURCE)) {
                        resources.put(resource.getUrl(), resource);
                        // Only the first resource becomes main. A later resource with the same URL
                        // replaces the map entry but not mainResource.
                        if (mainResource instanceof WebViewArchiveResourcePlaceholder) {
                            mainResource = resource;
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    resource.setAttribute(elementName, parser.getText());
                }
                eventType = parser.next();
            } while (!isCancelled());
            resources = null;
            return Result.READ_CANCEL;
        } catch (XmlPullParserException e) {
            resources = null;
            return Result.READ_FAILED;
        } catch (IOException e) {
            resources = null;
            return Result.READ_FAILED;
        } catch (IllegalArgumentException e) {
            resources = null;
            return Result.READ_FAILED;
        } catch (OutOfMemoryError e) {
            resources = null;
            return Result.READ_OOM;
        } finally {
            IOUtils.closeQuietly(inputFile);
        }
    }

    /**
     * Does nothing here. A subclass that needs CacheResult contents reads them from the parser.
     */
    protected void readCacheResult(XmlPullParser parser, WebViewArchiveResource res)
            throws IOException, XmlPullParserException {}

    public WebViewArchiveResource getResource(String url) {
        if (resources != null && resources.containsKey(url))
            return (WebViewArchiveResource) resources.get(url);
        // A miss, or a call after a failed or cancelled read, gets a placeholder whose data is
        // null.
        return new WebViewArchiveResourcePlaceholder();
    }

    /**
     * The result is cached after the first call. A META charset of utf-8 is used as is. Otherwise
     * the detector's result replaces the META value when none was found, or when its confidence
     * exceeds 50.
     */
    public String getEncoding() {
        if (encoding != null)
            return encoding;

        // Get charset from META tag
        encoding = extractCharset(WebViewArchiveUtils.bytesToString(mainResource.getData()));
        if (encoding != null)
            encoding = encoding.toLowerCase(Locale.US);
        if (encoding != null && encoding.equals("utf-8"))
            return encoding;

        // Fall back to charset detection
        CharsetMatch match = new CharsetDetector().setText(mainResource.getData()).detect();
        // For example, a META value of windows-1252 with a match of confidence 40 keeps
        // windows-1252; at confidence 60 the detected name wins.
        if (match != null && (encoding == null || match.getConfidence() > 50))
            encoding = match.getName().toLowerCase(Locale.US);

        return encoding;
    }

    public String getMainUrl() {
        return mainResource.getUrl();
    }

    public String getContent() {
        try {
            return new String(mainResource.getData(), getEncoding());
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            return new String(mainResource.getData());
        }
    }
}
