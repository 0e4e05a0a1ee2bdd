package com.opera.android.price;

import com.opera.android.browser.Tab;

import java.util.List;

/**
 * Message about a price lookup for one tab and query. Which fields are non-null depends on the
 * type.
 */
public class PriceEvent {

    public final PriceEvent$Type type;
    public final Tab tab;
    public final String query;
    public final List<PriceInfo> items;
    public final PriceEvent$Source source;
    public final PriceEvent$FailReason failReason;

    private PriceEvent(PriceEvent$Type type, Tab tab, String query, List<PriceInfo> items,
            PriceEvent$Source source, PriceEvent$FailReason failReason) {
        this.type = type;
        this.tab = tab;
        this.query = query;
        this.items = items;
        this.source = source;
        this.failReason = failReason;
    }

    /**
     * Only FAIL events carry a reason. Items and source stay null.
     */
    static PriceEvent fail(PriceEvent$FailReason reason, Tab tab, String query) {
        return new PriceEvent(PriceEvent$Type.FAIL, tab, query, null, null, reason);
    }

    static PriceEvent inProgress(Tab tab, String query) {
        return new PriceEvent(PriceEvent$Type.IN_PROGRESS, tab, query, null, null, null);
    }

    static PriceEvent clearData(Tab tab, String query) {
        return new PriceEvent(PriceEvent$Type.CLEAR_DATA, tab, query, null, null, null);
    }

    /**
     * Only SUCCESS events carry items and a source. failReason stays null.
     */
    static PriceEvent success(Tab tab, String query, List<PriceInfo> items, PriceEvent$Source source) {
        return new PriceEvent(PriceEvent$Type.SUCCESS, tab, query, items, source, null);
    }
}
