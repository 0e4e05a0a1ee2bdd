package com.opera.android.pay;

public class Payment {

    private static String libraryPath;
    private static UrlListener urlHandler;

    public static boolean handleUrl(String url, int keyHash) {
        return urlHandler != null && urlHandler.handleUrl(Integer.valueOf(keyHash), url);
    }

    public static String getLibraryPath() {
        return libraryPath;
    }

    public interface UrlListener {
        boolean handleUrl(Integer keyHash, String url);
    }
}
