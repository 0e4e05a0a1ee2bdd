/*
 * Hosts a native proxy and compression engine inside an Android service and relays its events to a
 * bound remote binder. The private static callbacks look up the most recently created instance,
 * pack values into a Parcel and send them as one-way transactions with fixed codes: 3 for traffic
 * stats, 7 for a probe URL, 8 for per-site stats and 15 for ad-block. Separately, code 6 carries
 * state and 14 carries caller parcels. The public static helpers let the binder object reach the
 * native methods and private fields. Synchronized flags record pending refresh, network-change and
 * timeout events, and each is read and cleared by its consume method. Unbinding pokes the engine
 * with any pending timeout and then kills the whole process.
 */
package com.opera.android.turbo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import org.apache.http.HttpHost;

import unnamed.ADBlockerCheckTask;
import unnamed.CompressionManager;
import unnamed.ProxyHostProvider;
import unnamed.TurboLog;
import unnamed.TurboServiceBinder;

public class TurboService extends Service {
    /**
     * Set on every onCreate and read by the static callbacks. It is private and is never cleared
     * in this class, so callbacks always reach the last created service.
     */
    private static TurboService instance;
    /**
     * These flags are process-wide, so the native library load is attempted only once even if the
     * service is created again.
     */
    private static boolean initialized = false;
    private static boolean libraryLoaded = false;

    private Thread thread = null;

    // parameters
    private int timeout = -1;
    private boolean timeoutFlag = false;

    // status
    private boolean needsRefresh = true;
    private boolean networkChanged;

    // remote stuff
    private IBinder remote = null;

    // statistics
    private long savedBytes;
    private long receivedBytes;
    private long sentBytes;
    private String host = null;

    private final IBinder binder = new TurboServiceBinder(this);

    /**
     * Any call requests a refresh, including one with network type 0, but only a nonzero type is
     * recorded as a network change.
     */
    public final synchronized void markNetworkChanged(int networkType) {
        needsRefresh = true; // always send refresh message
        networkChanged = networkType != 0;
    }

    /**
     * Reads and clears the flag, so each change is reported to at most one caller. The lock keeps
     * the read and the reset atomic against markNetworkChanged.
     */
    public final synchronized boolean consumeNetworkChanged() {
        boolean tmp = networkChanged;
        networkChanged = false;
        return tmp;
    }

    public final synchronized boolean consumeRefresh() {
        boolean tmp = needsRefresh;
        needsRefresh = false;
        return tmp;
    }

    public final synchronized boolean consumeTimeoutFlag() {
        boolean tmp = timeoutFlag;
        timeoutFlag = false;
        return tmp;
    }

    public final synchronized void setTimeoutFlag() {
        timeoutFlag = true;
    }

    private native void poke(int ms);

    private native int poll(long time);

    private native int init(String configDir, String licenseId, String model, String automator, String protocol, String host, String port, String agent);

    private native int connect();

    private native int checkMainframeTimeout(int ms);

    private native void disconnect(boolean resume, boolean dropProxy);

    private native long getTurboIdleTime();

    private native void shutdown();

    private native void setTurboTcpUserTimeout(int ms);

    /**
     * Sends data one-way (flag 0, no reply parcel) and reports whether the remote accepted it. A
     * null binder, a false return and a RemoteException all give false. Copying the field into a
     * local keeps the null check and the call on the same object even if setRemote runs in
     * between.
     */
    private boolean transact(int code, Parcel data) {
        IBinder remote = this.remote;
        if (remote != null) {
            try {
                if (remote.transact(code, data, null, 0)) {
                    return true;
                }
            } catch (RemoteException e) {}
        }
        return false;
    }

    /**
     * Example: deltas 10, 20 and 5 added to unsent totals of 100, 0 and 0 send 110, 20 and 5. If
     * that transaction fails, the totals stay as they are and are sent again with the next delta.
     */
    private static void statsCallback(long sb, long rb, long sentBytes) {
        TurboService service = instance;
        if (service == null) {
            return;
        }

        service.savedBytes += sb;
        service.receivedBytes += rb;
        service.sentBytes += sentBytes;

        // Parcel.obtain takes a parcel from a pool, which is why it is recycled at the end.
        Parcel shared = Parcel.obtain();
        shared.writeLong(service.savedBytes);
        shared.writeLong(service.receivedBytes);
        shared.writeLong(service.sentBytes);

        // counters are reset only once the remote side has received them
        if (service.transact(3, shared)) {
            service.savedBytes = 0;
            service.receivedBytes = 0;
            service.sentBytes = 0;
        }

        shared.recycle();
    }

