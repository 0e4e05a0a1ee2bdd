package com.opera.android.sphinx;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import unnamed.ExternalUrlHandler;

/**
 * 处理SPHINX插件相关的URL协议
 */
public class SphinxProtocolHandler implements ExternalUrlHandler.UrlHandler {

	/**
	 * <ul>
	 * <li><b>拦截</b>快捷方式和SPHINX的URI
	 * </ul>
	 */
	@Override
	public boolean handleUrl(String url) {
		return !TextUtils.isEmpty(url) &&
				(url.startsWith("drarino://shortcut?") || url.startsWith("drarino://sphinx?"));
	}

	@Override
	public boolean handleLink(String url) {
		boolean handled = false;
		if (url.toLowerCase(Locale.US).startsWith(DRARINO_SCHEME)) {
			
			/* 尝试解码URI，若发生错误则忽视 */
			try {
				url = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return false;
			}
			
			String param = url.substring(DRARINO_SCHEME.length());
			// Only a lowered copy is used for matching; the text passed on keeps its original
			// case.
			if (param.toLowerCase(Locale.US).startsWith("shortcut?")) {
				handleShortcut(param.substring("shortcut?".length()));
				handled = true;
			} else if (param.toLowerCase(Locale.US).startsWith("sphinx?url=")) {
				// A runtime link counts as handled even on unsupported devices, so it is consumed
				// without opening anything.
				if (SphinxProxy.isSupported()) {
					param = param.substring("sphinx?url=".length());
					SphinxProxy.getInstance().queueUrl(param);
				}
				handled = true;
			}
		}
		return handled;
	}

	private boolean handleShortcut(String param) {
		String target = null, name = null, url = null;
		TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('&');
		splitter.setString(param);
		for (String param1 : splitter) {
			// 参数名不区分大小写，参数值保持原样
			String lowerParam = param1.toLowerCase(Locale.US);
			if (lowerParam.startsWith("target=")) {
				target = param1.substring("target=".length());
			} else if (lowerParam.startsWith("url=")) {
				url = param1.substring("url=".length());
			} else if (lowerParam.startsWith("title=")) {
				name = param1.substring("title=".length());
			}
		}
		if (!(TextUtils.isEmpty(target) || TextUtils.isEmpty(url) || TextUtils.isEmpty(name))) {
			SphinxProxy.getInstance().queueShortcut(name, url);
			return true;
		}
		return false;
	}
	
	/**
	 * Shell中的URL前缀
	 */
	private static final String DRARINO_SCHEME = "drarino://";
	
	/**
	 * Created lazily on the first call and reused afterwards.
	 */
	public static SphinxProtocolHandler getInstance() {
		if (null == instance) {
			instance = new SphinxProtocolHandler();
		}
		return instance;
	}
	
	/**
	 * 防止外部创建对象
	 */
	private SphinxProtocolHandler() {}
	
	private static SphinxProtocolHandler instance = null;
}
