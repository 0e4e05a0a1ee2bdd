package com.opera.android.adfilter;

import android.net.Uri;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.LFUCache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Splits rule lines into exception, element-hiding and block rules. Match results go into an
 * LFUCache constructed with 1000.
 */
class FilterList {
    private final FilterList$ElemHideList elemHideList = new FilterList$ElemHideList(this);
    private final LFUCache cache = new LFUCache(1000);
    private final FilterList$MatchList blockList = new FilterList$MatchList(this);
    private final FilterList$MatchList exceptionList = new FilterList$MatchList(this);

    public FilterList(InputStream filters) {
        BufferedReader br = new BufferedReader(new InputStreamReader(filters));
        try {
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    // Blank lines are skipped.
                    if (line.trim().length() > 0) {
                        addRule(line);
                    }
                } else {
                    // Runs only at end of stream. On IOException the partly filled lists are kept
                    // and the generic selectors stay unset.
                    this.elemHideList.finishParsing();
                    return;
                }
            }
        } catch (IOException e) {
            return;
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    private void addRule(String rule) {
        // "@@" marks an exception. "##" separates hosts from an element-hiding selector. Every
        // other line is a block rule.
        if (rule.startsWith("@@")) {
            this.exceptionList.add(new Filter(rule.substring(2), true));
            return;
        }
        int divisor = rule.indexOf("##", 0);
        if (divisor != -1) {
            this.elemHideList.parseRule(rule.substring(0, divisor), rule.substring(divisor + 2));
        } else {
            this.blockList.add(new Filter(rule, false));
        }
    }

    private boolean matchesUncached(String url, int type, String firstPartyUrl, boolean isThirdParty) {
        boolean z = true;
        // Only filters whose key equals this host exactly are tried.
        String key = Uri.parse(url).getHost();
        // Exceptions win over block rules.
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
        // The cache key joins all four arguments with spaces, so every combination is cached
        // separately.
        String key = url + " " + type + " " + firstPartyUrl + " " + isThirdParty;
        Boolean result = (Boolean) this.cache.get(key);
        if (result != null) {
            return result.booleanValue();
        }
        result = matchesUncached(url, type, firstPartyUrl, isThirdParty);
        this.cache.put(key, result);
        return result.booleanValue();
    }
}
