package com.opera.android.urlplayer;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps through the sites of a definition and accepts at most one result per site.
 */
class BenchmarkRun implements Iterator {
	private final ArrayList results;
	private final Iterator siteIterator;
	private BenchmarkDefinition.Site currentSite;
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
		// Cleared so the newly current site can take its one result.
		resultRecorded = false;
		return currentSite;
	}

	/**
	 * Throws IllegalStateException before the first nextSite(), and IllegalArgumentException for a
	 * second result on the same site. The result is not checked against the current site.
	 */
	public void addResult(BenchmarkRun$SiteResult result) {
		if(currentSite == null) {
			throw new IllegalStateException();
		} else if(resultRecorded) {
			throw new IllegalArgumentException("Result already exists for current site!");
		} else {
			results.add(result);
			resultRecorded = true;
		}
	}

	/**
	 * Sites appear in the order recorded; "errors" and "warnings" are present only when non-empty.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		BenchmarkRun$SiteResult result;
		// The update clause puts each result after the body has assigned it.
		for(Iterator it = results.iterator(); it.hasNext(); arr.put(result.toJson()))
			result = (BenchmarkRun$SiteResult)it.next();

		obj.put("sites", arr);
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
		// Sites cannot be removed.
		throw new UnsupportedOperationException();
	}
}
