/*
 * Exposes a ShareInPage object to page scripts in WebViews of the native-share scope. A script
 * call to nativeShare is moved to the main thread. There the page's current URL is checked, and a
 * favorite share event is posted only for http or https pages on portal.example or its subdomains.
 */
package com.opera.android.share;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.opera.android.EventDispatcher;
import com.opera.android.JsInterface;
import com.opera.android.browser.webview.WebViewCustomizer;

import java.util.Locale;

import unnamed.FavoriteShareEvent;

/**
 * {@link ShareInPageJsInterface}对应的<em>(WebView)Customizer</em>
 */
public class ShareInPage implements WebViewCustomizer {

	@Override
	public WebViewCustomizer.Scope getScope() {
		return WebViewCustomizer.Scope.NATIVE_SHARE;
	}

	@Override
	public void customize(WebView webView) {
		// The bridge can be reached only from script, so JavaScript must be enabled.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new ShareInPageJsInterface(webView), "ShareInPage");
	}

	/**
	 * 根据JS中对分享事件的配置激活本地的分享对话框
	 */
	static class ShareInPageJsInterface extends JsInterface {
	    /**
	     * Bridge methods run on a WebView background thread, but WebView calls such as getUrl
	     * belong on the main thread, so work is posted through this handler.
	     */
	    private final Handler handler = new Handler(Looper.getMainLooper());
	    final WebView webView;

	    ShareInPageJsInterface(final WebView webView) {
	        this.webView = webView;
	    }

	    /**
	     * 判断URL是否属于受信任的站点
	     */
	    final boolean isTrustedUrl(final String url) {
	        if (url == null) {
	            return false;
	        }
	        Uri uri = Uri.parse(url);
	        String scheme = uri.getScheme();
	        String host = uri.getHost();
	        if (scheme == null || host == null) {
	            return false;
	        }
	        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
	            return false;
	        }
	        host = host.toLowerCase(Locale.US);
	        // Matches the domain itself or any subdomain: "news.portal.example" passes, while
	        // "evilportal.example" fails because the suffix includes the leading dot.
	        return host.equals("portal.example") || host.endsWith(".portal.example");
	    }

	    @JavascriptInterface
	    public void nativeShare(final String title, final String text, final String url, final String imgUrl) {
	        this.handler.post(new Runnable() {
	            @Override
	            public void run() {
	                // Checks the URL of the page loaded now, not the url argument the script
	                // supplied.
	                if(isTrustedUrl(webView.getUrl())) {
	                   EventDispatcher.post(new FavoriteShareEvent(title, url, text));
	                }
	            }
	        });
	   }

	}
}
