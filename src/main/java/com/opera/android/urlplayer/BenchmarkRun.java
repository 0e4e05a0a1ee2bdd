/*
 * Walks the sites of a BenchmarkDefinition as an Iterator and collects one SiteResult per visited
 * site. A caller calls nextSite or next, then addResult for that site, and repeats while hasNext
 * holds. toJson gathers the results in the order they were added, together with any error and
 * warning strings. SiteResult keeps timestamps under fixed keys and derives a readable status from
 * them.
 */
package com.opera.android.urlplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BenchmarkRun implements Iterator {
	private final ArrayList results;
	private final Iterator siteIterator;
	private BenchmarkDefinition.Site currentSite;
	/**
	 * Reset by each nextSite call, so every site may record exactly one result.
	 */
	private boolean resultRecorded;
	private final BenchmarkDefinition definition;

	BenchmarkRun(BenchmarkDefinition definition) {
		this.definition = definition;
		errors = new ArrayList();
		results = new ArrayList();
		siteIterator = this.definition.siteIterator();
		warnings = new ArrayList();
	}

	public BenchmarkDefinition.Site nextSite() {
		currentSite = (BenchmarkDefinition.Site) siteIterator.next();
		resultRecorded = false;
		return currentSite;
	}

	public void addResult(SiteResult result) {
		// addResult before the first nextSite throws IllegalStateException, and a second result
		// for the same site throws IllegalArgumentException.
		if(currentSite == null) {
			throw new IllegalStateException();
		} else if(resultRecorded) {
			throw new IllegalArgumentException("Result already exists for current site!");
		} else {
			results.add(result);
			resultRecorded = true;
		}
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		SiteResult result;
		// The update clause runs after the body has cast each element, so results are converted in
		// the order they were added.
		for(Iterator it = results.iterator(); it.hasNext(); arr.put(result.toJson()))
			result = (SiteResult)it.next();

		obj.put("sites", arr);
		// The "errors" and "warnings" arrays appear only when their lists are non-empty, while
		// "sites" is always present, even as an empty array.
		if(!errors.isEmpty()) {
			JSONArray arr1 = new JSONArray();
			String err;
			for(Iterator it2 = errors.iterator(); it2.hasNext(); arr1.put(err))
				err = (String)it2.next();

			obj.put("errors", arr1);
		}
		if(!warnings.isEmpty()) {
			JSONArray arr1 = new JSONArray();
			String err;
			for(Iterator it2 = warnings.iterator(); it2.hasNext(); arr1.put(err))
				err = (String)it2.next();

			obj.put("warnings", arr1);
		}
		return obj;
	}

	private final ArrayList errors;
	private final ArrayList warnings;

	@Override
	public boolean hasNext() {
		return siteIterator.hasNext();
	}

	@Override
	public Object next() {
		return nextSite();
	}

	@Override
	public void remove() {
		// Sites cannot be removed through this iterator.
		throw new UnsupportedOperationException();
	}

	public static class SiteResult {
		private final BenchmarkDefinition.Site site;
		/**
		 * Keyed by "loadbegin", "loadend" and "timeout"; marking a key again overwrites its
		 * earlier time.
		 */
		private HashMap values;

		SiteResult(BenchmarkDefinition.Site site) {
			this.site = site;
			values = new HashMap();
		}

		public JSONObject toJson() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("id", site.getId());
			String key;
			// "id" is written first, then the stored keys in HashMap iteration order, which is
			// unspecified.
			for (Iterator it = values.keySet().iterator(); it.hasNext(); obj.put(key, values.get(key))) {
				key = (String) it.next();
			}
			return obj;
		}

		public void markLoadBegin(long milis) {
			values.put("loadbegin", Long.valueOf(milis));
		}

		public void markLoadEnd(long milis) {
			values.put("loadend", Long.valueOf(milis));
		}

		public void markTimeout(long milis) {
			values.put("timeout", Long.valueOf(milis));
		}

		@Override
		public String toString() {
			// loadend takes precedence over timeout; with loadbegin 1000 and loadend 1450 this
			// gives "loaded in 450 ms", and with only loadbegin it reports time elapsed since
			// then.
			if(!values.containsKey("loadbegin"))
				return "not started";
			if(values.containsKey("loadend"))
				return (new StringBuilder()).append("loaded in ").append(((Long)values.get("loadend")).longValue() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
			if(values.containsKey("timeout"))
				return (new StringBuilder()).append("timeout after ").append(((Long)values.get("timeout")).longValue() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
			else
				return (new StringBuilder()).append("running for ").append(System.currentTimeMillis() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
		}
	}
}