    private static void probeCallback(String url) {
        TurboService service = instance;
        if (service == null) {
            return;
        }

        Parcel shared = Parcel.obtain();
        shared.writeString(url);

        service.transact(7, shared);

        shared.recycle();
    }

    private static void siteStatsCallback(String site, long nreq, long sb) {
        TurboService service = instance;
        if (service == null) {
            return;
        }

        Parcel shared = Parcel.obtain();
        shared.writeString(site);
        shared.writeLong(nreq);
        shared.writeLong(sb);

        service.transact(8, shared);

        shared.recycle();
    }

    /**
     * Returns "host:port" for the proxy chosen by ProxyHostProvider, or null when there is no
     * service or no proxy.
     */
    private static String networkProxyInfoCallback() {
        final TurboService service = instance;
        if (service == null) {
            return null;
        }

        HttpHost httpHost = ProxyHostProvider.getHost(service);
        if (httpHost == null) {
            return null;
        }

        return httpHost.getHostName() + ":" + httpHost.getPort();
    }

    private static void adbCallback() {
        TurboService service = instance;
        if (service == null) {
            return;
        }

        Parcel shared = Parcel.obtain();

        service.transact(15, shared);

        shared.recycle();
    }

    /**
     * Only a non-empty host that passes the comparison is stored, and it starts an
     * ADBlockerCheckTask on a new thread.
     */
    public static void updateHost(TurboService service, final String host) {
        if (!TextUtils.isEmpty(host) && service.host != host) {
            service.host = host;
            (new Thread(new ADBlockerCheckTask(service, host))).start();
        }
    }

    public static int getTimeout(TurboService service) {
        return service.timeout;
    }

    public static int setTimeout(TurboService service, int timeout) {
        service.timeout = timeout;
        return timeout;
    }

    public static int initTurbo(TurboService service, String configDir, String licenseId, String model, String automator, String protocol, String host, String port, String agent) {
        return service.init(configDir, licenseId, model, automator, protocol, host, port, agent);
    }

    public static IBinder setRemote(TurboService service, IBinder remote) {
        service.remote = remote;
        return remote;
    }

    public static Thread setThread(TurboService service, Thread thread) {
        service.thread = thread;
        return thread;
    }

    public static Thread getThread(TurboService service) {
        return service.thread;
    }

    public static void disconnectTurbo(TurboService service, boolean resume, boolean dropProxy) {
        service.disconnect(resume, dropProxy);
    }

    public static boolean sendToRemote(TurboService service, Parcel data) {
        return service.transact(14, data);
    }

    /**
     * Unlike transact, this calls the remote binder directly. A RemoteException is dropped, and
     * the finally block still recycles the parcel.
     */
    public static void sendState(TurboService service, int state) {
        if (service.remote != null) {
            Parcel shared = Parcel.obtain();
            shared.writeInt(state);
            try {
                service.remote.transact(6, shared, null, 0);
            } catch (RemoteException e) {
                return;
            } finally {
                shared.recycle();
            }
        }
    }

    public static int connectTurbo(TurboService service) {
        return service.connect();
    }

    public static void pokeTurbo(TurboService service, int ms) {
        service.poke(ms);
    }

    /**
     * Always passes -1 as the time argument to the native poll.
     */
    public static int pollTurbo(TurboService service) {
        return service.poll(-1L);
    }

    public static int checkTimeout(TurboService service, int ms) {
        return service.checkMainframeTimeout(ms);
    }

    public static void shutdownTurbo(TurboService service) {
        service.shutdown();
    }

    public static void setTcpUserTimeout(TurboService service, int ms) {
        service.setTurboTcpUserTimeout(ms);
    }

    public static long getIdleTime(TurboService service) {
        return service.getTurboIdleTime();
    }

    public static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The library load runs once per process. A failure is logged and makes isLibraryLoaded
        // report false, but onCreate still completes and registers the instance.
        if (!initialized) {
            libraryLoaded = CompressionManager.loadLibrary(getApplicationContext(), "optp");

            if (!libraryLoaded) {
                TurboLog.log("Failed to load the library!");
            }

            initialized = true;
        }

        instance = this;
    }

    /**
     * A positive pending timeout is passed to the native poke and then reset to -1. After that the
     * process kills itself, which ends the native engine together with the service.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        thread = null;

        if (timeout > 0) {
            poke(timeout);

            timeout = -1;
        }

        Process.killProcess(Process.myPid());

        return false;
    }
}
