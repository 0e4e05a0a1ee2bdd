/*
 * Holds the list of error-page link items, built from pushed XML delivered at runtime or read from
 * a local config file. Each successful parse stores a new list in pendingEntries, and
 * commitChanges then replaces entries with it. load queues a startup task that starts LoadTask:
 * off the UI thread it reads the config file, and on failure it deploys the predefined content and
 * retries once. The result is committed after the task finishes unless pushed content has already
 * been committed, which the loaded flag records. The singleton registers itself for pushed content
 * in its constructor.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.opera.android.errorpage.ErrorPageItem;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.base.ThreadUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ErrorPageLinks implements DrarinoPushedContentManager.Listener {
    /**
     * Created eagerly, so registration with the pushed content manager happens the first time this
     * class is used.
     */
    private static ErrorPageLinks instance = new ErrorPageLinks();
    
    /**
     * The published list; the shown code only replaces it as a whole and never edits it in place.
     */
    private List<ErrorPageItem> entries = new ArrayList<ErrorPageItem>();
    /**
     * Last fully parsed list awaiting commit; a parse that fails leaves it as it was, because it
     * is set only after the whole document is read.
     */
    private List<ErrorPageItem> pendingEntries = new ArrayList<ErrorPageItem>();
    
    /**
     * Volatile because it is set on the UI thread and read in doInBackground; only committed
     * pushed content sets it to true.
     */
    private volatile boolean loaded = false;
    
    protected ErrorPageLinks() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                PushedContentType.ERROR_PAGE_LINKS, this);
    }
    
    @Override
    public boolean onNewPushedContent(byte[] content) {
        boolean res;
        final List<ErrorPageItem> list;
        // list is captured right after this parse, inside the same lock that setPendingEntries
        // takes.
        synchronized (this) {
            res = parseEntries(new ByteArrayInputStream(content));
            list = pendingEntries;
        }
        
        // On a failed parse nothing is committed and the current entries stay as they are.
        if (res) {
            // commit the parsed entries on the UI thread
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (ErrorPageLinks.this) {
                        // The captured list is stored again before committing, so a config-file
                        // parse that ran in between cannot replace the pushed content; setting
                        // loaded afterwards makes any later LoadTask skip its own commit.
                        setPendingEntries(list);
                        commitChanges();
                    }
                    
                    loaded = true;
                }
            });
            
            return true;
        }
        
        return false;
    }

    public void load() {
        // Loading is deferred to the startup queue, and the AsyncTask is created and started only
        // when the queue runs this task.
        StartupTaskQueue.getInstance().post(
                new StartupTaskQueue.Task(StartupTaskQueue.TaskType.LoadErrorPageLinks) {
            @Override
            public void run() {
                new LoadTask().execute();
            }
        });
    }
    
    public static ErrorPageLinks getInstance() {
        return instance;
    }
    
    /**
     * Load entries from the local config file into the pending list
     */
    private boolean loadFromConfigFile() {
        FileInputStream is = null;
        
        try {
            is = DrarinoPushedContentManager.getInstance().getConfigFileStream(
                    PushedContentType.ERROR_PAGE_LINKS);
            
            // Any exception, including one from opening the stream, is reported as false.
            return parseEntries(is);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(is);
        }
    }
    
    private synchronized void setPendingEntries(List<ErrorPageItem> list) {
        this.pendingEntries = list;
    }
    
    /**
     * Publishes whatever pendingEntries holds, so it should follow a successful parse; otherwise
     * it republishes the previous pending list.
     */
    private void commitChanges() {
        this.entries = this.pendingEntries;
    }
    
    private boolean parseEntries(InputStream is) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            
            parser.setInput(is, "UTF-8");
            // The root ErrorPageLink element must be the first event after the document start;
            // require throws otherwise, and the catch below turns that into false.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "ErrorPageLink");
            
            String textColor = parser.getAttributeValue(null, "textColor");
            String linkColor = parser.getAttributeValue(null, "linkColor");
            String defaultDrawablePathOnline = "";
            
            // Attributes that are missing or empty fall back to "#444" for both colors.
            if (TextUtils.isEmpty(textColor)) {
                // set to default color instead
                textColor = "#444";
            }
            
            if (TextUtils.isEmpty(linkColor)) {
                linkColor = "#444";
            }
            
            List<ErrorPageItem> list = new ArrayList<ErrorPageItem>();
            
            // Scans events until the root's end tag. The document default drawable is passed to
            // each entry as it stands when that entry is parsed, so a default Resource that comes
            // after an entry does not apply to it.
            while (true) {
                parser.next();
                
                // find the default drawable
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "Resource".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    // since falls back to 1. The Resource counts only when the content type's
                    // current version is at least since, so since="3" is ignored at version 2.
                    int currentVersion = DrarinoUtils.parseIntOrDefault(
                            parser.getAttributeValue(null, "since"), 1);
                    String tmpPath;
                    
                    if ("default".equals(name) && PushedContentType.ERROR_PAGE_LINKS
                            .currentVersion() >= currentVersion) {
                        // the current version must be not less than currentVersion
                        tmpPath = parser.getAttributeValue(null, "fileName");
                        // Unlike the per-entry icon, this takes fileName even if it is empty, and
                        // a later qualifying default replaces an earlier one.
                        defaultDrawablePathOnline = tmpPath;
                    }
                }
                
                // parse link entries
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "errorpagelink".equals(parser.getName())) {
                    // parseEntry reads up to the entry's end tag, so the end-tag check below sees
                    // "errorpagelink" and the loop goes on.
                    ErrorPageItem entry = parseEntry(parser, textColor, linkColor, 
                            defaultDrawablePathOnline);
                    
                    if (entry != null) {
                        list.add(entry);
                    }
                }
                
                if ("ErrorPageLink".equals(parser.getName()) 
                        && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            }
            
            // set pending list
            setPendingEntries(list);
            
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    private ErrorPageItem parseEntry(XmlPullParser parser, 
            String defaultTextColor, 
            String defaultLinkColor, String defaultDrawableOnline) 
            throws XmlPullParserException, IOException {
        // An entry with no title returns null before its child elements are read, so the outer
        // loop goes on scanning inside that entry.
        parser.require(XmlPullParser.START_TAG, null, "errorpagelink");
        
        String name = parser.getAttributeValue(null, "title");
        
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        
        String url = parser.getAttributeValue(null, "src");
        String color = parser.getAttributeValue(null, "color");
        String iconPathOnline = "";
        
        // With no color given, an entry that has a src gets the link color and a plain text entry
        // gets the text color.
        if (TextUtils.isEmpty(color)) {
            if (!TextUtils.isEmpty(url)) {
                // if src is not empty, color cannot be the default value
                color = defaultLinkColor;
            } else {
                color = defaultTextColor;
            }
        }
        
        // Reads up to this entry's end tag. A qualifying "left64" Resource with a non-empty
        // fileName sets the icon, and the last one found wins.
        while (true) {
            parser.next();
            
            // find the drawable for this entry
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "Resource".equals(parser.getName())) {
                String resName = parser.getAttributeValue(null, "name");
                int currentVersion = DrarinoUtils.parseIntOrDefault(
                        parser.getAttributeValue(null, "since"), 1);
                
                if ("left64".equals(resName) 
                        && PushedContentType.ERROR_PAGE_LINKS.currentVersion() >= currentVersion) {
                    // the current version must be not less than currentVersion
                    String tmpPath = parser.getAttributeValue(null, "fileName");
                    if (!TextUtils.isEmpty(tmpPath)) {
                        iconPathOnline = tmpPath;
                    }
                }
            }
            
            if ("errorpagelink".equals(parser.getName()) 
                    && parser.getEventType() == XmlPullParser.END_TAG) {
                break;
            }
        }
        
        String drawableResourcePath;
        DrarinoPushedContentManager manager = DrarinoPushedContentManager.getInstance();
        
        // Without its own icon the entry uses the document default, which is "" when no default
        // Resource qualified.
        if (TextUtils.isEmpty(iconPathOnline)) {
            drawableResourcePath = manager.getDrawableResourcePath(PushedContentType.ERROR_PAGE_LINKS,
                    defaultDrawableOnline);
        } else {
            drawableResourcePath = manager.getDrawableResourcePath(PushedContentType.ERROR_PAGE_LINKS,
                    iconPathOnline);
        }
        
        return new ErrorPageItem(name, url, color, drawableResourcePath);
    }
    
    class LoadTask extends AsyncTask<Void, Void, Boolean> {
        private LoadTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Skips loading once pushed content has already been committed.
            if (loaded) {
                return false; // no need to load again
            }
            
            boolean res = loadFromConfigFile();
            
            // Only one retry is made, and only when deploying the predefined content reports
            // success.
            if (!res) {
                // the first time loading from config file has failed
                // try to deploy the predefined content and load it again
                if (DrarinoPushedContentManager.getInstance().deployPredefinedContent(
                		PushedContentType.ERROR_PAGE_LINKS)) {
                    res = loadFromConfigFile();
                }
            }
            
            return res;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            onLoaded(result);
        }
        
        protected void onLoaded(Boolean result) {
            // loaded is checked again after the background work because pushed content may have
            // been committed meanwhile; committing then would replace it with the config-file
            // list.
            if (loaded) {
                return;
            }
            
            // result returned from this.doInBackground
            if (result.booleanValue()) {
                commitChanges();
            }
        }
    }
}
