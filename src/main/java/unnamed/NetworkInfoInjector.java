/*
 * Exposes two network status getters to page JavaScript through a bridge object that is added to
 * the WebView under the name DrarinoNetworkInfo.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;

/**
 * 向网页注入JS接口类，供WebView调用
 *
 */
public class NetworkInfoInjector implements WebViewMenuProvider {

    @Override
    public ActionType getActionType() {
        return ActionType.NETWORK_INFO;
    }

    @Override
    public void setWebView(WebView webView) {
        WebViewUtils.setJavaScriptEnabled(webView, true);
        // JavaScript must be enabled for pages to reach the bridge. Each WebView gets its own
        // bridge, bound to that view, so the domain check uses that view's current URL.
        webView.addJavascriptInterface(new NetworkInfoBridge(webView), "DrarinoNetworkInfo");
    }

    static class NetworkInfoBridge extends JsInterface {
        private final WebView webView;

        NetworkInfoBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * A page script that fails the domain check gets null rather than a network type name.
         */
        @JavascriptInterface
        public String getNetworkType() {
            // 仅仅允许可信域名调用这个接口
            return WebViewUtils.isCurrentUrlInVendorDomain(webView) ?
                    DeviceInfoUtils.getNetworkTypeName(SystemUtil.getActivity()) :
                    null;
        }

        @JavascriptInterface
        public String getNetworkExtraInfo() {
            // 仅仅允许可信域名调用这个接口
            return WebViewUtils.isCurrentUrlInVendorDomain(webView) ?
                    DeviceInfoUtils.getMobileExtraInfo(SystemUtil.getActivity()) :
                    null;
        }
    }

}
