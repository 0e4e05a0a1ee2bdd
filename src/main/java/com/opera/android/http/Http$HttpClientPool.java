package com.opera.android.http;

import android.net.http.AndroidHttpClient;
import android.os.SystemClock;

import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/** Keeps up to five idle clients for reuse. A background thread closes
 *  clients that have been idle for 30 seconds.
 */
class Http$HttpClientPool implements Runnable {

    /**
     * A null slot is free; idleCount counts the non-null slots, and activeCount counts clients
     * handed out.
     */
    private final AndroidHttpClient clients[] = new AndroidHttpClient[5];
    private final long[] lastUsedTimes = new long[clients.length];
    private int activeCount;
    private int idleCount;

    private boolean userAgentDirty;

    private String userAgent;

    Http$HttpClientPool(String userAgent)
    {
        this.userAgent = userAgent;
        // Starts the reaper thread, which closes clients idle for 30 seconds and waits while none
        // are idle.
        new Thread(this).start();
    }

    synchronized AndroidHttpClient getClient()
    {
        ++activeCount;
        if (idleCount > 0) {
            --idleCount;
            for (int i=0; i<clients.length; ++i) {
                if (clients[i] != null) {
                    AndroidHttpClient c = clients[i];
                    clients[i] = null;
                    return c;
                }
            }
        }
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent);
        HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), false);
        return httpClient;
    }

    synchronized void releaseClient(AndroidHttpClient client, boolean abort)
    {
        --activeCount;
        // The flag stays set until no client is out, so each one out meanwhile gets the current
        // agent on return.
        if (userAgentDirty) {
            HttpParams params = client.getParams();
            if (!HttpProtocolParams.getUserAgent(params).equals(userAgent)) {
               HttpProtocolParams.setUserAgent(params, userAgent);
            }
            if (activeCount == 0) {
                userAgentDirty = false;
            }
        }
        // Aborted clients, and any arriving when all five slots are full, are closed rather than
        // pooled.
        if (abort || idleCount == clients.length) {
            client.close();
            return;
        }

        for (int i=0; i<clients.length; ++i) {
            if (clients[i] == null) {
                clients[i] = client;
                lastUsedTimes[i] = SystemClock.uptimeMillis();
                break;
            }
        }

        // Wake the reaper only on the step up from zero idle, the only state in which it waits.
        if (idleCount++ == 0) {
            notify();
        }
    }

    @Override
    public void run() {
        while (true) {
            long timeout;
            synchronized(this) {

                if (idleCount == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }

                long now = SystemClock.uptimeMillis();
                timeout = 30000L;
                for (int i=0; i<clients.length; ++i) {
                    if (clients[i] != null) {
                        // A timestamp ahead of now is reset to now, restarting that client's idle
                        // time.
                        if (now < lastUsedTimes[i]) {
                            lastUsedTimes[i] = now;
                            continue;
                        }
                        long idleTime = now - lastUsedTimes[i];
                        if (idleTime >= 30000L) {
                            clients[i].close();
                            clients[i] = null;
                            --idleCount;
                            if (idleCount == 0) {
                                break;
                            }
                        } else {
                            // Sleep until the next client reaches 30 s; idle times of 10 s and 25
                            // s give 5000 ms.
                            timeout = Math.min(timeout, 30000L-idleTime);
                        }
                    }
                }
                if (idleCount == 0) {
                    continue;
                }
            }

            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
}
