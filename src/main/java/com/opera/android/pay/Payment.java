package com.opera.android.pay;

public class Payment {

    private static String libraryPath;
    private static UrlHandler urlHandler;

    public static boolean handleUrl(String url, int keyHash) {
        return urlHandler != null && urlHandler.handle(Integer.valueOf(keyHash), url);
    }

    public static String getLibraryPath() {
        return libraryPath;
    }

    public interface UrlHandler {
        boolean handle(Integer keyHash, String url);
    }
}
