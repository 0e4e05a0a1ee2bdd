/*
 * Maps each URL and its UrlUtils variants to a value, so find can match typed text against any
 * variant by prefix. Keys carry the original URL after a separator, so the same variant from two
 * URLs stays as two entries and remove hits exactly the keys that put made.
 */
package com.opera.android.autocomplete;

import android.text.TextUtils;

import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class SuggestionUrlMap {
	// keys are "<url variant>\001<original url>"
	private final SortedMap<String, Object> urlMap = new TreeMap();

	public void clear() {
		this.urlMap.clear();
	}

	public void remove(String url) {
		String tag = "" + '\001' + url;
		this.urlMap.remove(url + tag);
		for (String x : UrlUtils.getUrlVariants(url))
			this.urlMap.remove(x + tag);
	}

	public void put(String url, Object value) {
		String tag = "" + '\001' + url;
		this.urlMap.put(url + tag, value);
		for (String x : UrlUtils.getUrlVariants(url))
			this.urlMap.put(x + tag, value);
	}

	public List<Object> find(String partOfUrl) {
		List<Object> values = new ArrayList();

		String host = UrlUtils.stripPrefix(partOfUrl, UrlUtils.stripPrefixes);
		if (!TextUtils.isEmpty(host))
			for (Map.Entry entry : this.urlMap.tailMap(host).entrySet()) {
				String key = (String) entry.getKey();
				int index = key.lastIndexOf('\001');
				assert (index != -1);
				String url = key.substring(0, index);
				if (url.startsWith(host)) {
					String tmpHost = UrlUtils.stripPrefix(url, UrlUtils.stripPrefixes);
					// Typed text must be longer than what stripping removes from that URL: a
					// 15-character URL stripped to 11 means at least 5 typed characters are
					// needed.
					if (partOfUrl.length() > url.length() - tmpHost.length()) {
						values.add(entry.getValue());
					}
				}
			}
		return values;
	}
}
