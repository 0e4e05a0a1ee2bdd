/*
 * Stand-in for the page tracker of the kakalib scanner library (its page statistics), which no
 * file holds and no registry serves. The statistics service is not rebuilt: page marks are
 * accepted and sent nowhere.
 */
package com.cyrarex.kakalib.util;

public final class PageTracker {
    private PageTracker() {
    }

    public static void onPageCreate(String pageName) {
    }

    public static void onPageDestroy(String pageName) {
    }

    public static void onPagePause(String pageName) {
    }

    public static void onPageResume(String pageName) {
    }
}
