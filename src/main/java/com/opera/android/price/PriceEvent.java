/*
 * Immutable message describing one step of a price lookup for a tab and query. Each factory fills
 * only the fields its Type uses: FAIL carries failReason, SUCCESS carries items and source, and
 * IN_PROGRESS and CLEAR_DATA carry neither, so those unused fields are null.
 */
package com.opera.android.price;

import com.opera.android.browser.Tab;

import java.util.List;

public class PriceEvent {

    public final Type type;
    public final Tab tab;
    public final String query;
    public final List<PriceInfo> items;
    public final Source source;
    public final FailReason failReason;

    /**
     * Private, so every instance comes from one of the four factories and its fields match its
     * type.
     */
    private PriceEvent(Type type, Tab tab, String query, List<PriceInfo> items,
            Source source, FailReason failReason) {
        this.type = type;
        this.tab = tab;
        this.query = query;
        this.items = items;
        this.source = source;
        this.failReason = failReason;
    }

    static PriceEvent fail(FailReason reason, Tab tab, String query) {
        return new PriceEvent(Type.FAIL, tab, query, null, null, reason);
    }

    static PriceEvent inProgress(Tab tab, String query) {
        return new PriceEvent(Type.IN_PROGRESS, tab, query, null, null, null);
    }

    static PriceEvent clearData(Tab tab, String query) {
        return new PriceEvent(Type.CLEAR_DATA, tab, query, null, null, null);
    }

    /**
     * source is the inner backend reported by the provider, so it is ETAO or HUIHUI.
     */
    static PriceEvent success(Tab tab, String query, List<PriceInfo> items, Source source) {
        return new PriceEvent(Type.SUCCESS, tab, query, items, source, null);
    }

    public enum FailReason {
        EXCEPTION,
        INTERNAL_URL,
        NOT_WHITELISTED,
        NO_PRICE_PROVIDER;
    }

    /**
     * Backend a provider queries. DRARINO results are reported as ETAO or HUIHUI.
     */
    public enum Source {
        ETAO,
        HUIHUI,
        DRARINO;
    }

    public enum Type {
        FAIL,
        IN_PROGRESS,
        CLEAR_DATA,
        SUCCESS;
    }
}
