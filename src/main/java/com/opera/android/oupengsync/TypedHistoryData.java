/*
 * Sync payload for one typed-history entry, adding URL and last visit time.
 */
package com.opera.android.oupengsync;

class TypedHistoryData extends LinkData {
    String url;
    int lastVisitTime;
}
