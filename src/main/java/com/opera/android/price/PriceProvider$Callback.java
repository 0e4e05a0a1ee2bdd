package com.opera.android.price;

import com.opera.android.browser.Tab;

import java.util.List;

/**
 * Called from the thread running fetch, not the main thread.
 */
interface PriceProvider$Callback {
    void onNoPrice(Tab tab, String url);
    void onPrices(Tab tab, String url, List<PriceInfo> prices, PriceEvent.Source source);
}
