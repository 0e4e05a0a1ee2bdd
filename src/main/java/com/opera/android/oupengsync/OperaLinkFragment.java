/*
 * Hosts a local HTML page in a WebView and exposes a "DrarinoBrowser" bridge so the page can start
 * an account import and a one-off sync. Each outcome goes back to the page by calling
 * __OP__dispatch.syncFunc with the id the page supplied. An import posts the page's JSON as a form
 * body through AndroidHttpRequest, and the reply arrives in onData or onError; a sync started with
 * syncOnce ends in the LinkClient callback onSyncFinished. The state field tracks which of these
 * is in flight, so while busy the back button cancels and informs the page instead of closing.
 */
package com.opera.android.oupengsync;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.JsInterface;
import com.opera.android.OpThemedToast;
import com.opera.android.oupengapi.DrarinoPassport;
import com.opera.android.settings.SettingsManager;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OperaLinkFragment extends Fragment implements View.OnClickListener, LinkClientListener, AndroidHttpRequest.Listener {
    WebView webView;
    TextView titleView;
    /**
     * Callback id of the page request awaiting an answer; sendResult consumes it and resets it to
     * 0, which onSyncFinished reads as nothing pending.
     */
    int syncId;
    /**
     * IDLE unless an import (LOGIN) or a page-started sync (IMPORTING) is in flight; handleBack
     * chooses between cancelling and closing on it.
     */
    State state = State.IDLE;
    /**
     * Created lazily by startImport and reused; cancelRequest cancels it, detaches it and drops
     * it.
     */
    private AndroidHttpRequest httpRequest;
    /**
     * User name of the last import attempt, written to settings when the page-started sync
     * finishes.
     */
    private String username;

    /**
     * Clearing the listener as well as cancelling keeps a late reply from reaching this fragment
     * after the user backs out or the view is torn down.
     */
    private void cancelRequest() {
        if (httpRequest != null) {
            httpRequest.cancel();
            httpRequest.setListener(null, null);
            httpRequest = null;
        }
    }

    /**
     * Builds a javascript: URL that calls the page's dispatcher with the pending id and the data
     * as a quoted literal. String.valueOf turns null into the text null, so with syncId 5 a
     * failure loads syncFunc(5, 'null') and the page receives a string, not a JS null.
     */
    private void sendResult(String data) {
        String jsCode = String.format(Locale.US, "javascript:__OP__dispatch.syncFunc(%d, %s)", syncId, toJsStringLiteral(String.valueOf(data)));
        syncId = 0;
        webView.loadUrl(jsCode);
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * While busy, a back press cancels any HTTP request and lets the page react rather than
     * closing; only in IDLE does it pop this fragment off the activity's back stack.
     */
    final void handleBack() {
        if (state != State.IDLE) {
            cancelRequest();
            notifyBackKey();
        } else {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void notifyBackKey() {
        String jsCode = "javascript:__OP__dispatch.onBackKeyClick()";
        webView.loadUrl(jsCode);
    }

    /**
     * Runs on the view's thread after operaLinkImport set state to LOGIN. With no network,
     * unparseable JSON, or an empty username or password, it answers the page at once with null
     * and goes IDLE; otherwise it returns with state still LOGIN and onData or onError finishes
     * the call.
     */
    final void startImport(int syncId, String jsonParams) {
        this.syncId = syncId;
        if (!DeviceInfoUtils.isNetworkAvailable(this.getActivity().getApplicationContext())) {
            OpThemedToast.makeText(this.getActivity(),
                this.getResources().getString(R.string.drarino_sync_network_not_available),
                0)
                .show();
            this.sendResult(null);
            state = State.IDLE;
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonParams);
            username = json.optString("username", "");
            String password = json.optString("password", "");
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // Kept between imports unless cancelRequest dropped it; the listener is set again
                // on every call either way.
                if (httpRequest == null) {
                    httpRequest = new AndroidHttpRequest(SystemUtil.getContext(), "https://ops.sync.example/operalink");
                }
                httpRequest.setListener(this, null);
                httpRequest.setMethod(AndroidHttpRequest.Method.POST);
                httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
                httpRequest.addHeader("secret", DrarinoPassport.getSecret());
                httpRequest.addHeader("Cookie", AuthClient.getInstance().getCookie());
                // Every field of the page's JSON, not just the two checked above, becomes the form
                // body.
                String params = DrarinoPassport.toQueryString(json);
                httpRequest.setBody(params);
                httpRequest.execute();
                return;
            }
        } catch (JSONException e) {
            // Fallthrough
        }
        sendResult(null);
        state = State.IDLE;
    }

    @Override
    public void onError(int errorCode, String errorDescription) {
        // Answers the pending page call with null and goes idle, posted through the WebView so it
        // runs on the view's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                sendResult(null);
                state = State.IDLE;
            }
        });
    }

    @Override
    public void onResponse(int status, String errorDescription, Header[] headers) {

    }

    @Override
    public void writeRequest(LinkRequestBuilder request) {

    }

    @Override
    public void onSyncReset(boolean localReset) {

    }

    @Override
    public void onSyncFinished(boolean success) {
        // Acts only for a sync started through syncOnce. Writing operalink_user_id fires the
        // setting change that makes SyncSettingFragment refresh its import row. On success state
        // is already IDLE, so handleBack closes the fragment; on failure the page gets a JSON
        // status object.
        if (syncId != 0 && state == State.IMPORTING) {
            SettingsManager.getInstance().setString("operalink_user_id", username);
            state = State.IDLE;
            if (success) {
                handleBack();
            } else {
                String status = success ? "ok" : "error";
                String result = "{\"status\": \"" + status + "\"}";
                sendResult(result);
            }
        }
    }

    @Override
    public void onData(final byte[] data, final int offset, final int length) {
        // Decodes the reply with the platform default charset and passes the text to the page
        // unchanged.
        final String jsonMessage = new String(data, offset, length);
        webView.post(new Runnable() {
            @Override
            public void run() {
                sendResult(jsonMessage);
                state = State.IDLE;
            }
        });
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.back) {
            handleBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.container);
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(R.string.drarino_sync_normal);
        webView = WebViewUtils.createWebView(getActivity());
        boolean nightMode = SettingsManager.getInstance().isNightMode();
        if (nightMode) {
            webView.setBackgroundColor(getResources().getColor(R.color.night_mode_background_color));
        }
        LinkClient.getInstance().addListener(this);

        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return false;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleView.setText(title);
            }

        };
        webView.setWebChromeClient(webChromeClient);
        webView.requestFocus(View.FOCUS_DOWN);
        // Taking focus on touch lets the WebView receive key events, which the back-key listener
        // below depends on; returning false leaves the touch itself to the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // The page and the DrarinoBrowser bridge need JavaScript.
        webSettings.setJavaScriptEnabled(true);
        WebViewUtils.applySettings(webView.getSettings(), false);

        // The WebView calls bridge methods off the main thread, so each one posts its work to the
        // view's thread before touching state or UI.
        JsInterface jsInterface = new JsInterface() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void operaLinkImport(final int syncId, final String jsonParams) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        state = State.LOGIN;
                        startImport(syncId, jsonParams);
                    }
                });
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public boolean isNightModeOn() {
                return SettingsManager.getInstance().isNightMode();
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void syncOnce(int syncId, String jsonParams) {
                // The id is stored at once on the bridge thread, while state is set later on the
                // view's thread.
                OperaLinkFragment.this.syncId = syncId;
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        state = State.IMPORTING;
                        LinkClient.getInstance().forceSync();
                    }
                });
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public void showToastMessage(final String message) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        OpThemedToast.makeText(SystemUtil.getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        // Page script reaches these methods as window.DrarinoBrowser.
        webView.addJavascriptInterface(jsInterface, "DrarinoBrowser");

        containerView.addView(webView);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (v == webView) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        handleBack();
                        handled = true;
                    }
                }
                return handled;
            }
        });
        webView.loadUrl("file:///android_asset/preinstall/webui/sync/operalink.html");
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Detaches the WebView from its container before destroying it, and nulls the field so a
        // second call skips this block.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops LinkClient callbacks and any import request before the views go away, since those
        // callbacks write to webView.
        LinkClient.getInstance().removeListener(this);
        cancelRequest();
        super.onDestroyView();
    }

    enum State {IDLE, LOGIN, IMPORTING}
}
