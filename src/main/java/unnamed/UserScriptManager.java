/*
 * Supplies user scripts listed in a pushed-content XML config to the base loader. The config is
 * read from storage during onPrepare when the user JS setting is on, or it arrives as new pushed
 * bytes through onNewPushedContent. Parsing turns the config into a list of script files, and
 * reloadScripts loads those files into scripts2. buildScript then appends the scripts2 text for a
 * URL after whatever the base class produces.
 */
package unnamed;

import static com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType.USERJS;

import android.content.Context;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UserScriptManager extends ScriptLoader implements DrarinoPushedContentManager.Listener{
    private boolean userJsEnabled;
    private List<File> files;
    private List<UserScript> scripts2;

    public UserScriptManager() {
        DrarinoPushedContentManager mgr = DrarinoPushedContentManager.getInstance();
        mgr.registerPushedContent(USERJS, this);
    }

    @Override
    public ScriptLoader load(Context context) {
        // Read before the startup task is queued, so onPrepare, which runs later on the background
        // thread, sees the setting.
        userJsEnabled = SettingsManager.getInstance().isUserJsEnabled(context);
        return super.load(context);
    }

    @Override
    public boolean onNewPushedContent(byte[] bytes) {
        // Pushed updates are parsed and loaded whether or not user JS is enabled. A failed parse
        // leaves the previous file list and scripts in place.
        boolean result = parseConfig(new ByteArrayInputStream(bytes));
        if (result) {
            reloadScripts();
        }

        return result;
    }

    @Override
    protected void onPrepare(Context context) {
        super.onPrepare(context);
        // When user JS is enabled, the stored config is read first; only if it cannot be read is
        // the predefined content deployed and read again. If that also fails, files stays as it
        // was and reloadScripts keeps the current scripts.
        if (userJsEnabled && !readConfig()) {
            DrarinoPushedContentManager mgr = DrarinoPushedContentManager.getInstance();
            mgr.deployPredefinedContent(USERJS);
            readConfig();
        }
        if (userJsEnabled) {
            reloadScripts();
        }
    }

    @Override
    protected StringBuilder buildScript(String url) {
        // Never returns null, so deliverScript always calls the callback, possibly with an empty
        // string when no script applies to the URL.
        StringBuilder builder = super.buildScript(url);
        if (builder == null) {
            builder = new StringBuilder(4096);
        }
        if (scripts2 != null) {
            for (UserScript s : scripts2) {
                String script = s.getScriptFor(url);
                builder.append(script);
            }
        }
        return builder;
    }

    private void reloadScripts() {
        if (files == null) return;
        // A new list is built and then assigned whole. Files that fail to load are left out rather
        // than stopping the reload.
        List<UserScript> scripts = new ArrayList<UserScript>();
        for (File f : files) {
            UserScript us = new UserScript();
            if (us.load(f)) scripts.add(us);
        }
        scripts2 = scripts;
    }

    private boolean readConfig() {
        boolean result = false;
        InputStream is = null;

        try {
            DrarinoPushedContentManager mgr = DrarinoPushedContentManager.getInstance();
            is = mgr.getConfigFileStream(USERJS);
            result = parseConfig(is);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    /**
     * files is replaced only after the whole list parses, so a malformed config keeps the previous
     * list.
     */
    private boolean parseConfig(InputStream is) {
        if (is == null) {
            return false;
        }
        try {
            files = parseResourceList(is);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private List<File> parseResourceList(InputStream is) throws XmlPullParserException, IOException {
        List<File> result = new ArrayList<File>();

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(is, "UTF-8");

        // The root element must be UserJs; otherwise require throws and parseConfig reports
        // failure.
        xpp.require(XmlPullParser.START_DOCUMENT, null, null);
        xpp.next();
        xpp.require(XmlPullParser.START_TAG, null, "UserJs");

        final String ELEM_RESOURCE = "Resource";
        final String ATTR_FILENAME = "fileName";
        final String ATTR_SINCE = "since";
        final String defaultSince = "1";

        DrarinoPushedContentManager mgr = DrarinoPushedContentManager.getInstance();
        File cacheDir = mgr.getPushedContentTypeResBase(USERJS);

        // Walks parser events until the end tag of UserJs, checking each Resource start tag.
        do {
            xpp.next();
            if (xpp.getEventType() == XmlPullParser.START_TAG &&
                    ELEM_RESOURCE.equals(xpp.getName())) {
                String fileName = xpp.getAttributeValue(null, ATTR_FILENAME);
                String since = xpp.getAttributeValue(null, ATTR_SINCE);
                // A missing or unparsable since falls back to 1. A resource whose since exceeds
                // the content type's current version is skipped; for example, since=3 with version
                // 2 is dropped.
                int sinceInt = DrarinoUtils.parseIntOrDefault(since, Integer.parseInt(defaultSince));
                PushedContentType type = USERJS;
                if (type.currentVersion() < sinceInt) {
                    continue;
                }
                // Names resolve under the USERJS resource directory, and only files that exist are
                // kept. A Resource without a fileName makes the File constructor throw, so the
                // whole parse fails.
                File f = new File(cacheDir, fileName);
                if (f.exists()) {
                    result.add(f);
                }
            }
        } while (!"UserJs".equals(xpp.getName()) ||
                xpp.getEventType() != XmlPullParser.END_TAG);

        return result;
    }
}
