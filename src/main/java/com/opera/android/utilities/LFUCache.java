package com.opera.android.utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A bounded map that, when full, drops the entry read least often before adding a new one.
 */
public class LFUCache {
    private final int capacity;
    private final Map<Object, Object> values = new HashMap<Object, Object>();
    private final Map<Object, Integer> hits = new HashMap<Object, Integer>();

    public LFUCache(int capacity) {
        this.capacity = capacity;
    }

    public synchronized Object get(Object key) {
        Object value = values.get(key);
        if (value != null) {
            hits.put(key, hits.get(key) + 1);
        }
        return value;
    }

    public synchronized void put(Object key, Object value) {
        if (!values.containsKey(key) && values.size() >= capacity) {
            Object leastUsed = null;
            int fewest = Integer.MAX_VALUE;
            for (Iterator<Map.Entry<Object, Integer>> it = hits.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Object, Integer> entry = it.next();
                if (entry.getValue() < fewest) {
                    fewest = entry.getValue();
                    leastUsed = entry.getKey();
                }
            }
            values.remove(leastUsed);
            hits.remove(leastUsed);
        }
        values.put(key, value);
        if (!hits.containsKey(key)) {
            hits.put(key, 0);
        }
    }
}
