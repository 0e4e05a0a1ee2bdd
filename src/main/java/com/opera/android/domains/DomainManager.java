/*
 * Loads a JSON table of domain names and integer weights from a raw resource on the first lookup,
 * then answers prefix queries against it. The shared instance needs attach() before
 * findByPrefix(), because ensureLoaded() opens the resource through the stored application
 * context. Loading runs ensureLoaded → readStream → parseJson. parseJson fills a sorted map keyed
 * by name and records the highest-weight entry in largestItem. Later queries only walk the sorted
 * map.
 */
package com.opera.android.domains;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.drarino.browser.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainManager {
    private static String tag = "DomainManager";
    private static DomainManager instance = new DomainManager();
    private final SortedMap<String, DomainItem> items = new TreeMap<String, DomainItem>();
    private DomainItem largestItem;

    private boolean loaded;
    private Context context;

    protected DomainManager() {
    }

    public static DomainManager getInstance() {
        return instance;
    }

    private void readStream(final InputStream inputStream) {
        try {
            // The buffer is sized from available() and filled by one read call. The bytes are then
            // decoded with the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            parseJson(new String(buffer));
        } catch (IOException e) {
            OpLog.error(tag, e.getMessage());

            assert false;
        }
    }

    private void ensureLoaded() {
        if (!loaded) {
            try {
                InputStream stream = context.getResources().openRawResource(R.raw.domains);
                try {
                    readStream(stream);
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            } catch (Resources.NotFoundException e) {
                OpLog.error(tag, e.getMessage());

                assert false;
            }

            // The flag is set even when the resource was missing or parsing failed, so a failed
            // load is not retried on later queries.
            loaded = true;
        }
    }

    private void parseJson(String json) {
        largestItem = null;

        try {
            JSONObject root = new JSONObject(json);
            JSONObject domains = root.getJSONObject("domains");

            Iterator<String> it = domains.keys();
            while (it.hasNext()) {
                String name = it.next();
                int weight = domains.getInt(name);

                DomainItem item = new DomainItem(name, weight);
                // The strict less-than means that on equal weights the entry seen first stays as
                // largestItem.
                if ((largestItem == null) || (largestItem.getWeight() < item.getWeight())) {
                    largestItem = item;
                }

                // JSON object keys are unique, so each name maps to exactly one item.
                items.put(name, item);
            }
        } catch (JSONException e) {
            OpLog.error(tag, "Failed to load domain data");

            assert false;
        }
    }

    public List<DomainItem> findByPrefix(String filter) {
        ensureLoaded();

        List<DomainItem> ret = new ArrayList<DomainItem>();

        // Keys are sorted, so all matches follow the filter directly in the tail map.
        for (Map.Entry<String, DomainItem> entry : items.tailMap(filter).entrySet()) {
            String key = entry.getKey();

            // Example: with keys "gmail", "go", "google" and "gz" and filter "go", the tail map
            // starts at "go". It collects "go" and "google", then stops at "gz". "gmail" sorts
            // before "go" and is never visited. An empty filter returns every item.
            if ((key.length() >= filter.length()) && key.startsWith(filter)) {
                ret.add(entry.getValue());
            } else {
                break;
            }
        }

        return ret;
    }

    /**
     * Only the application context is kept, not the activity itself.
     */
    public void attach(Activity activity) {
        context = activity.getApplicationContext();
    }
}
