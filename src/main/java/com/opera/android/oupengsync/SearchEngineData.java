/*
 * Plain record of one search engine's fields exchanged during sync.
 */
package com.opera.android.oupengsync;

class SearchEngineData extends LinkData {
    String uri;
    String title;
    String keyword;
    String suggestUrl;
    String postQuery;
}
