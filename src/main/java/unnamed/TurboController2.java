/*
 * Client side of the Turbo connection: it binds TurboService, exchanges binder transactions with
 * it, and feeds text commands to a control port at host and port through one worker thread.
 * Commands go into commandQueue. A non-empty command that arrives while no loop runs starts a
 * ControlLoop, which opens a socket, sends a CONNECT request and writes queued commands one per
 * line. The loop ends on the stop command, a write error or a port change. Binder calls are
 * serialized on lock, getPort, getHost and controlThread use the instance monitor, and transaction
 * codes 10, 12 and 13 match cases served by TurboServiceBinder.
 */
package unnamed;

import com.opera.android.utilities.IOUtils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.opera.android.turbo.TurboService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

class TurboController2 {
    enum ConnectionState {
        UNKNOWN,
        REACHABLE,
        UNREACHABLE
    }

    private Context context;
    private Handler handler;
    private TurboController config;

    private String host;
    private int    port;
    private String user;
    private String password;

    private ConnectionState state;

    private IBinder binder;
    /**
     * Held around each binder null check and transact, so only one transaction is issued at a
     * time.
     */
    private Object lock = new Object();
    /**
     * The deque is unbounded, so offer always succeeds. It holds Strings, where the empty string
     * is only a wake-up and "StopControllerFakeCmd" ends the loop.
     */
    private BlockingDeque commandQueue = new LinkedBlockingDeque(); 
    /**
     * Non-null while a ControlLoop is registered, and each loop clears it in its finally block
     * only if it still points to that loop.
     */
    private ControlLoop controlThread; // guarded by "this" 
    
    private boolean closing;
    private ServiceConnection serviceConnection; 

    private Runnable flushRunnable;

    private Runnable refreshRunnable;

    // Sets the port atomically.
    private synchronized void setPort(int port) {
        this.port = port;

        // The empty command below wakes a loop blocked in take. The loop then compares ports and
        // exits if the port changed, for example from 8080 to 9090.
        scheduleFlush();

        enqueueCommand("");
    }

    /**
     * Returns false only when a non-empty command arrives while no port is set (port <= 0);
     * otherwise it returns true or the result of offer. An empty command never starts a thread and
     * is not added again when one is already queued.
     */
    private boolean enqueueCommand(String command) {
        assert command != null;

        if (command.equals("")) {
            // an empty command only wakes up a running control loop
            if (!commandQueue.contains(command)) {
                // redundant empty commands are dropped
            } else {
                return true;
            }
        } else {
            if (getPort() <= 0) return false;
        }

        // The loop is checked and started under the monitor, so at most one ControlLoop is
        // registered at a time. Queuing the command after the start is fine because the loop
        // blocks in take.
        synchronized (this) {
            if (controlThread == null) {
                if (command.equals("")) return true;

                controlThread = new ControlLoop();

                new Thread(controlThread, "tpctrl").start();
            }
        }

        return commandQueue.offer(command);
    }

    /**
     * Builds a Basic credential from user and password on API 14 and later, with NO_WRAP keeping
     * it on one header line. A user containing ':' would make the pair ambiguous. Every other case
     * returns the empty string, which leaves the header out.
     */
    private String getProxyAuthorization() {
        if (user != null && password != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            assert user.indexOf(':') == -1;
            return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        }
        return "";
    }

    private void sendFeatureFlags() {
        // For example, image compression on, external off, API 14 or later and not mobile Turbo
        // gives 0x2 | 0x8 | 0x20 | 0x40 = 106, sent as "FEATURES 106".
        int features = 0;
        if (CompressionManager.imageEnabled) {
            features |= 0x0002;
        }
        if (CompressionManager.externalEnabled) {
            features |= 0x0004;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            features |= 0x0008
                     |  0x0020
                     |  0x0040;
        }

        if (config.isMobileTurbo()) {
            features |= 0x1000
                     |  0x0800;
        }

        enqueueCommand("FEATURES " + features);
    }

    private void scheduleFlush() {
        // Removing before posting keeps at most one pending flushRunnable from this method, so a
        // burst of changes is flushed once.
        handler.removeCallbacks(flushRunnable);
        handler.post(flushRunnable);
    }

    private void sendAdbPauseUrl() {
        String pausedUrl = TurboConfig.getInstance().getAdblockPauseUrl();
        enqueueCommand("ADBPAUSE_URL " + pausedUrl);        
    }

    private void sendAdbPauseRef() {
        String pausedRef = TurboConfig.getInstance().getAdblockPauseRef();
        enqueueCommand("ADBPAUSE_REF " + pausedRef);
    }

    private void sendAdbPassUrl() {
        String passedUrl = TurboConfig.getInstance().getAdblockPassUrl();
        enqueueCommand("ADBPASS_URL " + passedUrl);
    }

