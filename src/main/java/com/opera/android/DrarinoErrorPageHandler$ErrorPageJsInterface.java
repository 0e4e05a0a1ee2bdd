/*
 * Exposes two methods to error-page JavaScript: one opens the network diagnosis dialog for a URL,
 * and the other reports whether night mode is on.
 */
package com.opera.android;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.opera.android.networkdoctor.NetworkDoctorDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

class DrarinoErrorPageHandler$ErrorPageJsInterface extends JsInterface {
    /**
     * Bound to the main looper so that dialog work can be handed to the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DrarinoErrorPageHandler$ErrorPageJsInterface() {
    }

    /**
     * WebView calls interface methods on a background thread, so the dialog is built and shown
     * inside a Runnable posted to the main thread.
     */
    @JavascriptInterface
    public void networkDiagnose(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                NetworkDoctorDialog dialog = new NetworkDoctorDialog(SystemUtil.getActivity());
                dialog.setUrl(url);
                dialog.show();
            }
        });
    }

    /**
     * Answers synchronously from the settings singleton, on the calling thread.
     */
    @JavascriptInterface
    public boolean isNightMode() {
        return SettingsManager.getInstance().isNightMode();
    }
}
