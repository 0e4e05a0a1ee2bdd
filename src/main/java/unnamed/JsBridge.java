/*
 * Exposes native app state to JavaScript running in the host fragment's WebView. Each
 * @JavascriptInterface method either returns a value read synchronously from a singleton manager
 * or device utility, or posts work to the main thread. JavaScript calls arrive on a WebView
 * background thread, so everything that posts events, touches the clipboard, shows toasts or opens
 * fragments is wrapped in a Runnable sent through the shared main-looper Handler. Besides that
 * Handler, the only state is the host fragment, which getUserInfo reads to check which page is
 * asking.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.marketing.ShowUserCenterEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class JsBridge extends JsInterface {

    private static final String TAG = JsBridge.class.getSimpleName();

    /**
     * Static and bound to the main looper, so every bridge instance runs its posted work on the
     * main thread whichever thread the JavaScript call came in on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fragment owning the WebView; getUserInfo reads its current URL to decide whether to answer
     * at all.
     */
    private final WebPageFragment host;

    JsBridge(WebPageFragment host) {this.host = host;}

    @JavascriptInterface
    public boolean isNetworkConnected() {
        return DeviceInfoUtils.isConnected(SystemUtil.getContext());
    }

    @JavascriptInterface
    public boolean isNightMode() {
        return SettingsManager.getInstance().isNightMode();
    }

    @JavascriptInterface
    public String getUserInfo(){
        // String.valueOf turns a null URL into the text "null", which parses to a Uri with no
        // scheme, so a page without a URL falls through to the empty return below.
        Uri uri = Uri.parse(String.valueOf(host.webView.getUrl()));
        // Only a page with scheme http on the one user-center host checked here gets the header
        // object; any other scheme or host gets an empty string rather than JSON.
        if (!"http".equalsIgnoreCase(uri.getScheme()) || !"usercenter.example".equalsIgnoreCase(uri.getHost())) {
            return "";
        }
        JSONObject obj = null;
        try {
            // header
            obj = new JSONObject();
            // Seconds since the epoch, truncated by integer division, e.g. 1700000000123 ms
            // becomes "1700000000"; the nonce beside it is a fresh random UUID on every call.
            obj.put("X-Security-Timestamp", String.valueOf(System.currentTimeMillis()/1000));
            obj.put("X-Security-Nonce",UUID.randomUUID().toString());
            obj.put("X-Security-Token",UserCenterManager.getInstance().getSessionToken());
            obj.put("X-Security-Device-Id",DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext()));
            obj.put("X-Security-IMEI-Id", DeviceInfoUtils.getImei2(SystemUtil.getContext()));
            obj.put("X-Security-ANDROID-Id", DeviceInfoUtils.getAndroidId(SystemUtil.getContext()));
            obj.put("X-Security-MAC",DeviceInfoUtils.getMacAddress2(SystemUtil.getContext()));
            obj.put("X-Security-VERSIONNAME", DeviceInfoUtils.getAppVersionName(SystemUtil.getContext()));
            obj.put("X-Security-OS_MODEL", DeviceInfoUtils.getDeviceModel());
            obj.put("X-Security-OS_BRANDING", DeviceInfoUtils.getBranding(SystemUtil.getContext()));

            obj.put("X-Security-Source", "SOURCE_ID_PLACEHOLDER");
            obj.put("X-Package-Name", SystemUtil.getContext().getPackageName());
            obj.put("X-Channel", DeviceInfoUtils.getCid2(SystemUtil.getContext()));
            obj.put("X-Branding", DeviceInfoUtils.getBranding(SystemUtil.getContext()));
            obj.put("X-Campaign", DeviceInfoUtils.getCampaign(SystemUtil.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result is the JSON text of one object whose keys are header-style names and whose
        // values are all strings gathered on the calling thread.
        return obj.toString();
    }

    @JavascriptInterface
    public void socialShare(String title, String description, String url){
        // A null url drops the request silently; title and description are passed on as given,
        // null included.
        if (url != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The event is posted from the main thread instead of the JavaScript
                            // thread.
                            EventDispatcher.post(new ShareEvent(title,description,url));
                        }
                    });
        }
    }

    @JavascriptInterface
    public void inviteFriend(String title, String description, String url){
        // Same path as socialShare with the same ShareEvent type, so subscribers cannot tell an
        // invite from a share.
        if (url != null) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            EventDispatcher.post(new ShareEvent(title,description,url));
                        }
                    });
        }
    }

    @JavascriptInterface
    public String getHeadImagUrl() {
        return UserCenterManager.getInstance().getAvatarUrl();
    }

    @JavascriptInterface
    public String getNickName() {
        return UserCenterManager.getInstance().getNickname();
    }

    @JavascriptInterface
    public String getCoinNum() {
        // Returns the user id string held by TimeBoxManager as is; nothing is counted here.
        return TimeBoxManager.getInstance().getUserId();
    }

    @JavascriptInterface
    public void goStartPage() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        EventDispatcher.post(new ShowUserCenterEvent());
                    }
                });

    }

    @JavascriptInterface
    public String affordInviteCode() {
        // Answers with whatever UserCenterManager.getGender returns.
        return UserCenterManager.getInstance().getGender();
    }

    @JavascriptInterface
    public void copyInviteCode(final String code) {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        final ClipboardManager clipboardManager = (ClipboardManager) SystemUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // The listener is registered before setPrimaryClip so that the change made
                        // just below triggers it; it removes itself on its first callback so the
                        // toast shows once per copy.
                        clipboardManager.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
                            @Override
                            public void onPrimaryClipChanged() {
                                clipboardManager.removePrimaryClipChangedListener(this);
                                Toast.makeText(SystemUtil.getContext(),"已复制至剪切板",Toast.LENGTH_SHORT).show();
                            }
                        });
                        // The code string serves as both the clip label and its text.
                        ClipData clip = ClipData.newPlainText(code, code);
                        clipboardManager.setPrimaryClip(clip);
                    }
                });


    }

    @JavascriptInterface
    public void writeInviteCode() {
        mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Opens the invite-code page by posting its add event, done on the main
                        // thread because fragment changes must run there.
                        new InviteCodeFragment().postAddEvent();
                    }
                });
    }
}
