package com.opera.android.browser.userjs;

import android.content.Context;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Adds scripts delivered as pushed content on top of the asset scripts of UserJsManager, and
 * reloads them when new content arrives.
 */
public class DrarinoUserJsManager extends UserJsManager implements
        DrarinoPushedContentManager.Listener {

    private List scripts;
    private List parsedFiles;
    private boolean userJsEnabled;

    public DrarinoUserJsManager() {
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                DrarinoPushedContentManager.PushedContentType.USERJS, this);
    }

    /**
     * Expects a root UserJs element whose Resource children name files in the pushed content
     * directory. A resource is kept only if its file exists and the current USERJS version is at
     * least its since value, with 1 passed as the fallback. Document order is preserved.
     */
    private List parseFiles(InputStream inputStream) throws IOException, XmlPullParserException {
        final List files = new ArrayList();
        final XmlPullParser parser = XmlPullParserFactory.newInstance()
                .newPullParser();
        parser.setInput(inputStream, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        // root element
        parser.require(XmlPullParser.START_TAG, null, "UserJs");

        File userJsDir = DrarinoPushedContentManager.getInstance().getPushedContentTypeResBase(DrarinoPushedContentManager.PushedContentType.USERJS);

        // Reads until the closing UserJs tag; elements other than Resource are skipped.
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG
                    && "Resource".equals(parser.getName())) {
                String fileName = parser.getAttributeValue(null, "fileName");
                int since = DrarinoUtils.parseInt(parser.getAttributeValue(null, "since"), 1);
                if (DrarinoPushedContentManager.PushedContentType.USERJS.currentVersion() >= since) {
                    File userJsFile = new File(userJsDir, fileName);
                    if (userJsFile.exists()) {
                        files.add(userJsFile);
                    }
                }
            }
        } while (!("UserJs".equals(parser.getName()) && parser
                .getEventType() == XmlPullParser.END_TAG));

        return files;
    }

    /**
     * Load the contents of the provided stream as the latest XML files
     * definition and parse it for reading
     */
    private boolean parseStream(InputStream inputStream) {
        boolean result = false;

        if (inputStream != null) {
            try {
                // On failure parsedFiles keeps the previous list, so a bad update leaves the
                // earlier files in place.
                parsedFiles = parseFiles(inputStream);
                result = true;
            } catch (Exception e) {
                /* not too much to do here */
            }
        }

        return result;
    }

    /**
     * Loads the scripts from the parsed files
     */
    private void reloadScripts() {
        // Built into a new list and swapped in whole, so buildScript never iterates a half-filled
        // list. Files that fail to load are dropped. scripts stays unchanged while parsedFiles is
        // null.
        final List wrokingScripts = new ArrayList();
        if (null != parsedFiles) {
            for (final Iterator i = parsedFiles.iterator(); i.hasNext(); ) {
                final UserJs p = new UserJs();
                if (p.loadFile((File) i.next())) {
                    wrokingScripts.add(p);
                }
            }
            this.scripts = wrokingScripts;
        }
    }

    /**
     * Loads the latest definitions file stored in the cache if available
     */
    private boolean loadCached() {
        FileInputStream input = null;
        try {
            // A null stream makes parseStream return false. The stream is closed in every case.
            input = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.USERJS);
            return parseStream(input);
        } catch (Exception e) {
            // nothing earth-shattering happened
        } finally {
            IOUtils.closeQuietly(input);
        }
        return false;
    }

    // ==================== extending methods ========================== //

    @Override
    public UserJsManager initialize(Context context) {
        final SettingsManager sm = SettingsManager.getInstance();
        // Must be read before super.initialize, which schedules loadScripts, and loadScripts reads
        // this flag.
        this.userJsEnabled = sm.isUserJsEnabled(context);
        return super.initialize(context);
    }

    // ==================== overriden methods ========================== //

    @Override
    protected StringBuilder buildScript(final String url) {
        assert null != url;
        StringBuilder sb = super.buildScript(url);

        // The base returns null when it has no asset scripts, so this method always returns a
        // builder. Pushed scripts are appended after the asset ones.
        if (null == sb)
            sb = new StringBuilder(4 * 1024);

        if (null != scripts) {
            for (Iterator i = scripts.iterator(); i.hasNext(); ) {
                final UserJs s = (UserJs) i.next();
                sb.append(s.getScriptFor(url));
            }
        }

        return sb;
    }

    // ================ callback methods =============================== //

    @Override
    public boolean onNewPushedContent(byte[] buf) {
        assert null != buf;
        boolean result = false;
        // Scripts are reloaded only when the buffer parses; a false result leaves the current
        // scripts in use.
        if (parseStream(new ByteArrayInputStream(buf))) {
            reloadScripts();
            result = true;
        }

        return result;
    }

    @Override
    protected void loadScripts(Context context) {
        // Load all assets
        super.loadScripts(context);

        // Load all latest OTA's (will be inserted after assets on the queue)
        if (userJsEnabled && !loadCached()) {
            // When user JS is enabled, the cached content is tried first; default content is
            // restored and loaded only if the cached copy fails to load.
            DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.USERJS);
            loadCached();
        }

        // Runs only when user JS is enabled, even if both loads fail, and then keeps whatever
        // scripts were already set.
        if (userJsEnabled) {
            reloadScripts();
        }
    }

}
