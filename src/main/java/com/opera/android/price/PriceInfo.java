package com.opera.android.price;

/**
 * One offer for a product: the shop that sells it, the item's title and page, and its price.
 */
public class PriceInfo {
    public final String vendor;
    public final String title;
    public final String url;
    public final double price;

    public PriceInfo(String vendor, String title, String url, double price) {
        this.vendor = vendor;
        this.title = title;
        this.url = url;
        this.price = price;
    }
}
