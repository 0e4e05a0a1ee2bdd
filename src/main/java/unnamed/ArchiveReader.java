/*
 * Parses an XML web archive into resources keyed by URL and exposes the first resource as the
 * page, decoding its bytes with a declared or detected charset. readArchive streams the file with
 * a pull parser and builds one ArchiveResource per ArchiveResource element from the text of its
 * child tags. After each parser event it checks the owning AsyncTask for cancellation. getUrl,
 * getContent and detectCharset read the page resource, so they need a successful readArchive
 * first; before that the page is an EmptyArchiveResource. The charset is worked out once and
 * cached.
 */
package unnamed;

import android.content.Context;
import android.icu.text.CharsetDetector;
import android.icu.text.CharsetMatch;
import android.os.AsyncTask;
import android.util.Xml;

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

public abstract class ArchiveReader {
    /**
     * Captures the value after charset= inside a meta tag, without quotes: content="text/html;
     * charset=gbk" yields gbk. Because .*? does not cross line breaks, the meta tag and charset
     * must share a line.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile(
            "<meta.*?charset=[\"\']?([^\"\']*)[\"\']?");
    protected AsyncTask<Void, Void, SavedPageLoader.ReadResult> task;
    /**
     * The page resource; the empty placeholder means no ArchiveResource element has completed yet.
     */
    private ArchiveResource currentResource = new EmptyArchiveResource();
    /**
     * Cached detectCharset result; once non-null it is returned without recomputing.
     */
    private String charset = null;
    /**
     * Rebuilt by each readArchive call and set to null when a read fails or is cancelled, so
     * getResource then answers with empty resources.
     */
    protected HashMap<String, ArchiveResource> resources = null;

    /**
     * Returns a DefaultArchiveReader bound to the given task, whose cancellation stops
     * readArchive.
     */
    public static ArchiveReader create(Context context,
                                       final AsyncTask<Void, Void, SavedPageLoader.ReadResult> task) {
        return new DefaultArchiveReader(task);
    }

    protected ArchiveReader(AsyncTask<Void, Void, SavedPageLoader.ReadResult> task) {
        this.task = task;
    }

    protected boolean isCancelled() {
        // A reader without a task never counts as cancelled.
        return task != null && task.isCancelled();
    }

    public SavedPageLoader.ReadResult readArchive(String path) {
        resources = new HashMap<>();
        FileInputStream fis = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            fis = new FileInputStream(path);
            parser.setInput(fis, "UTF-8");

            // Name of the most recently opened tag. It is cleared at every end tag, so whitespace
            // after a closing tag reaches setProperty under the empty name, which sets no field.
            String tagName = "";
            // Placeholder that ignores properties, so text seen before the first ArchiveResource
            // element is dropped.
            ArchiveResource res = new EmptyArchiveResource();
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tagName = parser.getName();
                    if (tagName.equals("ArchiveResource")) {
                        res = ArchiveResource.create();
                    } else if (tagName.equals("CacheResult")) {
                        // Hook for subclasses; the base implementation leaves the parser
                        // untouched.
                        parseCacheResult(parser, res);
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    tagName = "";
                    if (parser.getName().equals("ArchiveResource")) {
                        // the first resource is treated as the rendered page
                        resources.put(res.getUrl(), res);
                        // currentResource is not reset by readArchive, so a reused reader keeps
                        // the page from an earlier read. A duplicate URL replaces the earlier map
                        // entry.
                        if (currentResource instanceof EmptyArchiveResource) {
                            currentResource = res;
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // Text goes to the most recently opened tag name, if that tag is still open.
                    res.setProperty(tagName, parser.getText());
                }
                eventType = parser.next();

                // Checked after each event, so a cancelled task stops the read within one event
                // and leaves no partial map.
                if (isCancelled()) {
                    resources = null;
                    return SavedPageLoader.ReadResult.READ_CANCEL;
                }
            }

            return SavedPageLoader.ReadResult.READ_SUCCESS;
        } catch (XmlPullParserException e) {
            resources = null;
            return SavedPageLoader.ReadResult.READ_FAILED;
        } catch (IOException e) {
            resources = null;
            return SavedPageLoader.ReadResult.READ_FAILED;
        } catch (IllegalArgumentException e) {
            resources = null;
            return SavedPageLoader.ReadResult.READ_FAILED;
        } catch (OutOfMemoryError e) {
            resources = null;
            return SavedPageLoader.ReadResult.READ_OOM;
        } finally {
            // Runs on every exit path, including cancellation and errors.
            IOUtils.closeQuietly(fis);
        }
    }

    private String extractCharset(String content) {
        Matcher matcher = CHARSET_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }

        return null;
    }

    public String detectCharset() {
        if (charset != null) {
            return charset;
        }

        // The page bytes are decoded with the platform default charset only to search for a meta
        // declaration.
        charset = extractCharset(SavedPageUtils.bytesToString(currentResource.getData()));
        if (charset != null) {
            charset = charset.toLowerCase(Locale.US);
        }
        // A declared UTF-8 is trusted as is, and statistical detection is skipped.
        if (charset != null && charset.equals("utf-8")) {
            return charset;
        }

        // fall back to statistical detection of the page bytes
        CharsetMatch detected = new CharsetDetector()
                .setText(currentResource.getData()).detect();
        // A declared charset is replaced only when the confidence exceeds 50. With nothing
        // declared, any detected value is used.
        if (detected != null
                && (charset == null || detected.getConfidence() > 50)) {
            // Example: a page declaring gbk keeps gbk if detection reports windows-1252 with
            // confidence 30, and switches to windows-1252 at confidence 60.
            charset = detected.getName().toLowerCase(Locale.US);
        }

        return charset;
    }

    public String getUrl() {
        return currentResource.getUrl();
    }

    public String getContent() {
        // An unrecognised charset name makes new String throw UnsupportedEncodingException, which
        // is answered by decoding with the platform default charset.
        String charset = detectCharset();
        try {
            return new String(currentResource.getData(), charset);
        } catch (UnsupportedEncodingException e) {
            return new String(currentResource.getData());
        }
    }

    public ArchiveResource getResource(String url) {

        // Unknown URLs, and every lookup after a failed or cancelled read, get an
        // EmptyArchiveResource whose data is null rather than null itself.
        if (resources != null && resources.containsKey(url)) {
            return resources.get(url);
        } else {
            return new EmptyArchiveResource();
        }
    }

    protected void parseCacheResult(XmlPullParser parser, ArchiveResource res)
            throws XmlPullParserException, IOException {
        // do nothing
    }
}
