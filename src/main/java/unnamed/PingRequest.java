package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.entity.StringEntity;
import com.loopj.android.http.AsyncHttpClient;

/**
 * Base for a request that posts its JSON data to getUrl and keeps retry state. send posts through
 * one static client shared by all subclasses, and PingResponseHandler routes the outcome to
 * onResponse or onError, which reset or count failures and clear inFlight. Subclasses set the
 * timing: shouldSend checks elapsed time against getInterval and failures against a retry limit.
 */
abstract class PingRequest {
    protected long interval;
    protected String data;
    protected int failures;
    protected boolean inFlight;
    protected boolean offline;
    protected long lastAttempt;
    protected boolean started;
    protected Runnable callback;
    static AsyncHttpClient client;

    abstract String getUrl();

    final void setCallback(Runnable callback) {
        this.callback = callback;
    }

    synchronized void onResponse(String sdkcfg) {
        failures = 0;
        inFlight = false;
    }

    boolean accepts(int evt) {
        return false;
    }

    /**
     * Records offline so StatsManager.onNetworkChanged knows a resend is worth posting once the
     * network returns.
     */
    final synchronized boolean refreshOffline(Context context) {
        boolean connected = DeviceIds.hasPermissionOne(context);
        offline = !connected;
        return connected;
    }

    abstract long getInterval();

    /**
     * Synchronized so two threads entering at once create one shared client, not two.
     */
    static synchronized void initClient() {
        if (client == null) {
            client = new CookieHttpClient();
        }
    }

    final void send(Context context) {
        String message = "url: " + getUrl() + " data: " + getData();
        // Null or empty data counts as a success with no network call, which also clears failures.
        if (TextUtils.isEmpty(getData())) {
            onResponse(null);
            return;
        }
        try {
            if (client == null) {
                initClient();
            }

            client.post(context, getUrl(), new StringEntity(getData(), "UTF-8"),
                    "application/json", new PingResponseHandler(this, "UTF-8"));
        } catch (UnsupportedCharsetException e) {
            onError();
        }
    }

    abstract void flush();

    synchronized void onError() {
        ++failures;
        inFlight = false;
    }

    final synchronized String getData() {
        return data;
    }

    /**
     * With a 60000 ms interval, a last attempt 59000 ms ago returns false, even with no failures.
     */
    boolean shouldSend() {
        return System.currentTimeMillis() - lastAttempt >= getInterval() && failures < SdkConfig2.retryTimes;
    }

    /**
     * Doubles per failure: 0 failures give 1000 ms and 3 give 8000 ms.
     */
    final long getBackoffDelay() {
        return (long) (Math.pow(2, failures) * 1000);
    }

    final boolean isOffline() {
        return offline;
    }

    /**
     * Leaves the count alone while a request is in flight, so its pending outcome still counts.
     */
    final void resetBackoff() {
        if (!inFlight) {
            failures = 0;
        }
    }
}
