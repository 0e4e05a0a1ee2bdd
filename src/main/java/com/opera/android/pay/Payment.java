package com.opera.android.pay;

/**
 * Bridge to the native payment library. That library is not shipped: finishPayment is a stand-in
 * whose answer ends here.
 */
public class Payment {

    private static String libraryPath;
    private static UrlListener urlHandler;

    public static boolean handleUrl(String url, int keyHash) {
        return urlHandler != null && urlHandler.handleUrl(Integer.valueOf(keyHash), url);
    }

    /**
     * Answers the payment that handleUrl passed on under keyHash: the URL to go on to, or null
     * when it failed or was cancelled. The answer goes back to the payment library that asked;
     * that native library is not in the program (no libraryPath is ever set and nothing calls
     * handleUrl), so here the answer ends.
     */
    public static void finishPayment(String response, int keyHash) {
    }

    public static String getLibraryPath() {
        return libraryPath;
    }

    public interface UrlListener {
        boolean handleUrl(Integer keyHash, String url);
    }
}
