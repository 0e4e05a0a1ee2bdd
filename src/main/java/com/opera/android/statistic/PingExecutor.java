/*
 * Collects registered pings and uploads their payloads by HTTP POST on a background thread,
 * reporting each result back on the UI thread. The EventHandler registered in the constructor
 * calls sendPings when a tab navigates to a non-special page or a RequestPingEvent arrives, but
 * only while no upload is running. sendPings asks each due ping to build its payload. Empty
 * payloads count as sent at once; the others are posted one after another by postPing. Each ping
 * then gets onSuccess or onFailure, and a PingDoneEvent follows once all are done.
 */
package com.opera.android.statistic;

import android.app.Activity;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.UrlUtils;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This pings executor is responsible for send ping data
 */
public class PingExecutor {

    /**
     * Pings registered through addPing. This list is read on the calling thread only; the worker
     * thread gets its own list.
     */
    private final Vector<Ping> pings = new Vector<Ping>();

    Activity activity = null;

    /**
     * Connection and socket timeout in milliseconds, so 60 seconds each.
     */
    private final int timeout = 60000;

    /**
     * Set before the worker thread starts and cleared after its last post. It is volatile so the
     * event handlers, running on another thread, see the worker's write and skip starting a second
     * round.
     */
    volatile boolean uploading = false;

    private boolean paused = false;

    public PingExecutor(Activity activity) {
        super();
        this.activity = activity;
        // The handler's onTabNavigated and onRequestPing are the only triggers for sendPings in
        // this class.
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    /**
     * Payloads are built on the calling thread. A ping whose buildPayload throws is skipped this
     * round and gets neither callback.
     */
    final void sendPings() {
        if (paused) {
            return;
        }

        // Shadows the field and holds only the pings that have a non-empty payload to upload.
        final Vector<Ping> pings = new Vector<Ping>();
        for (final Ping ping : this.pings) {
            if (ping.shouldSend()) {
                try {
                    ping.buildPayload();
                    // A null or empty payload means there is nothing to send, so success is
                    // reported on the UI thread without any request.
                    if (TextUtils.isEmpty(ping.getPayload())) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ping.onSuccess();
                            }
                        });
                    } else {
                        pings.add(ping);
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }

        // The thread is started only when something must be uploaded. Otherwise uploading stays
        // false and no PingDoneEvent is posted.
        if (pings.size() != 0) {
            uploading = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final Ping ping : pings) {
                        // Posts run one after another, so one failing ping does not stop the rest.
                        final boolean success = postPing(ping);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    ping.onSuccess();
                                } else {
                                    ping.onFailure();
                                }
                            }
                        });
                    }
                    // Cleared before PingDoneEvent is delivered, so a listener for that event can
                    // start a new round.
                    uploading = false;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventDispatcher.post(new PingDoneEvent());
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Returns true without any network call for a null payload. Otherwise it returns true only for
     * status 200; any other status, such as 204 or 500, is logged and gives false, as does any
     * exception.
     */
    final boolean postPing(Ping ping) {
        if (ping.getPayload() == null) {
            return true;
        }
        boolean ok = false;
        HttpPost request = new HttpPost(ping.getUrl());
        HttpParams params = request.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        request.setParams(params);

        DefaultHttpClient httpclient = null;
        try {
            assert ping.getPayload() != null;
            StringEntity se = new StringEntity(ping.getPayload(), "UTF-8");
            se.setContentType("application/json; charset=UTF-8");
            request.setEntity(se);
            httpclient = new DefaultHttpClient();
            // The proxy for the target URI is applied before execute, so the request follows the
            // configured proxy.
            ProxyUtils.applyProxyToHttpClient(httpclient, activity, request.getURI());
            HttpResponse response = httpclient.execute(request);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                String err = "Failed on uploading data, status code: " + response.getStatusLine().getStatusCode();
                OpLog.logError("PingExecutor", err);
            } else {
                ok = true;
            }
        } catch (Exception e) {
            OpLog.logException("PingExecutor", "Error on posting ping data", e);
        } finally {
            // Each call creates its own client, so its connections are released here. It is still
            // null if building the entity threw.
            if (httpclient != null) {
                httpclient.getConnectionManager().shutdown();
            }
        }
        return ok;
    }

    public void addPing(Ping ping) {
        // Duplicates are caught only by this assert. With assertions off, the same ping is added
        // twice and sent twice per round.
        assert ! pings.contains(ping);
        pings.add(ping);
    }


    static class EventHandler {

        final PingExecutor executor;

        EventHandler(PingExecutor executor) {
            this.executor = executor;
        }

        public void onTabNavigated(TabNavigatedEvent event) {
            // trigger only if finish a new page (not special)
            if (!executor.uploading && event.tab != null && !UrlUtils.isSpecialUrl(event.tab.getUrl())) {
                executor.sendPings();
            }
        }

        public void onRequestPing(RequestPingEvent event) {
            if (!executor.uploading) {
                executor.sendPings();
            }
        }
    }
}
