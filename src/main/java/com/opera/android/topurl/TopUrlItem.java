package com.opera.android.topurl;

/**
 * A popular site from the top URL list: its title, the address shown for it, the URL opened
 * (which may carry the original URL as a parameter), its weight, its keywords (separated by
 * commas) and whether it is the first site of its group.
 */
public class TopUrlItem {
    private final String title;
    private final String displayUrl;
    private final String url;
    private final int score;
    private final String keywords;
    private final boolean primary;

    public TopUrlItem(String title, String displayUrl, String url, int score, String keywords, boolean primary) {
        this.title = title;
        this.displayUrl = displayUrl;
        this.url = url;
        this.score = score;
        this.keywords = keywords;
        this.primary = primary;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public String getUrl() {
        return url;
    }

    public int getScore() {
        return score;
    }

    public String getKeywords() {
        return keywords;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * The text the item is found by in the word index: its title.
     */
    public String getIndexKey() {
        return title;
    }
}
