package com.opera.android.urlplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A benchmark read from the URL player's JSON config: an id, how many runs to make, the sites of
 * one run in order, the per-site timeout, whether preloading is on, where the report goes and
 * whether the browser exits at the end. Example:
 * {"id":"b1","runs":2,"timeout":30,"preload":false,"exit":true,"output":["/sdcard/r.json"],
 *  "sites":[{"id":"s1","url":"http://localhost:8080/"}]}
 */
class BenchmarkDefinition {
    static class Site {
        private final String id;
        private final String url;

        Site(String id, String url) {
            this.id = id;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final int runCount;
    private final int timeoutSeconds;
    private final boolean preloadEnabled;
    private final boolean exitOnFinish;
    private final List<String> outputPaths = new ArrayList<String>();
    private final List<Site> sites = new ArrayList<Site>();

    /**
     * Throws IllegalArgumentException when the config has no sites or a site has no URL.
     */
    BenchmarkDefinition(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        id = obj.optString("id", "");
        runCount = obj.optInt("runs", 1);
        timeoutSeconds = obj.optInt("timeout", 60);
        preloadEnabled = obj.optBoolean("preload", false);
        exitOnFinish = obj.optBoolean("exit", false);
        JSONArray output = obj.optJSONArray("output");
        if (output != null) {
            for (int i = 0; i < output.length(); i++) {
                outputPaths.add(output.getString(i));
            }
        }
        JSONArray siteArray = obj.getJSONArray("sites");
        if (siteArray.length() == 0) {
            throw new IllegalArgumentException("no sites");
        }
        for (int i = 0; i < siteArray.length(); i++) {
            JSONObject site = siteArray.getJSONObject(i);
            String url = site.optString("url", "");
            if (url.length() == 0) {
                throw new IllegalArgumentException("site " + i + " has no url");
            }
            sites.add(new Site(site.optString("id", String.valueOf(i)), url));
        }
    }

    public String getId() {
        return id;
    }

    public int getRunCount() {
        return runCount;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }

    public boolean isExitOnFinish() {
        return exitOnFinish;
    }

    public List<String> getOutputPaths() {
        return Collections.unmodifiableList(outputPaths);
    }

    public Iterator<Site> siteIterator() {
        return Collections.unmodifiableList(sites).iterator();
    }
}
