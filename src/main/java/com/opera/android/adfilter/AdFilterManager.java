/*
 * Decides whether web requests are blocked as ads, and which element-hiding selectors apply to a
 * page, using a FilterList built from pushed content files. initialize registers a settings
 * listener and a pushed-content listener, reads the enabled flag and starts a background load;
 * turning the ad-block setting on repeats the flag read and the load. The storage load and a
 * pushed-content update both run loadFilterList under a lock on the singleton, and both replace
 * filterList only when filtering is enabled and parsing succeeds. Each blocked request raises
 * blockCount, may show a one-time toast and a periodic notice, and saveBlockCount writes the count
 * to settings.
 */
package com.opera.android.adfilter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OpThemedToast;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Eagerly created singleton. The instance itself is the lock that serializes filter loading
 * between AsyncLoadTask and onContentUpdated.
 */
public class AdFilterManager implements DrarinoPushedContentManager.Listener {

    static AdFilterManager instance = null;
    private int filterFlags;
    private FilterList filterList;
    /**
     * Seeded from the "ad_filter_count" setting in initialize and raised once per blocked request;
     * it is written back only by saveBlockCount.
     */
    int blockCount;
    /**
     * Millisecond timestamp of the last block notice, mirrored in the "last_ad_notify_time"
     * preference; 0 means no notice has been shown.
     */
    private long lastNotifyTime;
    /**
     * Starts true so the first enabled load runs; set true when a new filter archive is unpacked
     * and false once a FilterList is built, and startAsyncLoad skips loading while it is false.
     */
    private boolean needsReload = true;

    static {
        instance = new AdFilterManager();
    }

    private AdFilterManager() {
    }

    public static AdFilterManager getInstance() {
        return instance;
    }

    private static String joinFilterNames(List<String> filterNames) {
        // Returns "" for null or empty input, else one comma-joined selector string, e.g. ["#a",
        // ".b"] gives "#a,.b".
        return (filterNames == null || filterNames.size() == 0) ? "" : TextUtils.join(",", filterNames);
    }

    private void saveLastNotifyTime(long notifyTime) {
        this.lastNotifyTime = notifyTime;
        SharedPreferences.Editor editor = SystemUtil.getContext().getSharedPreferences("adfilter_manager", Context.MODE_PRIVATE).edit();
        editor.putLong("last_ad_notify_time", notifyTime);
        editor.apply();
    }

