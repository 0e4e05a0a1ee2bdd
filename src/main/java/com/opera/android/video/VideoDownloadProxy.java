/*
 * Tracks the URLs of video downloads started through it, keeps that set across restarts in a
 * private app file, and logs download statistics. startDownload hands a new URL to
 * DownloadServiceBridge and adds it to the pending set, and EventHandler removes it when the
 * download manager reports it removed or completed; only the completion of a pending URL is logged
 * as a recorded video. Every change to the set goes through scheduleSave, which debounces writes
 * on a main-looper handler. SaveRunnable then snapshots the set, and AsyncSaveTask writes it on a
 * background thread while saveTask marks a save in flight. On construction the saved set is read
 * back, and URLs the download manager no longer knows are dropped.
 */
package com.opera.android.video;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OpThemedToast;
import com.opera.android.browser.obml.OBMLDownload;
import com.opera.android.downloads.Download;
import com.opera.android.downloads.DownloadManager;
import com.opera.android.downloads.DownloadRemovedEvent;
import com.opera.android.downloads.DownloadStatusEvent;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadServiceBridge;

class VideoDownloadProxy {

    /**
     * URLs of downloads started here that have not yet completed or been removed. loadState
     * replaces the whole set, and saves work from an array copy rather than from the set itself.
     */
    private HashSet pendingDownloads;
    final Handler handler;
    /**
     * Non-null while a background save runs. It is set in saveStateAsync and cleared in
     * AsyncSaveTask.onSaved, and SaveRunnable checks it so that two writes never overlap.
     */
    AsyncSaveTask saveTask;
    final Runnable saveRunnable;

    public VideoDownloadProxy()
    {
        this.pendingDownloads = new HashSet();
        this.handler = new Handler(Looper.getMainLooper());
        this.saveTask = null;
        this.saveRunnable = new SaveRunnable(this);
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
        // Loading must come before pruning, because loadState replaces the set that
        // pruneMissingDownloads walks. If loading fails, the set stays empty.
        this.loadState();
        this.pruneMissingDownloads();
    }

    private String toDashedName(String name)
    {
        // Dots become dashes, so the title "clip.part1" gives the download name "clip-part1".
        return name.replace('.', '-');
    }

    final void saveStateAsync()
    {
        // The set is copied into an array here, so the background thread writes a snapshot and
        // never touches the live HashSet; any later change schedules another save.
        ArrayList urls = new ArrayList(this.pendingDownloads.size());
        Iterator iterator = this.pendingDownloads.iterator();
        while (iterator.hasNext()) {
            urls.add(((String) iterator.next()));
        }
        this.saveTask = new AsyncSaveTask(this);
        this.saveTask.execute(((String[]) urls.toArray(new String[urls.size()])));
        return;
    }

    /**
     * Static entry point that AsyncSaveTask uses on its worker thread to reach the private
     * writeState.
     */
    static void saveState(VideoDownloadProxy proxy, String[] urls)
    {
        proxy.writeState(urls);
    }

