/*
 * Base for scheme handlers: tryHandle compares the scheme case-insensitively with getScheme and
 * calls handle only on a match, otherwise returning false.
 */
package com.opera.android.pay.protocolhandler;

public abstract class AbstractProtocolHandler {
	public static final Object emptyTarget = null;

	public boolean tryHandle(String scheme, String url, Object target){
		boolean ret = false;
		if (scheme.equalsIgnoreCase(getScheme())){
			ret = handle(url, target);
		}
		return ret;
	}

	protected abstract boolean handle(String url, Object target);
	public abstract String getScheme();
	public abstract String getDescription();
}
