package com.opera.android.search;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds at most one suggestion request. A new request or a cancel drops the previous one, together
 * with its parser and listener.
 */
public class SearchSuggestRequester {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    static SearchSuggestParser parser;
    static SearchEngine.SuggestionListener listener;

    static SearchSuggestRequester$SuggestRequestRunnable pendingRequest;

    public static void cancel() {
        parser = null;
        listener = null;
        if (pendingRequest != null) {
            handler.removeCallbacks(pendingRequest);
            pendingRequest = null;
        }
    }

    public static void request(final String url, final SearchSuggestParser parser,
            final SearchEngine.SuggestionListener listener) {
        cancel();

        SearchSuggestRequester.parser = parser;
        SearchSuggestRequester.listener = listener;
        pendingRequest = new SearchSuggestRequester$SuggestRequestRunnable(url);
        // Waits 500 ms before fetching, so quick typing keeps replacing the pending request and
        // only the last one is fetched.
        handler.postDelayed(pendingRequest, 500);
    }

    /**
     * requester identifies which request produced the body. The check for stale results happens on
     * the main thread.
     */
    static void postResult(final String responseBody, final Object requester) {

        handler.post(new SearchSuggestRequester$1(responseBody, requester));
    }

}
