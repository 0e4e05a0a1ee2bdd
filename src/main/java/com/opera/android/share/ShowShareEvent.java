package com.opera.android.share;

/**
 * Asks for the system share of a page's text: title, text, page URL and image URL.
 */
public class ShowShareEvent {
    public final String title;
    public final String text;
    public final String url;
    public final String imageUrl;

    public ShowShareEvent(String title, String text, String url, String imageUrl) {
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageUrl = imageUrl;
    }
}
