package com.opera.android.urlplayer;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds millisecond timestamps by name. toJson() emits the site id plus every mark recorded so
 * far.
 */
public class BenchmarkRun$SiteResult {
	private final BenchmarkDefinition.Site site;
	private HashMap values;

	BenchmarkRun$SiteResult(BenchmarkDefinition.Site site) {
		this.site = site;
		values = new HashMap();
	}

	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("id", site.getId());
		String key;
		// HashMap iteration order, so marks are added in no fixed order.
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
		// loadend takes priority over timeout. For example, loadbegin 1000 and loadend 1350 give
		// "loaded in 350 ms".
		if(!values.containsKey("loadbegin"))
			return "not started";
		if(values.containsKey("loadend"))
			return (new StringBuilder()).append("loaded in ").append(((Long)values.get("loadend")).longValue() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
		// With neither end mark, the elapsed time is measured against the current clock.
		if(values.containsKey("timeout"))
			return (new StringBuilder()).append("timeout after ").append(((Long)values.get("timeout")).longValue() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
		else
			return (new StringBuilder()).append("running for ").append(System.currentTimeMillis() - ((Long)values.get("loadbegin")).longValue()).append(" ms").toString();
	}
}
