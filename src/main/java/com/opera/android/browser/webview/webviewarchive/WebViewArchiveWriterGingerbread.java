/*
 * Builds a saved-page archive by injecting a script instead of calling a platform archive method.
 * prepare records the url and title, then loads a script from a raw resource through a javascript:
 * URL. The script sends the page HTML and its resource URLs back through the JsSavedPages
 * interface and then calls notifyFinished, which runs save. save writes an XML archive with the
 * HTML as the main resource and one entry per cached subresource, copies the cache files into the
 * archive directory and posts a WebViewArchiveSavedEvent. The html and resourceUrls fields are the
 * state shared with the interface, and both must be filled before save runs.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.util.Xml;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.drarino.browser.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

import unnamed.WebViewArchiveSavedEvent;
/**
 * Class for Gingerbread WebViewArchive write
 */
public class WebViewArchiveWriterGingerbread extends WebViewArchiveWriter {
    private String title = "opera title";
    private String url = "opera:blank";
    /**
     * Package-private so the JavaScript interface can store the page markup here; the error markup
     * remains if saveHTML never arrives.
     */
    String html = "<html>Error</html>";
    /**
     * Total size of the cache files copied by the last writeResources run, added to the XML file
     * length in the saved event.
     */
    private int resourceBytes;

    private final SavedPagesJavaScriptInterface jsInterface;
    /**
     * Held in a set, so a URL reported several times is looked up and copied once.
     */
    private final HashSet resourceUrls;

    public WebViewArchiveWriterGingerbread(final WebView view) {
        super(view);
        resourceUrls = new HashSet();
        jsInterface = new SavedPagesJavaScriptInterface(this, getWebView().getContext());
        // The name must match the JsSavedPages object that the injected script calls back on.
        getWebView().addJavascriptInterface(jsInterface, "JsSavedPages");
    }

    @Override
    public boolean prepare(String url, String title) {
        // No script is injected when the base preparation fails.
        if (!super.prepare(url, title)) {
            return false;
        }
        this.title = title;
        this.url = url;
        return injectSavePageScript();
    }

    public void save() {
        saveArchive();
    }

    public void addResourceUrls(String[] array) {
        if (array != null) {
            for (String resourceUrl : array) {
                resourceUrls.add(resourceUrl);
            }
        }
    }

    /**
     * Looks up each collected URL in the WebView cache database. Each entry with a file path gets
     * an ArchiveResource element holding the Base64 url and the cache fields, and its file is
     * copied from cacheDir/webviewCache into the archive directory. Returns false without writing
     * anything when the path lacks the archive extension or the directory is missing.
     */
    private boolean writeResources(XmlSerializer serializer) {
        WebViewDatabase instance = WebViewDatabase.getInstance(getWebView().getContext());
        if (archivePath == null || !archivePath.endsWith(WebViewArchiveUtils.archiveExtension)) {
            return false;
        }
        File file = new File(getWebView().getContext().getCacheDir(), "webviewCache");
        File archiveDir = WebViewArchiveUtils.getArchiveDir(archivePath);
        if (archiveDir == null || !archiveDir.exists()) {
            return false;
        }
        resourceBytes = 0;
        Iterator it = resourceUrls.iterator();
        while (it.hasNext()) {
            String next = (String) it.next();
            WebViewCacheResultGingerbread cacheResult = WebViewCacheResultGingerbread.getCacheResult(instance, next);
            if (cacheResult != null && cacheResult.getFilePath() != null) {
                try {
                    serializer.startTag("", "ArchiveResource");
                    serializer.startTag("", "url");
                    serializer.text(WebViewArchiveUtils.encodeBase64(next));
                    serializer.endTag("", "url");
                    cacheResult.writeXml(serializer);
                    serializer.endTag("", "ArchiveResource");
                } catch (IOException localIOException) {
                }
                // The copy and the byte count run even when writing the XML element threw.
                File cacheFile = new File(file, cacheResult.getFilePath());
                FileUtils.copyFile(cacheFile, new File(archiveDir, cacheResult.getFilePath()));
                resourceBytes += (int) cacheFile.length();
            }
        }
        return true;
    }

    /**
     * Writes the UTF-8 XML and then reports the archive. On an I/O failure it returns false and
     * posts no event, and the writer is closed either way.
     */
    private boolean saveArchive() {
        XmlSerializer serializer = Xml.newSerializer();
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(archivePath), "UTF-8");
            serializer.setOutput(outputStreamWriter);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "Archive");

            // Main resource of archive
            serializer.startTag("", "mainResource");

            // html
            serializer.startTag("", "ArchiveResource");

            serializer.startTag("", "url");
            serializer.text(WebViewArchiveUtils.encodeBase64(url));
            serializer.endTag("", "url");

            serializer.startTag("", "mimeType");
            serializer.text(WebViewArchiveUtils.encodeBase64("text/html"));
            serializer.endTag("", "mimeType");

            serializer.startTag("", "textEncoding");
            serializer.text(WebViewArchiveUtils.encodeBase64("UTF-8"));
            serializer.endTag("", "textEncoding");

            serializer.startTag("", "frameName");
            // Left empty and, unlike the other fields, not Base64 encoded.
            serializer.text("");
            serializer.endTag("", "frameName");

            serializer.startTag("", "data");
            serializer.text(WebViewArchiveUtils.encodeBase64(html));
            serializer.endTag("", "data");

            serializer.endTag("", "ArchiveResource");

            // subresources
            writeResources(serializer);

            // The subresource elements written just above end up inside mainResource, after the
            // main ArchiveResource.
            serializer.endTag("", "mainResource");

            serializer.endTag("", "Archive");
            serializer.endDocument();
            // endDocument flushes the serializer, so the length read here covers the whole XML.
            // For example, a 10,000-byte file plus 50,000 copied bytes reports 60,000.
            File fl = new File(archivePath);
            long size = fl.length() + resourceBytes;
            long lastModify = fl.lastModified();
            EventDispatcher.post(new WebViewArchiveSavedEvent(getWebView(), archiveId, lastModify, archivePath, size));

        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(outputStreamWriter);
        }
        return true;
    }

    /**
     * Reads the saved_pages script line by line and loads it followed by three interface calls; a
     * read failure returns false and loads nothing.
     */
    private boolean injectSavePageScript() {
        InputStream stream = getWebView().getContext().getResources().openRawResource(R.raw.saved_pages);
        BufferedReader readFile = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String property = System.getProperty("line.separator");
        try {
            while (true) {
                String line = readFile.readLine();
                if (line == null) {
                    break;
                }
                // The separator goes before every line, so each script line, including one ending
                // in a // comment, stays on its own line.
                builder.append(property + line);
            }
        } catch (IOException localIOException) {
            return false;
        } finally {
            IOUtils.closeQuietly(readFile);
            IOUtils.closeQuietly(stream);
        }
        // notifyFinished comes last, so save runs after the HTML and the resource list have been
        // stored.
        getWebView().loadUrl("javascript:" + builder.toString() + "JsSavedPages.saveHTML(savedPages.getHTML());" + property +
                "JsSavedPages.saveResourceList(savedPages.getResourceList());" + property +
                "JsSavedPages.notifyFinished();");
        return true;
    }
}
