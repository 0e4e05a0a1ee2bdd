/*
 * Sends a request body to a URL through the Bream VM and passes the outcome to a Listener. The
 * VM's (int, String) callback goes to onError and its String-only callback to onSuccess. The
 * client passes itself as the callback target, so one instance can serve many fetches with the
 * same listener.
 */
package com.opera.android.utilities;

import com.opera.android.bream.Bream;
import com.opera.android.bream.VMInvokes;

public class ObspClient extends VMInvokes.ObspClientListener {
    private final Listener listener;

    public ObspClient(Listener listener) {
        boolean hasListener;
        if (listener != null) {
            hasListener = true;
        } else {
            hasListener = false;
        }
        // Checked only when assertions are enabled; otherwise a null listener is stored and the
        // first callback throws NullPointerException.
        assert hasListener;
        this.listener = listener;
    }

    public void fetch(String url, String requestBody) {
        Bream.instance.vmEntry.a(url, requestBody, this);
    }

    public void fetchWithExtra(String url, String requestBody, String extra) {
        Bream.instance.vmEntry.a(url, requestBody, extra, this);
    }

    @Override
    public void a(int responseCode, String responseBody) {
        this.listener.onError(responseCode, responseBody);
    }

    @Override
    public void a(String responseBody) {
        this.listener.onSuccess(responseBody);
    }

    public interface Listener {
        void onError(int responseCode, String responseBody);

        void onSuccess(String responseBody);
    }
}