    private void writeState(String[] urls)
    {
        DataOutputStream stream = null;
        Context context = SystemUtil.getActivity();
        try {
            FileOutputStream fileStream = context.openFileOutput("videodownloading.tmp", 0);
            stream = new DataOutputStream(new BufferedOutputStream(fileStream));
            // format version, then the list of urls
            stream.writeInt(1);
            stream.writeInt(urls.length);
            int count = urls.length;
            int i = 0;
            while (i < count) {
                stream.writeUTF(urls[i]);
                i++;
            }
            stream.flush();
            // Forces the bytes to storage before the rename, so a crash after the rename cannot
            // leave a truncated state file.
            fileStream.getFD().sync();
            // the state file is replaced only once the temporary file is fully written
            if (!context.getFileStreamPath("videodownloading.tmp").renameTo(context.getFileStreamPath("videodownloading"))) {
                OpLog.error("VideoDownloadProxy", new StringBuilder("Couldn\'t rename videodownloading.tmp to videodownloading").toString());
            }
        } catch (Exception e) {
            OpLog.error("VideoDownloadProxy", new StringBuilder("Failed to save state: ").append(e.getMessage()).toString());
            // On failure only the partial temp file is removed; the last good videodownloading
            // file, if any, is left untouched.
            File tempFile = context.getFileStreamPath("videodownloading.tmp");
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    OpLog.error("VideoDownloadProxy", new StringBuilder("Failed to delete temporary state file videodownloading.tmp").toString());
                }
            }
        } finally {
            IOUtils.closeAllQuietly(new Closeable[] {stream});
        }
        return;
    }

    private void logRecordEvent()
    {
        // Counts one completed video download under the record event.
        EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.KVIDEO_RECORD.getValue(), EventLogger.Name.KVIDEO_DOWNLOAD_COUNT.getValue());
        return;
    }

    /**
     * Returns true only when the URL was pending, and only then schedules a save; an unknown or
     * already-removed URL changes nothing.
     */
    final boolean removeDownload(String url)
    {
        boolean removed = false;
        if (this.pendingDownloads.remove(url)) {
            this.onPendingRemoved(url);
            removed = true;
        }
        return removed;
    }

    private void scheduleSave()
    {
        // Each change cancels the pending save and restarts the 5000 ms delay, so a burst of
        // changes within five seconds produces a single write.
        this.handler.removeCallbacks(this.saveRunnable);
        this.handler.postDelayed(this.saveRunnable, 5000);
        return;
    }

    private void onPendingRemoved(String url)
    {
        this.scheduleSave();
        return;
    }

    /**
     * A version other than 1 is ignored and the set stays as constructed. The loaded set is
     * assigned only after every entry has been read, so a truncated or corrupt file leaves the
     * existing set unchanged.
     */
    private void loadState()
    {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new BufferedInputStream(SystemUtil.getActivity().openFileInput("videodownloading")));
            if (stream.readInt() != 1) {
                return;
            } else {
                HashSet loaded = new HashSet();
                int count = stream.readInt();
                int i = 0;
                while (i < count) {
                    loaded.add(stream.readUTF());
                    i++;
                }
                this.pendingDownloads = loaded;
                return;
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
            return;
        } catch (Exception e) {
            OpLog.error("VideoDownloadProxy", new StringBuilder("load failed: ").append(e.getMessage()).toString());
            return;
        } finally {
            IOUtils.closeAllQuietly(new Closeable[] {stream});
        }
    }

    private void onPendingAdded(String url)
    {
        this.scheduleSave();
        return;
    }

    /**
     * Drops saved URLs for which DownloadManager.findByUrl returns null, and schedules a save only
     * if at least one URL was removed.
     */
    private void pruneMissingDownloads()
    {
        Iterator iterator = this.pendingDownloads.iterator();
        DownloadManager manager = DownloadManager.getInstance();
        int changed = 0;
        while (iterator.hasNext()) {
            if (manager.findByUrl(((String) iterator.next())) == null) {
                try {
                    iterator.remove();
                    changed = 1;
                } catch (Exception e) {
                }
            }
        }
        if (changed != 0) {
            this.scheduleSave();
        }
        return;
    }

    /**
     * Logs a record event only when the completed URL was pending, so downloads not started
     * through startDownload are not counted.
     */
    final void onDownloadCompleted(String url)
    {
        if (this.removeDownload(url)) {
            this.logRecordEvent();
        }
        return;
    }

    private String classifySite(String url)
    {
        String site = url.toLowerCase(Locale.US);
        if (site.indexOf("iqiyi.com") == -1) {
            if (site.indexOf("youku.com") == -1) {
                if (site.indexOf("56.com") == -1) {
                    site = "other";
                } else {
                    site = "56";
                }
            } else {
                site = "youku";
            }
        } else {
            site = "iqiyi";
        }
        return site;
    }

    /**
     * A JSONException only skips this log entry; nothing is reported.
     */
    private void logDownloadSource(String url)
    {
        try {
            JSONObject event = new JSONObject();
            event.put(EventLogger.Name.KVIDEO_DOWNLOAD_SRC.getValue(), this.classifySite(url));
            EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.KVIDEO_RECORD.getValue(), event);
        } catch (JSONException e) {
        }
        return;
    }

    public void startDownload(String url, String pageUrl, String title)
    {
        // A URL that is already pending is not started again; instead the user sees a toast of the
        // title followed by the in-progress string. The source is logged in both cases.
        if (this.pendingDownloads.contains(url)) {
            Activity activity = SystemUtil.getActivity();
            OpThemedToast.makeText(activity, new StringBuilder().append(title).append(activity.getString(R.string.drarino_download_notification_inprogress)).toString(), Toast.LENGTH_SHORT).show();
        } else {
            // The download is named with the dashed title and sent with the WebView user agent;
            // the URL joins the pending set only after the bridge call returns.
            DownloadServiceBridge.getInstance().addDownloadSimple(this.toDashedName(title), null, url, WebViewUtils.getUserAgent(), false);
            this.pendingDownloads.add(url);
            this.onPendingAdded(url);
        }
        // Falls back to the download URL when no page URL is given, so site classification still
        // has a URL to match.
        pageUrl = TextUtils.isEmpty(pageUrl) ? url : pageUrl;
        this.logDownloadSource(pageUrl);
        return;
    }

    /**
     * Posted by scheduleSave on the main-looper handler.
     */
    static class SaveRunnable implements Runnable {
        final VideoDownloadProxy proxy;

        SaveRunnable(VideoDownloadProxy proxy)
        {
            this.proxy = proxy;
            return;
        }

        @Override
        public void run()
        {
            // a save is still running, try again later
            if (this.proxy.saveTask != null) {
                // Reposting keeps the pending change from being lost while the earlier write
                // finishes.
                this.proxy.handler.postDelayed(this.proxy.saveRunnable, 5000);
                return;
            }
            this.proxy.saveStateAsync();
            return;
        }
    }

    /**
     * Runs writeState off the main thread on the URL array passed to execute; the casts in
     * doInBackground and onPostExecute bridge the raw AsyncTask types.
     */
    static class AsyncSaveTask extends AsyncTask {
        final VideoDownloadProxy proxy;

        AsyncSaveTask(VideoDownloadProxy proxy)
        {
            super();
            this.proxy = proxy;
            return;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return this.saveInBackground(((String[]) params));
        }

        @Override
        protected void onPostExecute(Object result)
        {
            this.onSaved(((Void) result));
            return;
        }

        protected Void saveInBackground(String... urls)
        {
            VideoDownloadProxy.saveState(this.proxy, urls);
            return null;
        }

        protected void onSaved(Void result)
        {
            // Runs on the main thread after the write, which lets the next SaveRunnable start a
            // new save.
            this.proxy.saveTask = null;
            return;
        }
    }

    /**
     * Forwards the removal and completion of non-OBML downloads to the proxy. The value from
     * getUrl() is the key matched against pending URLs.
     */
    static class EventHandler {
        final VideoDownloadProxy proxy;

        EventHandler(VideoDownloadProxy proxy)
        {
            this.proxy = proxy;
            return;
        }

        private boolean isTrackable(Download download)
        {
            boolean trackable;
            if ((download instanceof OBMLDownload)) {
                trackable = false;
            } else {
                trackable = true;
            }
            return trackable;
        }

        public void onDownloadRemoved(DownloadRemovedEvent event)
        {
            if (this.isTrackable(event.download)) {
                this.proxy.removeDownload(event.download.getUrl());
            }
            return;
        }

        public void onDownloadStatus(DownloadStatusEvent event)
        {
            if ((event.status == Download.Status.COMPLETED) && (this.isTrackable(event.download))) {
                this.proxy.onDownloadCompleted(event.download.getUrl());
            }
            return;
        }
    }
}