    private void sendAdbPassRef() {
        String passedRef = TurboConfig.getInstance().getAdblockPassRef();
        enqueueCommand("ADBPASS_REF " + passedRef);
    }


    /**
     * Query remote turbo for information.
     * @param request
     *            the request code sent to the remote service
     * @return Returns 0 if an error occurs.
     */
    public final int queryRemoteInt(int request) {
        // The result stays 0 when there is no binder, when transact returns false, or on
        // RemoteException, so 0 also serves as the error value. The service answers code 10 with
        // its checkTimeout result for request.
        int result = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(request);
        
        try {
            synchronized (lock) {
                if (binder != null) {
                    if (binder.transact(10, data, reply, 0)) {
                        result = reply.readInt();
                    }
                }
            }
            
        } catch (RemoteException e) {
        } finally {
            data.recycle();
            reply.recycle();
        }
        
        return result;
    }

    /**
     * The results of enqueueCommand are ignored, so both commands are dropped without notice while
     * no port is set.
     */
    final void clearCookiesAndCache() {
        enqueueCommand("CLEAR_COOKIES");
        enqueueCommand("CLEAR_CACHE");
    }

    /**
     * Only a REACHABLE state is demoted, so the mode is recorded once for each reachable period.
     * notifyRemote sends code 13, which sets the service's timeout flag; PollThread then consumes
     * that flag by disconnecting.
     */
    public final void scheduleReconnect(int delayType, int delay,
                                        boolean notifyRemote) {
        if (state == ConnectionState.REACHABLE) {
            //flush back connection state
            state = ConnectionState.UNREACHABLE;

            config.setMode(delayType);

            scheduleFlush();
        }

        if (notifyRemote) {
            Parcel data = Parcel.obtain();
            
            try {
                synchronized (lock) {
                    if (binder != null) {
                        binder.transact(13, data, null, 0);
                    }
                }
                
            } catch (RemoteException e) {
            } finally {
                data.recycle();
            }
        }

        Handler handler = this.handler;
        // The delay is in milliseconds. For example, the control loop's connect failure passes
        // 15000 to run refreshRunnable 15 seconds later.
        if (delay > 0) {
            handler.postDelayed(refreshRunnable, delay);
        } else {
            handler.post(refreshRunnable);
        }
    }

    /**
     * Passes a file path to the remote service.
     * @param certificateFile
     *            The source path; it must name an existing file.
     * @return Returns false if the path is empty or the file does not exist.
     */
    public final boolean setCertificateFile(String certificateFile) {
        // The path is checked here because, for code 12, the service reads the string and passes
        // it to updateHost as it is.
        if (TextUtils.isEmpty(certificateFile) ||
                new File(certificateFile).exists() == false) {
            return false;
        } else {
            Parcel data = Parcel.obtain();
            data.writeString(certificateFile);

            try {
                synchronized (lock) {
                    if (binder != null) {
                        binder.transact(12, data, null, 0);
                    }
                }
                
            } catch (RemoteException e) {
            } finally {
                data.recycle();
            }
            // True means the path was valid, not that it was delivered, since the transaction is
            // skipped when there is no binder.
            return true;
        }
    }

    final void sendImagesSetting() {
        int images = config.getImageLevelValue();
        enqueueCommand("IMAGES " + images);
    }

    /**
     * Sends 1 or 0 depending on whether Turbo is on.
     */
    final void sendLocalAdb() {
        int onOff = config.isTurboOn()? 1 : 0;
        enqueueCommand("LOCAL_ADB " + onOff);
    }

    final void resendFeatures() {
        sendFeatureFlags();
    }

    public final synchronized int getPort() {
        return port;
    }

    public final synchronized String getHost() {
        return host;
    }

    public final synchronized ConnectionState getState() {
        return state;
    }

    public final void resetState() {
        state = ConnectionState.UNKNOWN;
    }

    /**
     * Always posts the daily-trigger task. It then binds the service only when neither a port nor
     * a binder exists yet, and otherwise asks for a refresh.
     */
    public final void connect() {
        handler.post(new CommandFlushTask(this));

        if (getPort() <= 0 && binder == null) {
            Intent intent = new Intent(context, TurboService.class);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            handler.post(refreshRunnable);
        }
    }

    public final void markClosing() {
        closing = true;
    }

    /**
     * Order matters. Clearing binder first makes later binder calls skip. The stop command ends a
     * loop waiting in take, and setPort(-1) then makes new non-empty commands get refused. Errors
     * from stopping or unbinding are ignored.
     */
    public final void shutdown() {
        binder = null;

        //send fake signal to stop control loop
        commandQueue.offer("StopControllerFakeCmd");
        setPort(-1);
        state = ConnectionState.UNKNOWN;

        try {
            Intent intent = new Intent(context, TurboService.class);
            context.stopService(intent);
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            // we're stopping anyway
        }
    }

