/*
 * Runs URL fetches on a low-priority cached thread pool, each fetch borrowing an AndroidHttpClient
 * from a shared pool and handing it back when done. execute creates that pool on first use and
 * then submits the request, and URLRequest.run reads Http.clientPool directly, so requests are
 * expected to go through execute. The pool keeps at most five idle clients, and a background
 * thread closes any left idle for 30 seconds. URLRequest.run sends GETs, retries I/O and protocol
 * errors, follows redirects by hand with loop detection, and passes status codes to subclass
 * hooks.
 */
package com.opera.android.http;

import com.opera.android.utilities.LowPriorityThreadFactory;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import android.net.http.AndroidHttpClient;
import android.os.SystemClock;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.RedirectLocations;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class Http {

    /**
     * Cached pool: new threads are created as needed and idle ones are reused, so concurrent
     * requests do not queue behind each other.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new LowPriorityThreadFactory());

    private static String userAgent = "Opera Android";
    /**
     * Read by URLRequest.run without a null check, so execute must have run at least once before
     * any request runs.
     */
    static HttpClientPool clientPool;

    public static synchronized void execute(URLRequest request) {
        // Creating the pool under the class lock means only one pool exists, and so only one
        // reaper thread, which the pool constructor starts.
        if (clientPool == null) {
            clientPool = new HttpClientPool(userAgent);
        }
        executor.execute(request);
    }

    /** Keeps up to five idle clients for reuse. A background thread closes
     *  clients that have been idle for 30 seconds.
     */
    static class HttpClientPool implements Runnable {

        private final AndroidHttpClient clients[] = new AndroidHttpClient[5];
        /**
         * Holds the uptime at which the client in the matching slot of clients was released; the
         * reaper measures idle time from it.
         */
        private final long[] lastUsedTimes = new long[clients.length];
        /**
         * Number of clients handed out by getClient and not yet returned through releaseClient.
         */
        private int activeCount;
        /**
         * Number of non-null slots in clients, kept in step by getClient, releaseClient and the
         * reaper.
         */
        private int idleCount;

        private boolean userAgentDirty;

        private String userAgent;

        HttpClientPool(String userAgent)
        {
            this.userAgent = userAgent;
            // The reaper runs for the life of the pool and stops only if its thread is
            // interrupted.
            new Thread(this).start();
        }

        /**
         * Reuses the first idle client found, or builds a new one when none is idle. activeCount
         * counts the client either way.
         */
        synchronized AndroidHttpClient getClient()
        {
            ++activeCount;
            if (idleCount > 0) {
                --idleCount;
                // idleCount > 0 guarantees at least one non-null slot, so this loop always
                // returns.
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
            // Returning clients get their user agent brought in line while the flag is set. The
            // flag is cleared only once no clients are out, so each client on loan at that point
            // is checked as it comes back.
            if (userAgentDirty) {
                HttpParams params = client.getParams();
                if (!HttpProtocolParams.getUserAgent(params).equals(userAgent)) {
                   HttpProtocolParams.setUserAgent(params, userAgent);
                }
                if (activeCount == 0) {
                    userAgentDirty = false;
                }
            }
            // abort is set by run on a permanent failure. With all five slots full there is
            // nowhere to park the client, so it is closed too.
            if (abort || idleCount == clients.length) {
                client.close();
                return;
            }

            // idleCount is below clients.length here, so a free slot exists.
            for (int i=0; i<clients.length; ++i) {
                if (clients[i] == null) {
                    clients[i] = client;
                    lastUsedTimes[i] = SystemClock.uptimeMillis();
                    break;
                }
            }

            // The reaper waits only while idleCount is 0, so only the step from 0 to 1 must wake
            // it. For example, going from 1 to 2 needs no notify because the reaper is already on
            // its timed sleep.
            if (idleCount++ == 0) {
                notify();
            }
        }

        @Override
        public void run() {
            while (true) {
                long timeout;
                synchronized(this) {

                    // With nothing idle, block until releaseClient notifies. An interrupt ends the
                    // thread.
                    if (idleCount == 0) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }

                    long now = SystemClock.uptimeMillis();
                    // The sleep starts at 30 s and shrinks to the earliest upcoming expiry. For
                    // example, a client idle for 12000 ms gives a sleep of 18000 ms.
                    timeout = 30000L;
                    for (int i=0; i<clients.length; ++i) {
                        if (clients[i] != null) {
                            // A timestamp later than now is reset to now, which restarts that
                            // slot's 30 s countdown.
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
                                timeout = Math.min(timeout, 30000L-idleTime);
                            }
                        }
                    }
                    // If the last idle client was just closed, go back to waiting rather than
                    // sleeping on a timer.
                    if (idleCount == 0) {
                        continue;
                    }
                }

                // Sleeping outside the lock keeps getClient and releaseClient from blocking during
                // the wait.
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public static abstract class URLRequest implements Runnable {

        protected final String url;
        protected final String accept;

        protected URLRequest(String url, String accept) {
            this.url = url;
            this.accept = accept;
        }

        /**
         * The default builds a GET for url. A URISyntaxException is thrown unchecked through
         * rethrow, but run has already parsed url, so a bad url is caught there first.
         */
        protected HttpUriRequest createRequest() {
            try {
                URI uri = new URI(url);
                return new HttpGet(uri);
            } catch (URISyntaxException e) {
                throw rethrow(e);
            }
        }

        /**
         * Called on every attempt, including retries and requests to a redirect target.
         */
        protected void applyHeaders(HttpUriRequest request) {
            if (this.accept != null) {
                request.setHeader("Accept", this.accept);
            }
        }

        /**
         * Returning null lets the client use its default context on each execute.
         */
        protected HttpContext createContext() {
            return null;
        }

        /**
         * Receives the failure flag and message for every outcome except the cases where a hook
         * returns true. The flag is false for 4xx statuses and for argument, state and URI syntax
         * errors.
         */
        protected abstract void onResult(boolean permanentFailure, String message);
        /**
         * Called for status 200. Returning true ends run; returning false falls through to the
         * generic status report.
         */
        protected abstract boolean onResponse(HttpResponse response);

        protected boolean onAccepted(HttpResponse response) {
            return false;
        }

        protected boolean shouldRetry() {
            return true;
        }

        protected boolean onPreconditionFailed(HttpResponse response) {
            return false;
        }

        protected int getMaxRetries() {
            return 10;
        }

        protected int getMaxRedirects() {
            return 10;
        }

        /**
         * Makes one attempt per loop pass. continue starts a retry or follows a redirect, return
         * means a hook handled the response, and break ends the request after onResult. The client
         * always goes back to the pool in the outer finally.
         */
        @Override
        public void run() {

            HttpResponse httpResponse = null;
            boolean permanentFailure = false;
            AndroidHttpClient httpClient = Http.clientPool.getClient();
            RedirectLocations locations = null;
            HttpContext context = createContext();

            try {
                // Parsing here means a malformed url reaches the outer catch before any request is
                // sent.
                URI uri = new URI(this.url);

                int retriesLeft = getMaxRetries();
                int redirectsLeft = getMaxRedirects();
                boolean redirect = false;
                do {
                    try {
                        // Applied on each attempt because a redirect can move to another host.
                        ProxyUtils.applyProxyToHttpClient(httpClient, SystemUtil.getContext(), uri);

                        HttpUriRequest request = null;
                        // Only attempts before any redirect use createRequest. After a redirect,
                        // retries included, a plain GET to the new uri is sent.
                        if (!redirect) {
                            if ((request = createRequest()) == null) {
                                onResult(false, "Create initial http request fail");
                                return;
                            }
                        }
                        if (request == null) {
                            request = new HttpGet(uri);
                        }
                        applyHeaders(request);
                        httpResponse = httpClient.execute(request, context);
                        StatusLine statusLine = httpResponse.getStatusLine();

                        if (statusLine.getStatusCode() == 200) {
                            if (onResponse(httpResponse)) {
                                return;
                            }
                        } else if (statusLine.getStatusCode() == 202) {
                            if (onAccepted(httpResponse)) {
                                return;
                            }
                        } else if (statusLine.getStatusCode() / 100 == 3) {
                            Header locationHeader = httpResponse.getFirstHeader("Location");
                            if (locationHeader != null) {
                                if (locations == null) {
                                    locations = new RedirectLocations();
                                }
                                // The current uri is recorded before the target is checked, so A
                                // to B and back to A is caught: at B the set holds A and B, and A
                                // is found.
                                locations.add(uri);
                                URI location = new URI(locationHeader.getValue());
                                if (!location.isAbsolute()) {
                                    location = uri.resolve(location);
                                }
                                if (locations.contains(location)) {
                                    onResult(true, "Circular redirect");
                                    break;
                                }
                                uri = location;
                                // The body is drained before moving on, and httpResponse is set to
                                // null so the finally block does not drain it a second time.
                                if (httpResponse.getEntity() != null) {
                                    httpResponse.getEntity().consumeContent();
                                }
                                httpResponse = null;
                                // Post-decrement allows getMaxRedirects() redirects. With 10, the
                                // eleventh redirect reports "Max redirects".
                                if (redirectsLeft-- > 0) {
                                    redirect = true;
                                    continue;
                                }
                                onResult(true, "Max redirects");
                                break;
                            }
                        } else if (statusLine.getStatusCode() == 412 && onPreconditionFailed(httpResponse)) {
                            return;
                        }
                        // Unhandled response: report the status
                        onResult(statusLine.getStatusCode() / 100 != 4, statusLine.getReasonPhrase());
                        break;
                    } catch (ClientProtocolException e) {
                        // ClientProtocolException is an IOException, so it must be caught before
                        // IOException. Both share retriesLeft: with 10, up to 11 attempts are
                        // made, 1500 ms apart.
                        if (shouldRetry() && retriesLeft-- > 0) {
                            SystemClock.sleep(1500);
                            continue;
                        }

                        // Marks the client to be closed instead of pooled in the outer finally.
                        permanentFailure = true;
                        onResult(true, e.getMessage());
                        break;

                    } catch (IllegalArgumentException e) {
                        // The client is discarded, yet onResult is given false for these errors.
                        permanentFailure = true;
                        onResult(false, e.getMessage());
                        break;

                    } catch (java.lang.IllegalStateException e) {
                        permanentFailure = true;
                        onResult(false, e.getMessage());
                        break;

                    } catch (IOException e) {
                        if (shouldRetry() && retriesLeft-- > 0) {
                            SystemClock.sleep(1500);
                            continue;
                        }
                        permanentFailure = true;
                        onResult(true, e.getMessage());
                        break;
                    } finally {
                        if (httpResponse != null) {
                            try {
                                if (httpResponse.getEntity() != null) {
                                    httpResponse.getEntity().consumeContent();
                                }
                            } catch (IOException e) {
                                // best effort cleanup
                            }
                        }
                    }

                } while (true);
            } catch (URISyntaxException e) {
                // Covers a malformed url or Location header. permanentFailure is still false here,
                // so the client goes back to the pool.
                onResult(false, e.getMessage());
            } finally {
                Http.clientPool.releaseClient(httpClient, permanentFailure);
            }
        }

        // Propagates a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // Erasure turns the cast to T into a no-op, so the checked exception is thrown
            // unchanged. The RuntimeException return type only lets callers write throw
            // rethrow(e).
            throw (T) thrown;
        }
    }
}
