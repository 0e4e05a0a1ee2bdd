/*
 * Synchronises favorites, bookmarks, typed history and their folders with a sync server, as one
 * shared instance driven from the main looper. Handler changes, server hints, settings, login and
 * activity events all feed timers that post SyncTask, which calls trySync. trySync checks network,
 * the wifi setting, pause and login before startSync. startSync has listeners fill SendDocument
 * and posts it with XMLRequest, and XMLHandler passes the response to the per-type response
 * handlers and then calls onSyncFinished. The syncing and syncPending flags keep one request at a
 * time and run a sync asked for meanwhile once the current one ends.
 */
package com.opera.android.oupengsync;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.ActivityStatusListener;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.ArrayUtils;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class LinkClient implements ActivityStatusListener, LinkHandlerDelegate {
    /**
     * Delay in ms before the first sync after login or after auto sync is switched on.
     */
    static int defaultSyncDelay = 5000;
    /**
     * Tag and datatype names indexed by handler type. dataTypeIndex maps a name back to its index,
     * and the same numbers drive the switch cases in SendDocument and XMLHandler.
     */
    private static final String[] dataTypeNames = new String[6];
    private static final String[] syncStateNames = new String[3];
    /**
     * Created eagerly, and the constructor reads the main activity from SystemUtil, so that
     * activity must exist before this class is first used.
     */
    private static final LinkClient instance = new LinkClient();
    final Context context;
    final AuthClient authClient;
    /**
     * Set per type by sendRequest and cleared by startSync(int). A null slot makes XMLHandler
     * ignore response data for that type.
     */
    final LinkResponseHandler responseHandlers[] = new LinkResponseHandler[6];
    final LinkHandler linkHandlers[] = new LinkHandler[6];
    final LinkClient$RetryHandler retryHandler = new LinkClient$RetryHandler(this);
    /**
     * Full poll interval in ms, one hour by default. The server may change it through
     * poll_interval, and onActivityPaused saves it.
     */
    int pollInterval = 3600000;
    /**
     * Delay in ms before sending pending changes, 10 s by default. The server may change it
     * through send_interval, and it is saved with the state.
     */
    int sendInterval = 10000;
    /**
     * Non-null while a request is in flight; cleared by the XMLHandler callbacks and by
     * cancelSync.
     */
    XMLRequest request;
    private boolean loggedIn;
    /**
     * Set when a handler reports a change and cleared only after a successful sync, so
     * onActivityResumed books another send after a failure.
     */
    private boolean pollPending;
    private boolean syncing;
    /**
     * Records that a sync was asked for while one was running; onSyncFinished books it once the
     * current round ends.
     */
    private boolean syncPending;
    /**
     * Makes the next trySync ignore the wifi-only setting. It is cleared only when that check is
     * passed, so with no network it stays set for a later try.
     */
    private boolean forceSync;
    /**
     * Starts true, so no sync runs until the activity has resumed.
     */
    private boolean paused = true;

    private String version = "unknown";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List listeners = new LinkedList();
    private final LinkClient$SyncTask syncTask = new LinkClient$SyncTask(this);
    private final LinkClient$XMLHandler xmlHandler = new LinkClient$XMLHandler(this);
    private final LinkClient$SendDocument sendDocument = new LinkClient$SendDocument(this);
    /**
     * Time by which the next sync is due. scheduleSyncIfEnabled books a send only if it fires
     * before this time, and notifyRemoteChanged only moves it earlier.
     */
    private long pollDeadline = Long.MAX_VALUE;
    private long scheduledTime = Long.MAX_VALUE;

    static {
        dataTypeNames[1] = "favorite";
        dataTypeNames[2] = "favorite_folder";
        dataTypeNames[0] = "search_engine";
        dataTypeNames[3] = "typed_history";
        dataTypeNames[4] = "bookmark";
        dataTypeNames[5] = "bookmark_folder";

        syncStateNames[0] = "deleted";
        syncStateNames[1] = "added";
        syncStateNames[2] = "modified";
    }

    private LinkClient() {
        OperaMainActivity activity = SystemUtil.getMainActivity();
        context = activity.getApplicationContext();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        EventDispatcher.register(new LinkClient$EventHandler(this), EventDispatcher.Group.Main);

        loadState();
        authClient = AuthClient.getInstance();
        authClient.addListener(new LinkClient$AuthListener(this));
        activity.addStatusListener(this);

        // folders share the handler of their item type
        linkHandlers[1] = new FavoriteLinkHandler(this);
        linkHandlers[2] = linkHandlers[1];
        linkHandlers[3] = new TypedHistoryLinkHandler(this);
        linkHandlers[4] = new BookmarkLinkHandler(this);
        linkHandlers[5] = linkHandlers[4];

        // Slot 0 stays null, so this loop skips it, setHandlerEnabled(0) does nothing and
        // isHandlerSyncable(0) is false.
        for (LinkHandler h : linkHandlers) {
            if (h != null)
                h.attach(activity);
        }

        loggedIn = authClient.isLoggedIn();
        if (loggedIn)
            setNextSync(defaultSyncDelay);
    }

    int dataTypeIndex(String name) {
        return ArrayUtils.indexOf(dataTypeNames, name);
    }

    int syncStateIndex(String name) {
        return ArrayUtils.indexOf(syncStateNames, name);
    }

    public static LinkClient getInstance() {
        return instance;
    }

    /**
     * Listeners hear the result first. On success, the pending-send flag and the retry count are
     * cleared. A sync requested during the round is then booked with no delay.
     */
    void onSyncFinished(boolean success) {
        notifyFinished(success);

        if (success) {
            pollPending = false;
            retryHandler.resetRetryCount();
        }
        syncing = false;
        if (syncPending)
            notifyRemoteChanged(0);
    }

    private void notifyFinished(boolean success) {
        Iterator i = listeners.iterator();
        while (i.hasNext())
            ((LinkClientListener) i.next()).onSyncFinished(success);
    }

    /**
     * Replaces any posted SyncTask, so at most one is queued at a time. It leaves pollDeadline
     * unchanged.
     */
    private void scheduleSync(int delay) {
        handler.removeCallbacks(syncTask);
        handler.postDelayed(syncTask, delay);
        scheduledTime = System.currentTimeMillis() + delay;
    }

    /**
     * Books a send after sendInterval only if it would fire before the poll deadline and auto sync
     * is on. Example: with sendInterval 10000 and the deadline 5000 ms away, nothing is booked,
     * because the sync posted for 5000 ms comes first.
     */
    private void scheduleSyncIfEnabled() {
        if(System.currentTimeMillis() + sendInterval < pollDeadline) {
            boolean enabled = SettingsManager.getInstance().isAutoSyncEnabled();
            if(enabled)
                scheduleSync(sendInterval);
        }
    }

    /**
     * Unlike scheduleSync, this also moves the poll deadline to now plus delay.
     */
    final void setNextSync(int delay) {
        pollDeadline = System.currentTimeMillis() + delay;
        scheduleSync(delay);
    }

    /**
     * Both times go to Long.MAX_VALUE, so notifyRemoteChanged may book any delay and
     * scheduleSyncIfEnabled sees no limit.
     */
    final void cancelScheduledSync() {
        handler.removeCallbacks(syncTask);
        scheduledTime = Long.MAX_VALUE;
        pollDeadline = Long.MAX_VALUE;
    }

    final String getDataType(int index) {
        return dataTypeNames[index];
    }

    final String getSyncState(int index) {
        return syncStateNames[index];
    }

    private void notifySyncStarted() {
        Iterator i = listeners.iterator();
        while (i.hasNext())
            ((LinkClientListener) i.next()).writeRequest(sendDocument);
    }

    /**
     * Reads the layout saveState writes: a version byte, which is skipped, then sendInterval and
     * pollInterval. If reading fails, fields not yet read keep their defaults.
     */
    private void loadState() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(DataStore.getInstance().openInputStream("LinkClient", "state"));
            in.readByte();
            sendInterval = in.readInt();
            pollInterval = in.readInt();
        } catch (IOException e) {
            OpLog.logError("link", "load LinkClient state failed");
        } finally {
            IOUtils.closeAllQuietly(new Closeable[] { in });
        }
    }

    private void saveState() {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(DataStore.getInstance().openOutputStream("LinkClient", "state"));
            out.writeByte(1);
            out.writeInt(sendInterval);
            out.writeInt(pollInterval);
        } catch (IOException e) {
            OpLog.logError("link", "write LinkClient state failed");
        } finally {
            IOUtils.closeAllQuietly(new Closeable[] { out });
        }
    }

    /**
     * Serialises without indentation as UTF-8 and returns an empty string if the transform fails.
     */
    private String toXmlString(Document doc) {
        String result = "";
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "no");
            t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
            StreamResult r = new StreamResult(new StringWriter());
            t.transform(new DOMSource(doc), r);
            result = r.getWriter().toString();
        } catch (Exception e) {
            OpLog.logException("link", "getXML failed", e);
        }

        return result;
    }

    /**
     * The order matters. reset gives a fresh Document before listeners write into it through
     * writeRequest, and buildDocument serialises only what they added. The request carries the
     * AuthClient cookie, and its response arrives on the main-looper handler through xmlHandler.
     */
    private void startSync() {
        syncPending = false;
        syncing = true;
        sendDocument.reset();
        notifySyncStarted();

        String xml = toXmlString(sendDocument.buildDocument());
        // The "sync-server-url" switch of the command line file points the sync at another server.
        request = new XMLRequest(context, CommandLine.getInstance().getString("sync-server-url",
                "https://sync.example/pull"), xmlHandler, handler);
        request.setBody(xml);
        request.addHeader("Cookie", authClient.getCookie());
        request.addHeader("Content-Type", "application/xml");
        request.send();
    }

    /**
     * Does nothing without network. It also does nothing when wifi-only sync is set and wifi is
     * off (unless forced), while paused, when not logged in, or when AuthClient reports a logout.
     */
    final void trySync() {
        if (!DeviceInfoUtils.isNetworkAvailable(context))
            return;

        if (DeviceInfoUtils.isWifiConnected(context) || !SettingsManager.getInstance().isSyncOnWifiOnly() || forceSync) {
            forceSync = false;
            if (!paused) {
                if (loggedIn) {
                    if (!authClient.isLoggedOut()) {
                        // a sync requested while one is running is started after it finishes
                        if (syncing)
                            syncPending = true;
                        else
                            startSync();
                    }
                }
            }
        }
    }

    /**
     * Drops a queued sync and cancels the request. If a round is running, it ends it through
     * onError code 2, which skips the retry and tells listeners the round failed.
     */
    private void cancelSync() {
        syncPending = false;
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (syncing)
            xmlHandler.onError(2, "Sync canceled");
    }

    public final void reset() {
    }

    /**
     * Clears the type's response handler, so response data for that type is ignored until
     * sendRequest registers one.
     */
    @Override
    public void startSync(int type) {
        responseHandlers[type] = null;
    }

    @Override
    public void sendRequest(int type, LinkResponseHandler h) {
        responseHandlers[type] = h;
    }

    public void setHandlerEnabled(int type, boolean flag) {
        if (linkHandlers[type] != null)
            linkHandlers[type].setEnabled(flag);
    }

    /**
     * If the poll deadline passed while paused, a sync is booked at once. Otherwise, pending
     * changes get a send after sendInterval.
     */
    @Override
    public void onActivityResumed(Activity paramActivity) {
        paused = false;
        if(System.currentTimeMillis() > pollDeadline)
            setNextSync(0);
        else if(pollPending)
            scheduleSyncIfEnabled();
    }

    /**
     * Persists the intervals, which the server may have changed, before marking the client paused.
     */
    @Override
    public void onActivityPaused(Activity paramActivity) {
        saveState();
        paused = true;
    }

    @Override
    public void addListener(LinkClientListener l) {
        listeners.add(l);
    }

    @Override
    public void removeListener(LinkClientListener l) {
        listeners.remove(l);
    }

    /**
     * Logging out cancels any running or queued sync; logging in does not start one here.
     */
    public void setLoggedIn(boolean flag) {
        loggedIn = flag;
        if (!flag)
            cancelSync();
    }

    /**
     * Beyond cancelSync, listeners also get onSyncReset with the given flag.
     */
    public void finishSync(boolean success) {
        cancelSync();
        Iterator i = listeners.iterator();
        while (i.hasNext())
            ((LinkClientListener) i.next()).onSyncReset(success);
    }

    /**
     * Ignored when logged out. Otherwise it marks a send as pending and books one unless a sync is
     * due sooner.
     */
    @Override
    public void notifyHandlerChanged(int type) {
        if (loggedIn) {
            pollPending = true;
            scheduleSyncIfEnabled();
        }
    }

    public void notifyRemoteChangedNow() {
        notifyRemoteChanged(0);
    }

    /**
     * Only pulls the next sync earlier. With the deadline an hour away and delay 2000, a sync is
     * booked in 2000 ms; a delay ending later than the deadline changes nothing.
     */
    @Override
    public void notifyRemoteChanged(int delay) {
        long deadline = System.currentTimeMillis() + delay;
        if(pollDeadline > deadline)
            setNextSync(delay);
    }

    /**
     * Ignored while syncing. Otherwise this attempt bypasses the wifi-only setting.
     */
    public void forceSync() {
        if(!syncing) {
            forceSync = true;
            trySync();
        }
    }

    public boolean isHandlerSyncable(int type) {
        return linkHandlers[type] != null && linkHandlers[type].isEnabled();
    }

    public boolean isSyncing() {
        return syncing;
    }
}
