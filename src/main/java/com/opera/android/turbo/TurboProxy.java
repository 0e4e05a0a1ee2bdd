/*
 * Connects the app to a local compression proxy service and keeps the rest of the app told whether
 * that proxy can be used. connect() binds to TurboService. Once the binding is up, InitTask sends
 * transaction 1 carrying identity, authorization, cache path, device details and the callback
 * binder, and gets back the control port. setPort then posts an availability event and wakes or
 * starts a Controller thread, which opens a socket to that port, sends a CONNECT header and then
 * writes queued text commands one per line. The service calls back through the callback binder
 * with traffic counts, probe results, log lines and compression stats, and that work is posted to
 * the main thread.
 */
package com.opera.android.turbo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.ClearCookiesOperation;
import com.opera.android.browser.webview.WebViewProxyManager;
import com.opera.android.compressionstats.CompressionStatsManager;
import com.opera.android.marketing.DataUsageManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AsyncTaskExecutor;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TurboProxy {
    /**
     * Ends every control line and header; each command is followed by it, and an empty line ends
     * the CONNECT header block.
     */
    private static final String CMD_SEP = "\r\n";

    private final Context context;
    /**
     * Kept in SettingsManager so the same id is reused across instances; sent to the service in
     * InitTask.
     */
    final String clientId;
    private final String userName;
    /**
     * A new random value for each instance, so the Basic credentials change each time; the service
     * init and the control CONNECT both call getAuthorization, so they carry the same value.
     */
    private final String password;
    final String cachePath;

    /**
     * Binder callbacks and timers run off the main thread, so reporters and the availability event
     * are posted here.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Bounded to 100, and offer is used so a full queue makes sendCommand return false instead of
     * blocking. The empty string is a wake-up marker: the Controller writes nothing for it but
     * rechecks the port and the stream.
     */
    final BlockingDeque<String> commandQueue =
            new LinkedBlockingDeque<String>(100);
    /**
     * Set and cleared under the TurboProxy monitor so only one control thread runs at a time.
     */
    TurboProxy.Controller controller;
    /**
     * While non-null, updateReachability and flushPendingUpdate leave notification to the timer
     * task.
     */
    Timer retryTimer;

    enum TurboServerReachability {UNKNOWN, REACHABLE, UNREACHABLE}

    /**
     * Stays -1 until the service reports a port; any value <= 0 makes sendCommand refuse non-empty
     * commands.
     */
    private int port = -1;
    private String host;
    private TurboServerReachability reachability = TurboServerReachability.UNKNOWN;

    /**
     * Deltas from the service pile up here under the monitor until usageReporter drains them.
     */
    long bytesSent;
    long bytesReceived;
    int resultCode = -1;
    TurboProbeLogger logger;
    /**
     * Volatile because connect() sets it on the caller's thread and InitTask clears it on a
     * background thread.
     */
    volatile boolean connecting;

    /**
     * Guards only the service binder. Transactions run while it is held, so onServiceDisconnected
     * cannot null the binder in the middle of a call.
     */
    final Object lock = new Object();
    IBinder service;

    private boolean pendingUpdate;

    /**
     * Passed to the service in InitTask. onTransact runs on a binder thread, so shared fields are
     * updated under the monitor and app-facing work is posted to the main thread.
     */
    final IBinder callback = new Binder() {

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) {
            if (code == 3) {
                // Traffic counters reported by the service
                final long bytesSent = data.readLong();
                final long bytesReceived = data.readLong();
                // Adds instead of overwriting because several reports can arrive before
                // usageReporter runs; 100 and then 50 bytes sent are recorded once as 150.
                synchronized (TurboProxy.this) {
                    TurboProxy.this.bytesSent += bytesSent;
                    TurboProxy.this.bytesReceived += bytesReceived;
                }
                mainHandler.post(usageReporter);
                return true;
            } else if (code == 6) {
                // Result of the turbo server probe
                final int resultCode = data.readInt();
                synchronized (TurboProxy.this) {
                    TurboProxy.this.resultCode = resultCode;
                }
                // Host is resolved on this thread before the post, so reachabilityReporter's
                // notification already sees it.
                resolveHost(resultCode);
                mainHandler.post(reachabilityReporter);
                return true;
            } else if (code == 7) {
                // Log message from the service
                synchronized (TurboProxy.this) {
                    logger.log(data.readString());
                }
                return true;
            } else if (code == 8) {
                // Compression statistics for a url
                final String url = data.readString();
                final long bytesIn = data.readLong();
                final long bytesOut = data.readLong();
                // Values are copied into final locals so the posted runnable does not read the
                // parcel after this call returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CompressionStatsManager.getInstance().recordTraffic(url, bytesIn,
                                bytesOut);
                    }
                });
                return true;
            }
            // Unrecognised codes return false so Binder knows the transaction was not handled.
            return false;
        }
    };

    /**
     * Reads and zeroes the counters in one synchronized block, so bytes that arrive during
     * recordUsage are kept for the next run. Later queued runs find zeros and skip recording.
     */
    final Runnable usageReporter = new Runnable() {
        @Override
        public void run() {
            long sent;
            long received;
            synchronized (TurboProxy.this) {
                sent = bytesSent;
                received = bytesReceived;
                bytesSent = 0;
                bytesReceived = 0;
            }
            if (sent > 0 || received > 0) {
                DataUsageManager.getInstance().recordUsage(sent, received);
            }
        }
    };

    final Runnable reachabilityReporter = new Runnable() {
        @Override
        public void run() {
            int code;
            synchronized (TurboProxy.this) {
                code = resultCode;
            }
            updateReachability(code);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                TurboProxy.this.service = service;
            }

            // The init transaction is synchronous, so it runs on an executor instead of this
            // main-thread callback.
            AsyncTaskExecutor.execute(new InitTask(), new Void[0]);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (TurboProxy.this) {
                logger.log("ERROR turboSeriviceCrash");
            }
            synchronized (lock) {
                service = null;
            }
            // Reports the proxy as unavailable and queues the wake-up marker, so a blocked
            // Controller sees the port change, requeues the marker and exits.
            setPort(-1);
        }
    };

    /**
     * Reads port, host and reachability when it runs, not when posted, so merged posts deliver the
     * latest state.
     */
    private final Runnable availabilityNotifier = new Runnable() {
        @Override
        public void run() {
            EventDispatcher.post(new TurboProxyAvailabilityChangedEvent(
                    getPort(), getHost(), getReachability()));
        }
    };

    public TurboProxy(Context context) {
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);

        clientId = loadOrCreateClientId();
        userName = "opera";
        password = UUID.randomUUID().toString();
        cachePath = new File(context.getCacheDir(), "turboproxy").toString();
        this.context = context;

        logger = new TurboProbeLogger();

        // The first availability event comes from this timer about a second later, and only if the
        // proxy is in use.
        scheduleStart();
    }

    private static String findAddressInFile(String fqn, String file) {
        String address = null;
        BufferedReader f = null;
        try {
            f = new BufferedReader(new FileReader(file));
            StringBuilder line = new StringBuilder();
            for (;;) {
                int ch = f.read();
                // At end of file with text buffered, the last unterminated line is processed
                // first; the next read returns -1 again with an empty buffer and ends the loop.
                if (ch == -1 && line.length() == 0) {
                    break;
                } else if (ch == -1 || ch == '\n' || ch == '\r') {
                    String l = line.toString().trim();
                    line.setLength(0);
                    int c = l.indexOf('#');
                    // A line starting with '#' is skipped; the buffer is already cleared.
                    if (c == 0) {
                        continue;
                    } else if (c > 0) {
                        l = l.substring(0, c);
                    }
                    // trim removed leading spaces, so a[0] is the address; an empty line yields
                    // just "" and matches nothing.
                    String[] a = l.split("\\s+");
                    for (int i = 1; i < a.length; ++i) {
                        if (a[i].equals(fqn)) {
                            address = a[0];
                            return address;
                        }
                    }
                } else {
                    line.append((char) ch);
                }
            }
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(f);
        }
        return address;
    }

    private void resolveHost(int resultCode) {
        String host = getHost();
        if (resultCode == 0 && host == null) {
            String foundAddress = findAddressInFile("localhost", "/etc/hosts");
            if (foundAddress != null && foundAddress.equals("127.0.0.1")) {
                setHost("localhost");
            } else {
                synchronized (TurboProxy.this) {
                    logger.log("ERROR TURBONoLocalHost");
                }
                setHost("127.0.0.1");
            }
        }
    }

    /**
     * Builds "Basic " + Base64("user:pass") with NO_WRAP so the value stays on one header line; a
     * colon in the user name would make the split point ambiguous.
     */
    private static String buildBasicAuth(String user, String pass) {
        assert user.indexOf(':') == -1;
        return "Basic " + Base64.encodeToString((user + ':' + pass).getBytes(),
                Base64.NO_WRAP);
    }

    /**
     * Only code 0 counts as reachable; any other code, including the initial -1, maps to
     * UNREACHABLE.
     */
    private void updateReachability(int resultCode) {
        switch (resultCode) {
            case 0:
                reachability = TurboServerReachability.REACHABLE;
                break;
            default:
                reachability = TurboServerReachability.UNREACHABLE;
                break;
        }
        if (retryTimer == null) {
            notifyAvailability();
        }
    }

    private synchronized void setHost(String host) {
        this.host = host;
    }

    /**
     * Runs under the monitor. The wake-up marker lets a running Controller notice the new port; it
     * never starts a new Controller.
     */
    private synchronized void setPort(int port) {
        this.port = port;
        notifyAvailability();
        sendCommand("");
    }

    /**
     * Returns whether the command was queued or needs no queuing. Non-empty commands are refused
     * while the port is <= 0. The first accepted non-empty command starts the Controller thread.
     */
    private boolean sendCommand(String command) {
        assert command != null;
        if (command.equals("")) {
            // Keeps at most one marker queued, so repeated setPort calls do not fill the queue.
            if (commandQueue.contains(command)) {
                return true;
            }
        } else {
            if (getPort() <= 0) {
                return false;
            }
        }

        synchronized (TurboProxy.this) {
            if (controller == null) {
                // With no Controller nothing is waiting to wake, so the marker is dropped and
                // reported as done.
                if (command.equals("")) {
                    return true;
                }
                // The Controller reads the port only when it starts; if that is <= 0 it exits at
                // once and queued commands wait for the next Controller.
                controller = new Controller();
                new Thread(controller, "tpctrl").start();
            }
        }

        return commandQueue.offer(command);
    }

    final void sendImagesMode() {
        sendCommand("IMAGES " + SettingsManager.getInstance().getImageMode());
    }

    final void sendConcisePage() {
        sendCommand("CONCISE_PAGE " +
                (SettingsManager.getInstance().isTurboConcisePageEnabled() ? "1" : "0"));
    }

    final void applyNetworkType() {
        sendConnectionType(DeviceInfoUtils.getConnectionType(SystemUtil.getContext()));
    }

    /**
     * Bit 1 is set when WebP alpha is supported, bit 2 for lossless, and bit 3 always. With both
     * supported this sends 2|4|8 = 14; with neither it sends 8.
     */
    final void sendFeatures() {
        int features = 0;
        if (SystemUtil.webpAlphaSupported) {
            features |= 1 << 1;
        }
        if (SystemUtil.webpLosslessSupported) {
            features |= 1 << 2;
        }
        if (true) {
            features |= 1 << 3;
        }
        sendCommand("FEATURES " + features);
    }

    final void sendWebpSupport() {
        sendCommand("WEBP " + (SystemUtil.webpLossySupported ? "1" : "0"));
    }

    /**
     * Reuses the stored id. Otherwise it formats two longs from /dev/urandom as 32 hex digits, or
     * uses a random UUID string if the read fails, and stores the result.
     */
    private static String loadOrCreateClientId() {
        String cid = SettingsManager.getInstance().getTurboClientId();
        if (TextUtils.isEmpty(cid)) {
            DataInputStream f = null;
            try {
                f = new DataInputStream(new FileInputStream("/dev/urandom"));
                cid = String.format(Locale.US, "%016x%016x", f.readLong(),
                        f.readLong());
            } catch (IOException ioe) {
                cid = UUID.randomUUID().toString();
            } finally {
                IOUtils.closeQuietly(f);
            }
            SettingsManager.getInstance().setTurboClientId(cid);
        }
        return cid;
    }

    /**
     * Empty below Ice Cream Sandwich, in which case buildAuthHeader leaves out the
     * Proxy-Authorization line.
     */
    final String getAuthorization() {
        if ((userName != null) && (password != null) && isSdkSupported()) {
            return buildBasicAuth(userName, password);
        }
        return "";
    }

    class Controller implements Runnable {

        private PrintStream printer;

        @Override
        public void run() {
            // Port read once at start; connectSocket compares each command against the live port
            // to detect a change.
            int p = getPort();
            try {
                if (p > 0) {
                    connectSocket(p);
                }
            } catch (IOException ioe) {
            } finally {
                // Clears the field only if it still points here, so an exiting thread never clears
                // another Controller.
                synchronized (TurboProxy.this) {
                    if (controller == this) {
                        controller = null;
                    }
                }
                IOUtils.closeQuietly(printer);
            }
        }

        private void connectSocket(int port) throws IOException {
            Socket socket = new Socket("127.0.0.1", port);
            OutputStream out = socket.getOutputStream();
            // Autoflush flushes whenever a printed string contains '\n', which every CMD_SEP does,
            // so each command goes out at once.
            printer = new PrintStream(out, true);
            try {
                socket.setTcpNoDelay(true);
                socket.setSoLinger(true, 0);
                socket.setTrafficClass(16 | 4);
            } catch (IOException ioe) {}
            // Sends the request line, an optional Proxy-Authorization line and an empty line that
            // ends the headers.
            printer.print("CONNECT opera:control HTTP/1.0" + CMD_SEP +
                    buildAuthHeader() + CMD_SEP);
            for (;;) {
                // PrintStream swallows IOExceptions, so checkError is the only sign that the
                // socket broke.
                if (printer.checkError()) {
                    break;
                }
                String cmd;
                try {
                    cmd = commandQueue.take();
                } catch (InterruptedException ie) {
                    continue;
                }
                // When the port changed or the write failed, the command goes back to the head of
                // the queue, keeping its order for the next Controller.
                if ((getPort() != port) || !writeLine(cmd)) {
                    commandQueue.offerFirst(cmd);
                    break;
                }
            }
        }

        private String buildAuthHeader() {
            String authorization = getAuthorization();
            return (authorization.length() > 0)
                    ?
                    "Proxy-Authorization: "
                            + authorization + CMD_SEP
                    :
                    "";
        }

        private boolean writeLine(String line) {
            if (!line.equals("")) {
                printer.print(line);
                printer.print(CMD_SEP);
            }
            return !printer.checkError();
        }
    }

    class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final Parcel data = Parcel.obtain();
            final Parcel reply = Parcel.obtain();
            try {
                data.writeString(clientId);
                data.writeString(getAuthorization());
                data.writeString(cachePath);
                data.writeString(Build.MODEL);
                data.writeString(DeviceInfoUtils.getDeviceInfo(SystemUtil.getContext()));
                data.writeString(DeviceInfoUtils.getMobileExtraInfo(SystemUtil.getContext()));
                data.writeStrongBinder(callback);
                // Holding lock across the transaction and the follow-up commands keeps the binder
                // from being cleared meanwhile.
                synchronized (lock) {
                    // Transaction 1 initializes the service and returns its port
                    if ((service != null) && service.transact(
                            1, data, reply, 0)) {
                        // The port must be set first, because sendCommand drops non-empty commands
                        // while the port is <= 0.
                        setPort(reply.readInt());
                        sendImagesMode();
                        sendWebpSupport();
                        sendFeatures();
                        sendConcisePage();
                    }
                }
            } catch (RemoteException ignore) {
            } finally {
                data.recycle();
                reply.recycle();
                // Cleared whatever the outcome so a later connect() can try again.
                connecting = false;
            }
            return null;
        }
    }

    /**
     * Registered in the constructor on the main dispatcher group.
     */
    class EventHandler {

        public void onClearCookies(ClearCookiesOperation operation) {
            if (!sendCommand("CLEAR_COOKIES")) {
            }
            // CLEAR_CACHE is queued whether or not CLEAR_COOKIES was accepted.
            sendCommand("CLEAR_CACHE");
        }

        public void onSettingChanged(SettingChangedEvent event) {
            if ("image_mode".equals(event.key)) {
                sendImagesMode();
            } else if ("turbo_concise_page_enable"
                    .equals(event.key)) {
                sendConcisePage();
            }
        }

        public void onAvailabilityChanged(
                TurboProxyAvailabilityChangedEvent event) {
            // Sends the current connection type each time an event reports the proxy as available.
            if (event.isAvailable()) {
                applyNetworkType();
            }
        }
    }

    public synchronized int getPort() {
        return port;
    }

    public void sendConnectionType(DeviceInfoUtils.ConnectionType type) {
        // Encodes the type by enum position, so reordering ConnectionType changes the numbers
        // sent.
        sendCommand("CTYPE " + type.ordinal());
    }

    public void sendMainPage(String url) {
        sendCommand("MAIN " + url);
    }

    public void sendPageLoad(boolean isMainFrame, String url, int secsSinceBegin) {
        // Puts the URL last, e.g. "PAGE_LOAD 1 3 " followed by the URL for a main frame three
        // seconds in.
        sendCommand("PAGE_LOAD " + (isMainFrame ? 1 : 0) + " " +
                secsSinceBegin + " " + url);
    }

    public synchronized String getHost() {
        return host;
    }

    public synchronized TurboServerReachability getReachability() {
        return reachability;
    }

    public void resetReachability() {
        reachability = TurboServerReachability.UNKNOWN;
    }

    /**
     * Binds only when no bind is in progress and no port is known; if bindService returns false
     * the flag is reset so a later call can retry.
     */
    public void connect() {
        if (!connecting && getPort() <= 0) {
            Intent intent = new Intent(context, TurboService.class);
            connecting = true;
            if (!context.bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE)) {
                connecting = false;
            }
        }
    }

    public void markPendingUpdate() {
        pendingUpdate = true;
    }

    /**
     * When reachable, this only re-notifies unless a retry timer is pending. Otherwise it sends
     * the pending flag to the service as 1 or 0 and clears it only when the transaction is
     * accepted.
     */
    public void flushPendingUpdate() {
        if (reachability == TurboServerReachability.REACHABLE) {
            if (retryTimer == null) {
                notifyAvailability();
            }
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeInt(pendingUpdate ? 1 : 0);
                synchronized (lock) {
                    // Transaction 5 passes the pending-update flag to the service
                    if ((service != null) && service.transact(
                            5, parcel, null, 0)) {
                        pendingUpdate = false;
                    }
                }
            } catch (RemoteException re) {
            } finally {
                parcel.recycle();
            }
        }
    }

    /**
     * Replaces any earlier timer. The task checks that it is still the current one, so a replaced
     * timer never notifies. After 1000 ms it posts the availability event and clears retryTimer,
     * which unblocks later notifications.
     */
    public void scheduleStart() {
        if (WebViewProxyManager.shouldUseProxy(context)) {
            final Timer timer = new Timer();
            synchronized (this) {
                if (retryTimer != null) {
                    retryTimer.cancel();
                }
                retryTimer = timer;
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (TurboProxy.this) {
                        if (retryTimer == timer) {
                            notifyAvailability();
                            retryTimer = null;
                        }
                    }
                }
            }, 1000);
        }
    }

    public boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Removing before posting merges a burst of calls into one pending notification.
     */
    final void notifyAvailability() {
        mainHandler.removeCallbacks(availabilityNotifier);
        mainHandler.post(availabilityNotifier);
    }

    public boolean isReachable() {
        return getReachability() == TurboServerReachability.REACHABLE;
    }

    public static class TurboProxyAvailabilityChangedEvent {
        public final int port;
        public final String host;
        public final TurboServerReachability reachability;

        public TurboProxyAvailabilityChangedEvent(int port, String host,
                                                  TurboServerReachability reachability) {
            this.port = port;
            this.host = host;
            this.reachability = reachability;
        }

        /**
         * Available only with a positive port, a non-empty host and REACHABLE.
         */
        public boolean isAvailable() {
            return port > 0 && host != null && !TextUtils.isEmpty(host)
                    && reachability == TurboServerReachability.REACHABLE;
        }
    }
}