    /**
     * Requires a positive port, a non-empty host and the REACHABLE state all at the same time.
     */
    public final boolean isReachable() {
        return getPort() > 0 &&
                getHost() != null && !TextUtils.isEmpty(getHost()) &&
                getState() == ConnectionState.REACHABLE;
    }

    /**
     * The SSID and the BSSID are sent as the extra pass URL value and the extra pass referrer
     * value.
     */
    public final void sendExtraUrl() {
        String ssid = config.getSsid();
        enqueueCommand("ADBPASS_EXTRAURL " + ssid);
    }

    public final void sendExtraReferrer() {
        String bssid = config.getBssid();
        enqueueCommand("ADBPASS_EXTRAREF " + bssid);
    }

    /**
     * The certificate path goes over the binder first. The six commands that follow are queued in
     * order, and they are accepted only while a port is set.
     */
    public final void sendAllSettings() {
        setCertificateFile(ConfigManager.getLocalDbPath());
        sendAdbPauseUrl();
        sendAdbPauseRef();
        sendAdbPassUrl();
        sendAdbPassRef();
        sendExtraUrl();
        sendExtraReferrer();
    }

    final class ControlLoop implements Runnable {
        /**
         * Created inside run and closed in the finally block, and it stays null if the connect
         * fails.
         */
        private PrintStream writer;

        // This thread is never interrupted externally. It terminates itself
        // if no port is set, if writing fails, if the port changes or when
        // the stop command is taken. It gets restarted when new commands
        // are queued up.
        @Override
        public void run() {
            // The port is read once, and each later command is written only while getPort still
            // equals this snapshot.
            int port = getPort();
            if (port > 0) {
                try {
                    Socket socket = new Socket();
                    InetSocketAddress address = new InetSocketAddress(getHost(), port);
                    try {
                        // Waits at most 1000 ms for the connection.
                        socket.connect(address, 1000);
                    } catch (IOException e) {
                        //connection fail or timeout, flush back status
                        TurboController2.this.port = -1;
                        scheduleReconnect(2, 15000, false);

                        // Rethrown to the outer catch, which ends the loop, and the finally block
                        // then clears controlThread.
                        throw e;
                    }

                    OutputStream stream = socket.getOutputStream();
                    // PrintStream does not throw on write, so failures are detected only through
                    // checkError.
                    writer = new PrintStream(stream, true);
                    try {
                        socket.setTcpNoDelay(true);
                        // A linger time of 0 makes close reset the connection and drop unsent data
                        // instead of waiting.
                        socket.setSoLinger(true, 0);
                        // IPTOS_RELIABILITY | IPTOS_LOWDELAY
                        socket.setTrafficClass(0x04 | 0x10);
                    } catch (IOException e) {
                        // harmless
                    }
                    String authorization = getProxyAuthorization();
                    // Opens the control channel with an HTTP/1.0 CONNECT to opera:control.
                    // Proxy-Authorization is added only when a credential exists, and a blank line
                    // ends the headers.
                    writer.print("CONNECT opera:control HTTP/1.0\r\n" +
                                 (authorization.length() > 0 ?
                                  "Proxy-Authorization: " + authorization + "\r\n" : "") +
                                 "\r\n");

                    while (true) {
                        if (writer.checkError()) {
                            break;
                        }
                        try {
                            // Blocks until a command arrives, and an interrupt simply retries the
                            // wait.
                            String command = (String) commandQueue.take();

                            if (command.equals("StopControllerFakeCmd")) {
                                break;
                            }

                            // Once the port has changed, the taken command is pushed back to the
                            // front. The next loop, started by the next non-empty command, then
                            // sends it first.
                            if (getPort() == port) {
                                // Empty commands only wake the loop and write nothing.
                                if (!command.equals("")) {
                                    writer.print(command);
                                    writer.print("\r\n");
                                }
                                if (!writer.checkError()) {
                                    continue;
                                }
                            }
                            // keep the command for the next control loop
                            commandQueue.offerFirst(command);

                            // The finally block still runs, clearing controlThread and closing the
                            // writer.
                            return;
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }

                    // Reached after a write error or after the stop command.
                    stream.close();
                    socket.close();
                } catch (IOException e) {
                    // no need to try restarting
                } finally {
                    // Clears the field only when it still points to this loop, so a newer loop
                    // stays registered.
                    synchronized (TurboController2.this) {
                        if (controlThread == this) {
                            controlThread = null;
                        }
                    }
                    IOUtils.closeAll(writer);
                }
            } else {
                // With no port there is nothing to connect to, so the loop only unregisters
                // itself.
                synchronized (TurboController2.this) {
                    if (controlThread == this) {
                        controlThread = null;
                    }
                }
                IOUtils.closeAll(writer);
            }
        }
    }
}
