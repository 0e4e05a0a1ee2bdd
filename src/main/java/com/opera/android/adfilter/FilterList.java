/*
 * Parses a filter list, one rule per line, into exception rules marked by "@@", element-hiding
 * rules containing "##" and blocking rules, and answers block queries and selector lookups.
 * matches caches each verdict in an LFUCache built with size 1000 under a key made of all its
 * arguments. On a miss, exception filters are consulted and then block filters, each only among
 * filters indexed under the URL's host. ElemHideList keeps selectors per host, selectors with
 * excluded hosts, and generic selectors joined into one string when parsing ends.
 */
package com.opera.android.adfilter;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.LFUCache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FilterList {
    private final ElemHideList elemHideList = new ElemHideList(this);
    private final LFUCache cache = new LFUCache(1000);
    private final MatchList blockList = new MatchList(this);
    private final MatchList exceptionList = new MatchList(this);

    public FilterList(InputStream filters) {
        // No charset is given, so the platform default decodes the stream.
        BufferedReader br = new BufferedReader(new InputStreamReader(filters));
        try {
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    // Every non-blank line becomes a rule.
                    if (line.trim().length() > 0) {
                        addRule(line);
                    }
                } else {
                    // Generic selectors are joined only here at end of input; an IOException
                    // returns before this and leaves them unset.
                    this.elemHideList.finishParsing();
                    return;
                }
            }
        } catch (IOException e) {
            return;
        } finally {
            // Closing the reader also closes the stream passed in.
            IOUtils.closeQuietly(br);
        }
    }

    private void addRule(String rule) {
        // Checked before "##", so "@@x##y" becomes an exception filter with text "x##y".
        if (rule.startsWith("@@")) {
            this.exceptionList.add(new Filter(rule.substring(2), true));
            return;
        }
        // E.g. "example.com,~foo.org##.ad" gives hosts "example.com,~foo.org" and selector ".ad".
        int divisor = rule.indexOf("##", 0);
        if (divisor != -1) {
            this.elemHideList.parseRule(rule.substring(0, divisor), rule.substring(divisor + 2));
        } else {
            this.blockList.add(new Filter(rule, false));
        }
    }

    private boolean matchesUncached(String url, int type, String firstPartyUrl, boolean isThirdParty) {
        boolean z = true;
        // Only filters whose extracted key equals this exact host are consulted.
        String key = Uri.parse(url).getHost();
        // A matching exception wins: the result is false before block filters are checked.
        if (this.exceptionList.hasKey(key) && this.exceptionList.matchesAny(key, url, type, firstPartyUrl, isThirdParty)) {
            return false;
        }
        if (!(this.blockList.hasKey(key) && this.blockList.matchesAny(key, url, type, firstPartyUrl, isThirdParty))) {
            z = false;
        }
        return z;
    }

    List getHiddenSelectors(String url) {
        return this.elemHideList.getSelectors(url);
    }

    boolean matches(String url, int type, String firstPartyUrl, boolean isThirdParty) {
        String key = url + " " + type + " " + firstPartyUrl + " " + isThirdParty;
        Boolean result = (Boolean) this.cache.get(key);
        if (result != null) {
            return result.booleanValue();
        }
        result = matchesUncached(url, type, firstPartyUrl, isThirdParty);
        // Both true and false verdicts are cached, so a repeated query skips the filter scan.
        this.cache.put(key, result);
        return result.booleanValue();
    }

    static class ElemHideList {
        private String genericSelectors;
        final FilterList owner;
        private final Map domainSelectors;
        // Keyed by selector; values are the domains the selector does not apply to
        private final Map negatedDomainSelectors;
        /**
         * Selectors from rules with no hosts, held until finishParsing joins them.
         */
        private final List pendingGeneric;

        ElemHideList(FilterList filterList) {
            this.owner = filterList;
            this.domainSelectors = new HashMap();
            this.negatedDomainSelectors = new HashMap();
            this.pendingGeneric = new ArrayList();
        }

        private String stripWww(String host) {
            return host.startsWith("www.") ? host.substring(4) : host;
        }

        /**
         * "example.com" with ".ad" adds ".ad" to domainSelectors["example.com"]; "~foo.org" with
         * ".ad" adds "foo.org" to negatedDomainSelectors[".ad"].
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
            // The generic string is appended even when it is empty.
            selectors.add(this.genericSelectors);
            return selectors;
        }

        public void finishParsing() {
            // Joins all generic selectors into one comma-separated string and empties the pending
            // list.
            this.genericSelectors = TextUtils.join(",", this.pendingGeneric);
            this.pendingGeneric.clear();
        }

        public void parseRule(String hosts, String selector) {
            // A rule with no hosts before "##" is generic and applies to every page.
            if (hosts.length() != 0) {
                int found = 0;
                // 44 is ','; after a trailing comma it returns early, so "a.com," adds only
                // "a.com".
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

    static class MatchList {
        final FilterList owner;
        private final Map filtersByKey;

        MatchList(FilterList filterList) {
            this.owner = filterList;
            this.filtersByKey = new HashMap();
        }

        boolean hasKey(String key) {
            return this.filtersByKey.containsKey(key);
        }

        // Key is the rule text up to the first '^' or '/'
        private String extractKey(String text) {
            // 94 is '^' and 47 is '/'; '^' is searched first, so "a.com/x^" gives "a.com/x",
            // "ads.com/banner" gives "ads.com" and "banner" gives "".
            int charOffset = text.indexOf(94, 0);
            if (charOffset == -1) {
                charOffset = text.indexOf(47, 0);
            }
            if (charOffset == -1) {
                return "";
            }
            return text.substring(0, charOffset);
        }

        /**
         * Each filter is indexed under a single key.
         */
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
         * The key must be present, as callers check with hasKey first; the scan stops at the first
         * matching filter.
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
}
