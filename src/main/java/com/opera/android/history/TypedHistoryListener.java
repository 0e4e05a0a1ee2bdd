/*
 * Callback interface that receives a URL string through onUrlTyped.
 */
package com.opera.android.history;

public interface TypedHistoryListener{
    void onUrlTyped(String url);
}
