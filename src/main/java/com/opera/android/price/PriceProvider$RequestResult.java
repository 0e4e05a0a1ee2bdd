package com.opera.android.price;

import java.util.List;

/**
 * Parsed items plus the backend that supplied them. fetch sorts the list in place.
 */
class PriceProvider$RequestResult {
    final List<PriceInfo> prices;
    final PriceEvent.Source source;

    PriceProvider$RequestResult(List<PriceInfo> prices, PriceEvent.Source source) {
        this.prices = prices;
        this.source = source;
    }
}
