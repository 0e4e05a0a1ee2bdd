/*
 * Makes local HTML result pages for barcode scans and starts the scanner activity. A single
 * instance is made by init and returned by getInstance, which gives null until init runs, and
 * several static helpers depend on it. createPage fills a pushed page template through plain text
 * substitutions and writes it into the result directory as pageId plus ".html". The constructor
 * registers an event handler on the main dispatcher group. That handler deletes generated files
 * when an activity is destroyed and opens the scanner from QR-button, omnibar and speed-dial
 * events.
 */
package com.opera.android.barcode;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.opera.android.ActivityLifecycleEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.QRButtonClickedEvent;
import unnamed.StartActivityRequest;
import com.opera.android.ThreadEventDispatcher;
import com.opera.android.favorites.FavoriteActionEvent;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.PushedPageHandler;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Locale;

public class BarcodePageFactory {
    private static BarcodePageFactory instance = null;

    private final Context context;
    private final PushedPageHandler pageHandler = new PushedPageHandler(
            DrarinoPushedContentManager.PushedContentType.BAR_CODE_SCAN_PAGE);
    // Cached page template, may be reclaimed and read again
    private static WeakReference templateRef;

    private BarcodePageFactory(Context context) {
        this.context = context;
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    public static BarcodePageFactory getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new BarcodePageFactory(context);
    }

    public static boolean isBarcodeFileUrl(String url) {
        return url != null && url.startsWith("file://") && url.startsWith("file://" + getInstance().getResultDir());
    }

    /**
     * The origin's event name is logged before the start request is posted; the origin travels as
     * its enum ordinal and pageId may be null.
     */
    static void startBarcodeActivity(StartBarcodeActivityEvent.StartOrigin origin, String pageId) {
        assert origin != null;
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true, origin.getEventName());
        ThreadEventDispatcher.post(new StartActivityRequest(
            new Intent(getInstance().getContext(), BarcodeActivity.class)
            .putExtra("start_origin", origin.ordinal())
            .putExtra("page_id", pageId)));
    }

    /**
     * Uses whole seconds, so 12345678 ms gives "barcode_12345".
     */
    private static String generateFileName() {
        return "barcode_" + System.currentTimeMillis() / 1000L;
    }

    /**
     * Empty paths become null so callers test one value.
     */
    private String getResultPath() {
        String resultPath = pageHandler.getPagePath("result");
        return TextUtils.isEmpty(resultPath) ? null : resultPath;
    }

    private String getResultDir() {
        String resultDir = pageHandler.getPageDir("result");
        return TextUtils.isEmpty(resultDir) ? null : resultDir;
    }

    /**
     * Returns "" when no template is installed; the file read is done while holding the lock on
     * pageHandler.
     */
    private String readTemplate() {
        String localPage = getResultPath();
        synchronized (this.pageHandler) {
            if (TextUtils.isEmpty(localPage))
                return "";
            return FileUtils.readFile(new File(localPage), Charset.defaultCharset());
        }
    }

    /**
     * Removes only regular files whose names start with "barcode_", the prefix given by
     * generateFileName, and returns how many deletions succeeded. A directory that can't be listed
     * counts as empty, so the result is 0.
     */
    final int deleteBarcodeFiles() {
        String barcodeDir = getResultDir();
        int deleted = 0;
        if (!TextUtils.isEmpty(barcodeDir)) {
            File dir = new File(barcodeDir);
            File[] files = dir.listFiles();
            for (File f : files != null ? files : new File[0]) {
                String name = f.getName();
                if (!f.exists() || f.isDirectory() || TextUtils.isEmpty(name) || !name.startsWith("barcode_"))
                    continue;
                if (f.delete())
                    ++deleted;
            }
        }
        return deleted;
    }

    public String createPage(String pageId, String jsonDatas) {
        File f;
        if (TextUtils.isEmpty(pageId))
            pageId = BarcodePageFactory.generateFileName();
        // The result directory and file name are joined with no separator added, so the directory
        // string must already end in one.
        String filePath = getResultDir() + pageId + ".html";
        String template = null;
        if (templateRef != null)
            template = (String)templateRef.get();
        if (template == null)
            templateRef = new WeakReference<Object>(template = this.readTemplate());
        assert (template != null);
        String url = String.format(Locale.US, "window.location.href=\"%s?%s=%s\"", "action://barcode", "pageId", pageId);
        template = template.replace("__opera_toggleNightMode(__opera_nightStatus());", "");
        template = template.replace("window.barcode.rescanBarcode()", (String)url);
        template = template.replace("window.barcode.getProductData()", jsonDatas);
        FileUtils.writeFile(template, f = new File(filePath), Charset.defaultCharset());
        return filePath;
    }

    public Context getContext() {
        return this.context;
    }

    static class EventHandler {
        final BarcodePageFactory factory;

        EventHandler(BarcodePageFactory factory) {
            this.factory = factory;
        }

        /**
         * Clean-up runs on every activity DESTROY event delivered here, not just for the scanner.
         */
        public void onActivityLifecycle(ActivityLifecycleEvent event) {
            if (event.action == ActivityLifecycleEvent.Action.DESTROY)
                this.factory.deleteBarcodeFiles();
        }

        public void onQRButtonClicked(QRButtonClickedEvent event) {
            this.onStartBarcodeActivity(new StartBarcodeActivityEvent(event.fromOmniBar ?
                StartBarcodeActivityEvent.StartOrigin.OmniBar : StartBarcodeActivityEvent.StartOrigin.QRButton));
        }

        public void onStartBarcodeActivity(StartBarcodeActivityEvent event) {
            // executePendingTransactions returns true when it had pending fragment transactions to
            // run, and in that case this event does not start the scanner.
            if (SystemUtil.getActivity().getSupportFragmentManager().executePendingTransactions())
                return;
            BarcodePageFactory.startBarcodeActivity(event.origin, event.pageId);
        }

        public void onFavoriteAction(FavoriteActionEvent e) {
            // Speed-dial entries use the same action URL that createPage writes into the rescan
            // link.
            if ("action://barcode".equals(e.favorite.getUrl()))
                this.onStartBarcodeActivity(new StartBarcodeActivityEvent(StartBarcodeActivityEvent.StartOrigin.SpeedDial));
        }
    }
}