    /**
     * Parses the pushed-content descriptor, whose root tag must be the AD_FILTER name, up to the
     * document end. When copy is set, it copies the "filterlist" resource file into the
     * content directory. Any exception returns false and keeps the previous filterList.
     */
    private boolean loadFilterList(InputStream is, boolean copy) {
        try {
            // require throws unless the stream starts a document whose first element is the
            // AD_FILTER tag, and the catch turns that into false.
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(is, "UTF-8");
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, DrarinoPushedContentManager.PushedContentType.AD_FILTER.toString());
            // Scans every event up to END_DOCUMENT; only Resource tags named "filterlist" act, and
            // each one found is unzipped in turn when copying.
            do {
                parser.next();
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("Resource".equals(parser.getName())) {
                        if ("filterlist".equals(parser.getAttributeValue(null, "name"))) {
                            String fileName = parser.getAttributeValue(null, "fileName");
                            if (copy) {
                                DrarinoUtils.unzipTo(DrarinoPushedContentManager.getInstance().getResourceFile(DrarinoPushedContentManager.PushedContentType.AD_FILTER, fileName), DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(DrarinoPushedContentManager.PushedContentType.AD_FILTER), false, true);
                                this.needsReload = true;
                            }
                        }
                    }
                }
            } while (parser.getEventType() != XmlPullParser.END_DOCUMENT);
            // While filtering is disabled the descriptor is still parsed and unpacked but no list
            // is built, so needsReload keeps its value and a later enable can load it.
            if (isEnabled()) {
                // The FilterList constructor closes this stream through its reader once it has
                // read it.
                this.filterList = new FilterList(new FileInputStream(new File(DrarinoPushedContentManager.getInstance().getPushedContentTypeBase(DrarinoPushedContentManager.PushedContentType.AD_FILTER), "adfilter.lst")));
                this.needsReload = false;
            }
            return true;
        } catch (Exception e) {
            // On any failure filterList keeps its old value; needsReload may already be true if an
            // unzip finished before the error.
            return false;
        }
    }

    private boolean isNotifyIntervalElapsed(long now) {
        // True when no notice was ever shown or when at least 2592000 seconds (30 days), in
        // milliseconds, have passed since the last one.
        return this.lastNotifyTime == 0 || now - this.lastNotifyTime >= TimeUnit.SECONDS.toMillis(2592000);
    }

    final void startAsyncLoad() {
        // Loads only when enabled and a reload is pending, so switching the setting off starts
        // nothing.
        if (isEnabled() && this.needsReload) {
            new AsyncLoadTask(this).execute(new Void[0]);
        }
    }

    final void readFilterSettings() {
        // Bit 0 of this value is the enabled flag tested by isEnabled; the settings row stores it
        // as a boolean.
        this.filterFlags = SettingsManager.getInstance().getBoolean("ad_filter_webpage_ads_and_block_popups") ? 1 : 0;
    }

    final boolean loadFilterListFromStorage() {
        // When no local config file exists, the predefined content is deployed, and the resource
        // is unzipped only if that deployment reports success; otherwise files already unpacked
        // are read.
        boolean naResourceExistsInLocal = !DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(DrarinoPushedContentManager.PushedContentType.AD_FILTER).isFile() ? true : false;
        boolean required = naResourceExistsInLocal && DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.AD_FILTER);
        InputStream is = null;
        try {
            is = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.AD_FILTER);
            boolean loadFilterList = loadFilterList(is, required);
            return loadFilterList;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and on exception, so the config stream is closed on every path after
            // it is opened.
            IOUtils.closeQuietly(is);
        }
    }

    private void showFirstTimeBlockToast() {
        SharedPreferences prefs = SystemUtil.getContext().getSharedPreferences("adfilter_manager", Context.MODE_PRIVATE);
        // The preference defaults to true, so the first block ever shows the toast; the flag is
        // cleared right after the toast is posted to the UI thread.
        if (prefs.getBoolean("is_first_time_block", true)) {
            SystemUtil.getActivity().runOnUiThread(new FirstBlockToastShower(this));
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_first_time_block", false);
            editor.apply();
        }
    }

    private void maybeNotifyBlockedCount() {
        // SECONDS.toSeconds returns its input unchanged, so now is the current time in
        // milliseconds, the same unit as lastNotifyTime and the interval.
        long now = TimeUnit.SECONDS.toSeconds(System.currentTimeMillis());
        // Notify on every 50th blocked ad, at most once per interval
        if (this.blockCount != 0 && this.blockCount % 50 == 0 && isNotifyIntervalElapsed(now)) {
            saveLastNotifyTime(now);
            SystemUtil.getActivity().runOnUiThread(new BlockNoticeShower(this));
        }
    }

    public boolean shouldBlock(String url) {
        // Checks against every resource type as a third-party request with an empty first-party
        // URL, so domain-restricted filters fall back to their "" entry.
        return shouldBlockResource(url, "", true);
    }

    public boolean shouldBlockRequest(String url, int type, String firstPartyUrl, boolean isThirdParty) {
        // Returns false without counting while disabled or before any FilterList has loaded, such
        // as while the first background load is still running.
        if (!isEnabled() || this.filterList == null || !this.filterList.matches(url, type, firstPartyUrl, isThirdParty)) {
            return false;
        }
        // Side effects run on the calling thread; the toast and the notice are posted to the UI
        // thread.
        this.blockCount++;
        showFirstTimeBlockToast();
        maybeNotifyBlockedCount();
        return true;
    }

    public boolean shouldBlockResource(String url, String firstPartyUrl, boolean isThirdParty) {
        // The "all" mask is -1, so any filter with a non-zero type mask passes the type test.
        return shouldBlockRequest(url, Filter.getTypeMask("all"), firstPartyUrl, isThirdParty);
    }

    @Override
    public boolean onNewPushedContent(byte[] content) {
        boolean loadFilterList;
        // Takes the same lock as AsyncLoadTask so a pushed update and a storage load never
        // interleave writes to filterList and needsReload.
        synchronized (instance) {
            loadFilterList = loadFilterList(new ByteArrayInputStream(content), true);
        }
        return loadFilterList;
    }

    public String getHiddenElementSelectors(String currentUrl) {
        // Gives "" when disabled or not loaded; otherwise the page's selectors joined by commas.
        return joinFilterNames(isEnabled() && this.filterList != null ? this.filterList.getHiddenSelectors(currentUrl) : null);
    }

    public void initialize() {
        // The enabled flag must be read before startAsyncLoad, which checks isEnabled; the
        // counters are read from storage after the load has been started.
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
        readFilterSettings();
        startAsyncLoad();
        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.AD_FILTER, this);
        this.blockCount = SettingsManager.getInstance().getInt("ad_filter_count");
        this.lastNotifyTime = SystemUtil.getContext().getSharedPreferences("adfilter_manager", Context.MODE_PRIVATE).getLong("last_ad_notify_time", 0);
    }

    public boolean isEnabled() {
        return (this.filterFlags & 1) > 0;
    }

    public void saveBlockCount() {
        // The counter reaches settings only through this call; initialize reads it back from
        // there.
        SettingsManager.getInstance().setInt("ad_filter_count", this.blockCount);
    }

    /**
     * Posted to the UI thread for the first block ever; run does not read manager.
     */
    static class FirstBlockToastShower implements Runnable {
        final AdFilterManager manager;

        FirstBlockToastShower(AdFilterManager adFilterManager) {
            this.manager = adFilterManager;
        }

        @Override
        public void run() {
            OpThemedToast.makeText(SystemUtil.getActivity(), R.string.ad_filter_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads blockCount when it runs on the UI thread, so the shown count may already be past the
     * multiple of 50 that triggered it.
     */
    static class BlockNoticeShower implements Runnable {
        final AdFilterManager manager;

        BlockNoticeShower(AdFilterManager adFilterManager) {
            this.manager = adFilterManager;
        }

        @Override
        public void run() {
            SystemUtil.getActivity().showAdFilterNotice(this.manager.blockCount);
        }
    }

    /**
     * Raw AsyncTask whose background step loads filters from storage under the singleton lock and
     * passes the Boolean result to the empty onLoadComplete.
     */
    static class AsyncLoadTask extends AsyncTask {
        final AdFilterManager manager;

        AsyncLoadTask(AdFilterManager adFilterManager) {
            super();
            this.manager = adFilterManager;
        }

        protected void onLoadComplete(Boolean result) {
        }

        protected Boolean doInBackgroundLoad(Void... params) {
            Boolean loadFilterListFromStorage;
            synchronized (AdFilterManager.instance) {
                loadFilterListFromStorage = AdFilterManager.instance.loadFilterListFromStorage();
            }
            return loadFilterListFromStorage;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return doInBackgroundLoad((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadComplete((Boolean) result);
        }
    }

    static class EventHandler {
        final AdFilterManager manager;

        EventHandler(AdFilterManager adFilterManager) {
            this.manager = adFilterManager;
        }

        public void onSettingChanged(SettingChangedEvent event) {
            // Only the ad-block setting reacts: the flag is re-read, then a load starts if
            // filtering is now enabled and a reload is pending.
            if (event.key.equals("ad_filter_webpage_ads_and_block_popups")) {
                this.manager.readFilterSettings();
                this.manager.startAsyncLoad();
            }
        }
    }
}
