/*
 * handle picks a path by target type. An Integer is a payment id and counts as handled only when a
 * handler accepts the URL. Any other target is a view, and its URL is intercepted whenever the
 * scheme is registered, even if the handler declines. Accepted targets are stored until the
 * handler calls completePending or cancelPending. registerHandler rebuilds the user-agent suffix
 * from all descriptions.
 */
package com.opera.android.pay.protocolhandler;

import android.net.Uri;

import com.opera.android.browser.obml.UserAgent;
import com.opera.android.pay.Payment;
import com.opera.android.settings.SettingsManager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.BrowserController;
import unnamed.UrlHandler;
import unnamed.WebviewBrowserView;

/**
 * Routes URLs from WebViews and payment requests, as UrlInterceptor hands them on, to registered
 * scheme handlers. It also tracks the targets that are waiting for a result.
 */
public class ExternalProtocolManager implements UrlHandler {
	
	/**
	 * Targets are compared by equals, so two payment ids with the same value share one pending
	 * entry.
	 */
	private final Set<Object> pendingTargets = new HashSet<Object>();

	//instance
	private static ExternalProtocolManager instance = null;
	
	/**
	 * Kept in registration order; dispatchUrl tries handlers in this order.
	 */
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
		Uri uri = Uri.parse(Uri.decode(url));
		if (uri != null) {
			String scheme = uri.getScheme();
			if( scheme != null){
				scheme = scheme.toLowerCase(Locale.US);
				
				for( final AbstractProtocolHandler handler : handlers ){
					// The URL scheme is lowercased and equals is case-sensitive, so a handler
					// whose getScheme has capitals never matches. Handlers sharing a scheme are
					// tried in turn until one accepts.
					if(handler.getScheme().equals(scheme) ){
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

	private void updateUserAgent(){
		StringBuilder sb = new StringBuilder();
		for( AbstractProtocolHandler handler : handlers ){
			// Each description gets a leading space, e.g. " (securitypay)"; the same suffix goes
			// to WebViews, to settings and to user-agent entry 0.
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
		// Registering the same handler twice does not duplicate it, but the user agent is rebuilt
		// on every call.
		if(-1 == handlers.indexOf(handler)){
			handlers.add(handler);
		}
		this.updateUserAgent();
	}
	
	public void cancelPending(Object pendingTarget){
		// Targets that are not pending are ignored. Any target that is not a view is cast to
		// Integer, so it must be a payment id.
		if(pendingTargets.contains(pendingTarget)){
			if( pendingTarget instanceof WebviewBrowserView){
				final WebviewBrowserView browserView = (WebviewBrowserView) pendingTarget;
				browserView.stopLoading();
			} else {
				Payment.finishPayment(null, (Integer)pendingTarget);
			}
			pendingTargets.remove(pendingTarget);
		}
	}
	
	public void completePending(String response, Object target){
		// Unlike cancelPending, a pending target that is neither a view nor an Integer is only
		// removed.
		if(pendingTargets.contains(target)){
			if (target instanceof WebviewBrowserView) {
				((WebviewBrowserView) target).openUrl(response, BrowserController.OpenSource.External);
			} else if (target instanceof Integer) {
				Payment.finishPayment(response, (Integer) target);
			}
			pendingTargets.remove(target);
		}
	}

	@Override
	public boolean handle(String url, Object target) {
		return target instanceof Integer ? handlePayUrl((Integer) target, url) : shouldInterceptUrl(target, url);
	}

	public boolean shouldInterceptUrl(Object view, String url)
	{
		// Codes 1 and 2 both return true, so a registered scheme is kept from the view even when
		// its handler refuses it.
		return 0 != dispatchUrl(url, view);
	}
	
	public boolean handlePayUrl(Integer payId, String url) {
		int tryRet = dispatchUrl(url, payId);
		// Only an accepted request counts; code 2 returns false for payments.
		return 1 == tryRet;
	}
}
