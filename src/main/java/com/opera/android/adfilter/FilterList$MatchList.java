package com.opera.android.adfilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups filters by key so that a lookup scans only one group.
 */
class FilterList$MatchList {
    final FilterList owner;
    private final Map filtersByKey;

    FilterList$MatchList(FilterList filterList) {
        this.owner = filterList;
        this.filtersByKey = new HashMap();
    }

    boolean hasKey(String key) {
        return this.filtersByKey.containsKey(key);
    }

    // Key is the rule text up to the first '^' or '/'
    private String extractKey(String text) {
        // A '^' anywhere wins over '/', e.g. "ads.com/x^" gives "ads.com/x". With neither
        // character the key is "".
        int charOffset = text.indexOf(94, 0);
        if (charOffset == -1) {
            charOffset = text.indexOf(47, 0);
        }
        if (charOffset == -1) {
            return "";
        }
        return text.substring(0, charOffset);
    }

    private String[] keysFor(Filter filter) {
        return new String[]{extractKey(filter.getRawText())};
    }

    public void add(Filter filter) {
        if (filter != null) {
            for (String key : keysFor(filter)) {
                if (hasKey(key)) {
                    ((List) this.filtersByKey.get(key)).add(filter);
                } else {
                    List<Filter> filters = new ArrayList<>();
                    filters.add(filter);
                    this.filtersByKey.put(key, filters);
                }
            }
        }
    }

    /**
     * The caller must check hasKey first. A missing key yields a null list and a
     * NullPointerException. Scanning stops at the first match.
     */
    public boolean matchesAny(String key, String url, int type, String firstPartyUrl, boolean isThirdParty) {
        boolean isBlocked = false;
        List<Filter> filters = (List) this.filtersByKey.get(key);
        for (int i = 0; i < filters.size(); i++) {
            if (((Filter) filters.get(i)).matches(url, type, firstPartyUrl, isThirdParty)) {
                isBlocked = true;
                break;
            }
        }
        return isBlocked;
    }
}
