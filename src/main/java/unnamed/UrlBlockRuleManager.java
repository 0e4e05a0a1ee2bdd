/*
 * Holds two URL block rule sets, one from pushed WEB_PASS content and one downloaded by
 * `UrlBlockRuleFetcher`, and answers whether a URL is blocked by either. Loading happens off the
 * main thread under a lock on the singleton. An initial scheduled task loads whichever source is
 * still pending. Later, pushed updates and completed fetcher downloads each reload their own set.
 * A set is replaced only after a successful load, so a failed load keeps the previous rules.
 */
package unnamed;

import android.os.AsyncTask;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UrlBlockRuleManager implements DrarinoPushedContentManager.Listener {

    private static UrlBlockRuleManager INSTANCE = new UrlBlockRuleManager();

    private UrlBlockRules pushedRules;
    private UrlBlockRules localRules;

    /**
     * These flags become false only after a successful load, which lets the initial task skip a
     * source that has already loaded.
     */
    private boolean pushedPending = true;
    private boolean localPending = true;
    private boolean started = false;

    private UrlBlockRuleManager() {
    }

    public static UrlBlockRuleManager getInstance() {
        return INSTANCE;
    }

    /**
     * The initial load is queued, then the instance registers for pushed updates, then the fetcher
     * starts. Each downloaded archive reloads the local rules on a background thread.
     */
    public void start() {
        if (started) return;
        started = true;

        scheduleInitialLoad();
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.WEB_PASS, this);

        UrlBlockRuleFetcher.getInstance().start(new UrlBlockRuleFetcher.DownloadCallback() {
            @Override
            public void onDownloaded(File result) {
                //noinspection unchecked
                AsyncTask task = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return loadRules((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        onRulesLoaded((Void) o);
                    }

                    protected Void loadRules(Void... params) {
                        // Locking on `INSTANCE` serializes this with pushed-content parsing and
                        // `LoadRulesTask`.
                        synchronized (INSTANCE) {
                            loadLocalRules(UrlBlockRuleFetcher.getInstance().getRuleFile());
                        }
                        return null;
                    }

                    // Nothing is needed on the main thread; the rules are already swapped in.
                    protected void onRulesLoaded(Void result) {
                    }
                };

                AsyncTaskExecutor.execute(task, new Void[0]);
            }
        });
    }

    /**
     * New pushed bytes are parsed with unpacking enabled, so the rule resource is extracted before
     * loading. Any exception returns false.
     */
    @Override
    public boolean onNewPushedContent(byte[] content) {
        synchronized (INSTANCE) {
            ByteArrayInputStream byteArrayInputStream = null;
            try {
                byteArrayInputStream = new ByteArrayInputStream(content);
                return parseRules(byteArrayInputStream, true);
            } catch (Exception e) {
                return false;
            } finally {
                IOUtils.closeQuietly(byteArrayInputStream);
            }
        }
    }

    private void scheduleInitialLoad() {
        TaskScheduler.getInstance().schedule(new TaskScheduler.Task(TaskScheduler.TaskType.ScheduleLoadingAdfiler) {
            @Override
            public void run() {
                new LoadRulesTask().execute();
            }
        });
    }

    /**
     * On first run, predefined content is deployed when no config file exists. Parsing passes
     * false because the rule file is expected to be unpacked already.
     */
    private boolean loadPushedConfig() {
        if (!DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.WEB_PASS).isFile()) {
            DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.WEB_PASS);
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.WEB_PASS);
            return parseRules(fileInputStream, false);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }
    }

    /**
     * The root tag must match `WEB_PASS.toString()`, or `require` throws and the method returns
     * false. The loop stops at the first Resource named "url_block.rule"; `continue` jumps
     * straight to the END_DOCUMENT check. Even without that resource, any existing rule file in
     * the base directory is loaded.
     */
    private boolean parseRules(InputStream inputStream, boolean updateUrlRuleFile) {
        try {
            File pushedContentBase = DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(DrarinoPushedContentManager.PushedContentType.WEB_PASS);

            XmlPullParserFactory xmlPullParserFactoryInstance = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = xmlPullParserFactoryInstance.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            xmlPullParser.require(XmlPullParser.START_DOCUMENT, null, null);
            xmlPullParser.next();
            xmlPullParser.require(XmlPullParser.START_TAG, null, DrarinoPushedContentManager.PushedContentType.WEB_PASS.toString());

            do {
                xmlPullParser.next();
                if (xmlPullParser.getEventType() == XmlPullParser.START_TAG && "Resource".equals(xmlPullParser.getName())) {
                    String resource_value = xmlPullParser.getAttributeValue(null, "name");
                    if ("url_block.rule".equals(resource_value)) {
                        if (updateUrlRuleFile) {
                            String fileName = xmlPullParser.getAttributeValue(null, "fileName");
                            File resourceFile = DrarinoPushedContentManager.getInstance().getResourceFile(DrarinoPushedContentManager.PushedContentType.WEB_PASS, fileName);
                            DrarinoUtils.unpack(resourceFile, pushedContentBase, false, true);
                        }
                        break;
                    }
                    continue;
                }
            } while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT);

            // The rule file name is fixed, so unpacking must produce it under the pushed content
            // base.
            File ruleFile = new File(pushedContentBase, "url_block.rule");
            UrlBlockRules rules = new UrlBlockRules();
            if (rules.load(ruleFile)) {
                pushedPending = false;
                pushedRules = rules;
                return true;
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    private boolean loadLocalRules(File ruleFile) {
        try {
            // A missing file returns false and leaves the current local rules untouched.
            if (!ruleFile.exists()) return false;

            UrlBlockRules rules = new UrlBlockRules();
            if (rules.load(ruleFile)) {
                localPending = false;
                localRules = rules;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pushed rules are checked first, and a match in either set blocks the URL. The reads are not
     * locked, but each set is only swapped in whole. Exceptions count as not blocked.
     */
    public boolean isUrlBlocked(String url) {
        try {
            if (pushedRules != null && pushedRules.isBlocked(url)) {
                return true;
            }

            if (localRules != null && localRules.isBlocked(url)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs once from the scheduler and loads only the sources that no earlier pushed update or
     * fetch has already loaded.
     */
    class LoadRulesTask extends AsyncTask<Void, Void, Void> {
        private LoadRulesTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (INSTANCE) {
                if (pushedPending) {
                    loadPushedConfig();
                }

                if (localPending) {
                    loadLocalRules(UrlBlockRuleFetcher.getInstance().getRuleFile());
                }
            }
            return null;
        }
    }
}
