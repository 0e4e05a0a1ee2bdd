package com.opera.android.pay.protocolhandler;

import android.net.Uri;

import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.BrowserView;
import com.opera.android.browser.obml.OBMLView;
import com.opera.android.browser.obml.SystemInfo;
import com.opera.android.browser.obml.UserAgent;
import com.opera.android.browser.webview.WebviewBrowserView;
import com.opera.android.browser.webview.WebviewBrowserView.UrlLoadingInterceptor;
import com.opera.android.pay.Payment;
import com.opera.android.settings.SettingsManager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Routes URLs from OBML views, WebViews and payment requests to registered scheme handlers. It
 * also tracks the targets that are waiting for a result.
 */
public class ExternalProtocolManager implements SystemInfo.SpecialProtocolHandler, 
		UrlLoadingInterceptor, Payment.PayDelegate{
	
	/**
	 * Holds BrowserView targets or Integer payment ids. Each one is removed once it is completed
	 * or cancelled.
	 */
	private final Set<Object> pendingTargets = new HashSet<Object>();

	//instance
	private static ExternalProtocolManager instance = null;
	
	private final List<AbstractProtocolHandler> handlers = new LinkedList<AbstractProtocolHandler>();

	public static ExternalProtocolManager getInstance(){
		if(instance == null){
			instance = new ExternalProtocolManager();
		}
		return instance;
	}

	/**
	 * 0  I don't know
	 * 1  I can handle
	 * 2  I know but fail to handle
	 * @param url
	 * @param target
	 * @return 0/1/2
	 */
	private int dispatchUrl(String url, Object target){
		int ret = 0;
		url = url.trim();
		// Decoding is used only to find the scheme. Handlers receive the trimmed, undecoded URL.
		Uri uri = Uri.parse(Uri.decode(url));
		if (uri != null) {
			String scheme = uri.getScheme();
			if( scheme != null){
				scheme = scheme.toLowerCase(Locale.US);
				
				for( final AbstractProtocolHandler handler : handlers ){
					// Only the URL scheme is lowercased here, so a handler's scheme must already
					// be lowercase to match.
					if(handler.getScheme().equals(scheme) ){
						// A value of 2 records a scheme match even when every matching handler
						// declines.
						ret = 2;
						if(handler.tryHandle(scheme, url, target)){
							addPending(target);
							ret = 1;
							break;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Builds one entry per handler, in registration order, each preceded by a space, for example "
	 * (securitypay)". The same suffix goes to WebView, settings and OBML.
	 */
	private void updateUserAgent(){
		StringBuilder sb = new StringBuilder();
		for( AbstractProtocolHandler handler : handlers ){
			sb.append(" ").append(handler.getDescription());
		}

		WebviewBrowserView.setUserAgentSuffix(sb.toString());
		SettingsManager.getInstance().setProtocolHandlerSuffix(sb.toString());
		UserAgent.putEntry(0, sb.toString(), false);
	}

	private void addPending(Object pendingTarget){
		if( !pendingTargets.contains(pendingTarget) ){
			pendingTargets.add(pendingTarget);
		} 
	}
	
	public void registerHandler(AbstractProtocolHandler handler){
		// Duplicates are ignored, but the user agent is rebuilt on every call. This picks up
		// description changes such as the app having been installed.
		if(-1 == handlers.indexOf(handler)){
			handlers.add(handler);
		}
		this.updateUserAgent();
	}
	
	public void cancelPending(Object pendingTarget){
		if(pendingTargets.contains(pendingTarget)){
			if( pendingTarget instanceof BrowserView){
				final BrowserView browserView = (BrowserView) pendingTarget;
				browserView.cancelPendingLoad();
			} else {
				// Any target that is not a BrowserView is cast to Integer. Any other type throws
				// here.
				Payment.finishPayment(null, (Integer)pendingTarget);
			}
			pendingTargets.remove(pendingTarget);
		}
	}
	
	public void completePending(String response, Object target){
		if(pendingTargets.contains(target)){
			if (target instanceof BrowserView) {
				((BrowserView) target).loadUrl(response, UrlOrigin.External);
			} else if (target instanceof Integer) {
				Payment.finishPayment(response, (Integer) target);
			}
			pendingTargets.remove(target);
		}
	}

	@Override
	public boolean canHandle(OBMLView view, String url) {
		// Results 1 and 2 both count as handled, so a known scheme that fails still does not load.
		return 0 != dispatchUrl(url, view);
	}

	@Override
	public boolean shouldInterceptUrl(WebviewBrowserView view, String url)
	{
		return 0 != dispatchUrl(url, view);
	}
	
	@Override
	public boolean handlePayUrl(Integer payId, String url) {
		int tryRet = dispatchUrl(url, payId);
		// Payments count as handled only on 1. A scheme that is known but declined returns false.
		return 1 == tryRet;
	}
}
