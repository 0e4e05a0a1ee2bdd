/*
 * Fetches price comparisons for a page URL from one configured backend and reports them through a
 * Callback. requestPrice runs fetch on a new thread. fetch fills the page URL into urlTemplate,
 * opens an HTTP connection through any proxy ProxyUtils selects, parses the JSON reply with the
 * parser matching source, sorts prices from lowest to highest and calls onPrices. It calls
 * onNoPrice when the result is null or any step throws. A DRARINO reply wraps an ETAO or a HUIHUI
 * payload and is dispatched by its type field.
 */
package com.opera.android.price;

import com.opera.android.browser.Tab;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PriceProvider {
    private final Callback callback;
    private final String urlTemplate;
    /**
     * Chooses the parser in parseResult; it is not the source reported to the callback.
     */
    private final PriceEvent.Source source;

    PriceProvider(String urlTemplate, Callback callback, PriceEvent.Source source) {
        assert urlTemplate != null && callback != null;
        this.urlTemplate = urlTemplate;
        this.callback = callback;
        this.source = source;
    }

    /**
     * Keeps an item only if all four fields are present and its price parses to a value above
     * zero. A missing "Items" array throws, which fetch turns into onNoPrice.
     */
    private RequestResult parseEtao(JSONObject etao) throws JSONException {
        List<PriceInfo> prices = new ArrayList<PriceInfo>();
        JSONArray items = etao.getJSONArray("Items");
        for (int index = 0, length = items.length(); index < length; ++index) {
            JSONObject item = items.getJSONObject(index);
            String vendor = item.optString("SiteName", null);
            String itemTitle = item.optString("Title", null);
            String itemPriceStr = item.optString("Price", null);
            String itemUrl = item.optString("ClickUrl", null);
            if (vendor != null && itemTitle != null && itemPriceStr != null && itemUrl != null) {
                try {
                    double itemPrice = parsePrice(itemPriceStr);
                    if (itemPrice > 0) {
                        PriceInfo info = new PriceInfo(vendor, itemTitle, itemUrl, itemPrice);
                        prices.add(info);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return new RequestResult(prices, PriceEvent.Source.ETAO);
    }

    /**
     * The page URL is form-encoded before it is substituted, and every "%s" in the template is
     * replaced. Example: "a b/c" becomes "a+b%2Fc".
     */
    private URL buildUrl(String url) throws UnsupportedEncodingException, MalformedURLException {
        final String encodedUrl = URLEncoder.encode(url, "UTF-8");
        final String path = urlTemplate.replace("%s", encodedUrl);
        return new URL(path);
    }

    private double parsePrice(String priceText) {
        assert priceText != null;
        // strip the fullwidth yen/yuan sign
        final String priceStr = priceText.replace("\uFFE5", "");
        return Double.parseDouble(priceStr);
    }

    /**
     * Returns the cheapest item in the site's list, or null if no item has a title, a parsable
     * price and a URL. Example: prices "9.9" and "8.5" keep the 8.5 entry. cpsUrl is preferred
     * over url. Unlike parseEtao, there is no positive-price check here, and vendor may be null.
     */
    private PriceInfo parseHuihuiItem(JSONObject item) throws JSONException {
        final String vendor = item.optString("siteName", null);
        final JSONArray priceList = item.getJSONArray("items");
        double lowestPrice = Double.MAX_VALUE;
        PriceInfo lowestPriceInfo = null;
        for (int index = 0, length = priceList.length(); index < length; ++index) {
            final JSONObject priceInfo = priceList.getJSONObject(index);
            final String itemTitle = priceInfo.optString("name", null);
            final String itemPriceStr = priceInfo.optString("price", null);
            final String itemUrl = priceInfo.optString("cpsUrl", priceInfo.optString("url", null));
            if (itemTitle == null || itemPriceStr == null || itemUrl == null) {
                continue;
            }
            try {
                double itemPrice = Double.parseDouble(itemPriceStr);
                if (itemPrice < lowestPrice) {
                    lowestPrice = itemPrice;
                    lowestPriceInfo = new PriceInfo(vendor, itemTitle, itemUrl, itemPrice);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return lowestPriceInfo;
    }

    /**
     * Without requestPrice, this runs on the caller's thread, so callbacks fire on whichever
     * thread calls it. Exactly one of onPrices or onNoPrice is called per fetch.
     */
    final void fetch(Tab tab, String url) {
        HttpURLConnection connection = null;
        try {
            try {
                URL u = buildUrl(url);
                Proxy proxy = ProxyUtils.selectProxy(SystemUtil.getContext(), u.toURI());
                // With no proxy selected, openConnection() is used with its default proxy
                // behaviour.
                if (proxy != Proxy.NO_PROXY) {
                    connection = (HttpURLConnection) u.openConnection(proxy);
                } else {
                    connection = (HttpURLConnection) u.openConnection();
                }
                // Connecting and each read are each limited to 30 seconds; a timeout throws and
                // ends in onNoPrice.
                connection.setConnectTimeout(30 * 1000);
                connection.setReadTimeout(30 * 1000);

                RequestResult result =
                        parseResult(new JSONObject(IOUtils.readString(connection.getInputStream())));

                if (result != null) {
                    // Sorts in place, ascending by price, so the first entry is the cheapest
                    // across all vendors.
                    Collections.sort(result.prices, new Comparator<PriceInfo>() {
                        @Override
                        public int compare(PriceInfo price1, PriceInfo price2) {
                            return Double.compare(price1.price, price2.price);
                        }
                    });
                    callback.onPrices(tab, url, result.prices, result.source);
                } else {
                    // A null result happens only for an DRARINO reply whose "type" is neither
                    // "etao" nor "huihui".
                    callback.onNoPrice(tab, url);
                }
            } catch (Exception exc) {
                // Any failure, including encoding, network, JSON and proxy URI errors, is reported
                // as no price.
                callback.onNoPrice(tab, url);
            }
        } finally {
            // Runs on both the success and the failure path; connection stays null if the failure
            // came before it was opened.
            if (connection != null) connection.disconnect();
        }
    }
    /**
     * Each site entry adds at most one PriceInfo, its cheapest item, so there are at most as many
     * prices as sites.
     */
    private RequestResult parseHuihui(JSONObject huihui) throws JSONException {
        List<PriceInfo> prices = new ArrayList<PriceInfo>();
        JSONArray urlPriceList = huihui.getJSONArray("urlPriceList");
        for (int index = 0, length = urlPriceList.length(); index < length; ++index) {
            final JSONObject itemInfo = urlPriceList.getJSONObject(index);
            final PriceInfo price = parseHuihuiItem(itemInfo);
            if (price != null) {
                prices.add(price);
            }
        }
        return new RequestResult(prices, PriceEvent.Source.HUIHUI);
    }

    /**
     * "type" defaults to "huihui" when absent. The result keeps the inner source, ETAO or HUIHUI,
     * never DRARINO.
     */
    private RequestResult parseDrarino(JSONObject drarino) throws JSONException {
        final String source = drarino.optString("type", "huihui");
        // A missing "value" object throws even when type is recognised.
        final JSONObject value = drarino.getJSONObject("value");

        RequestResult result = null;
        if ("etao".equals(source)) {
            result = parseEtao(value);
        } else if ("huihui".equals(source)) {
            result = parseHuihui(value);
        }

        return result;
    }

    private RequestResult parseResult(JSONObject priceInfo) throws JSONException {
        RequestResult result;
        switch (this.source) {
        case ETAO:
            result = parseEtao(priceInfo);
            break;
        case HUIHUI:
            result = parseHuihui(priceInfo);
            break;
        case DRARINO:
            result = parseDrarino(priceInfo);
            break;
        default:
            assert false : "Unknown source " + this.source;
            result = null;
            break;
        }
        return result;
    }

    /**
     * Each call starts its own thread, so concurrent requests can finish and call back in any
     * order.
     */
    public final void requestPrice(final Tab tab, final String url) {
        new Thread() {
            @Override
            public void run() {
                fetch(tab, url);
            }
        }.start();
    }

    interface Callback {
        void onNoPrice(Tab tab, String url);
        void onPrices(Tab tab, String url, List<PriceInfo> prices, PriceEvent.Source source);
    }

    static class RequestResult {
        final List<PriceInfo> prices;
        final PriceEvent.Source source;

        RequestResult(List<PriceInfo> prices, PriceEvent.Source source) {
            this.prices = prices;
            this.source = source;
        }
    }
}
