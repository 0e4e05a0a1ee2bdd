package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Items under string keys, found by a prefix of their key. One item per key: putting a key again
 * replaces its item.
 */
public class PrefixIndex<T> {
    private final TreeMap<String, T> items = new TreeMap<String, T>();

    public synchronized void put(String key, T item) {
        items.put(key, item);
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    public synchronized void clear() {
        items.clear();
    }

    /** The items whose keys start with the prefix, in key order; every item for "". */
    public synchronized List<T> search(String prefix) {
        List<T> result = new ArrayList<T>();
        for (String key : items.tailMap(prefix, true).keySet()) {
            if (!key.startsWith(prefix)) {
                break;
            }
            result.add(items.get(key));
        }
        return result;
    }
}
