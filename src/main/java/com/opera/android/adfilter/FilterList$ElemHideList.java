package com.opera.android.adfilter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds element-hiding selectors per domain, per negated domain, and as a generic comma-joined
 * string.
 */
class FilterList$ElemHideList {
    private String genericSelectors;
    final FilterList owner;
    private final Map domainSelectors;
    // Keyed by selector; values are the domains the selector does not apply to
    private final Map negatedDomainSelectors;
    private final List pendingGeneric;

    FilterList$ElemHideList(FilterList filterList) {
        this.owner = filterList;
        this.domainSelectors = new HashMap();
        this.negatedDomainSelectors = new HashMap();
        this.pendingGeneric = new ArrayList();
    }

    private String stripWww(String host) {
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * "a.com" adds the selector under key a.com in domainSelectors. "~a.com" adds a.com under the
     * selector in negatedDomainSelectors. Duplicates are kept.
     */
    private void addSelector(String host, String selector) {
        boolean negated;
        Map map;
        if (host.startsWith("~")) {
            negated = true;
        } else {
            negated = false;
        }
        if (negated) {
            map = this.negatedDomainSelectors;
        } else {
            map = this.domainSelectors;
        }
        String key;
        if (negated) {
            key = selector;
        } else {
            key = host;
        }
        if (negated) {
            selector = host.substring(1);
        }
        if (map.containsKey(key)) {
            ((List) map.get(key)).add(selector);
            return;
        }
        List values = new ArrayList();
        values.add(selector);
        map.put(key, values);
    }

    public List getSelectors(String host) {
        List selectors = new ArrayList();
        String strippedHost = stripWww(host);
        if (this.domainSelectors.containsKey(strippedHost)) {
            selectors.addAll((Collection) this.domainSelectors.get(strippedHost));
        }
        for (Map.Entry entry : (Set<Map.Entry>) this.negatedDomainSelectors.entrySet()) {
            if (!((List) entry.getValue()).contains(host) && !((List) entry.getValue()).contains(strippedHost)) {
                selectors.add(entry.getKey());
            }
        }
        // Always the last element. It is null if finishParsing never ran.
        selectors.add(this.genericSelectors);
        return selectors;
    }

    public void finishParsing() {
        this.genericSelectors = TextUtils.join(",", this.pendingGeneric);
        this.pendingGeneric.clear();
    }

    /**
     * Hosts are comma-separated and empty hosts make the rule generic. A trailing comma adds
     * nothing, while "a,,b" adds an empty host.
     */
    public void parseRule(String hosts, String selector) {
        if (hosts.length() != 0) {
            int found = 0;
            int start = hosts.indexOf(44, 0);
            while (start != -1) {
                addSelector(stripWww(hosts.substring(found, start)), selector);
                found = start + 1;
                if (found >= hosts.length()) {
                    return;
                }
                start = hosts.indexOf(44, found);
            }
            addSelector(stripWww(hosts.substring(found, hosts.length())), selector);
            return;
        }
        this.pendingGeneric.add(selector);
    }
}
