package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often the user does a thing, by category, the id of what was used and a label.
 */
public class UsageStats {
    private static final Map<String, Integer> counts = new HashMap<String, Integer>();

    public static synchronized void record(UsageCategory category, int id, String label) {
        String key = category + "/" + id + "/" + label;
        Integer count = counts.get(key);
        counts.put(key, count == null ? 1 : count + 1);
    }

}
