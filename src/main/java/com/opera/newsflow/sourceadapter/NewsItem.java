/*
 * Declares the news entry that source adapters expose: titles, links, times, counts, author,
 * images, a sort key and a display type. Image is a Gson-exposed image reference with width and
 * height, and DisplayType turns a feed string into one of four layouts.
 */
package com.opera.newsflow.sourceadapter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import unnamed.NewsEntry;

public interface NewsItem extends NewsEntry{

    /**
     * Raw Comparable, so keys are compared as plain Objects.
     */
    public static interface SortKey extends Comparable {}

    public static enum DisplayType {
        DEFAULT,
        BIG_IMAGE,
        STICK_TOP,
        YOUKU_VIDEO;

        /**
         * Matches case-insensitively against three names, so "big_image" gives BIG_IMAGE. Any
         * other string gives DEFAULT, and a null s throws NullPointerException.
         */
        public static NewsItem.DisplayType from(String s) {
            if (s.equalsIgnoreCase(NewsItem.DisplayType.BIG_IMAGE.name()))
                return NewsItem.DisplayType.BIG_IMAGE;
            else if (s.equalsIgnoreCase(NewsItem.DisplayType.YOUKU_VIDEO.name()))
                return NewsItem.DisplayType.YOUKU_VIDEO;
            else if (s.equalsIgnoreCase(NewsItem.DisplayType.STICK_TOP.name()))
                return NewsItem.DisplayType.STICK_TOP;
            else
                return NewsItem.DisplayType.DEFAULT;
        }
    }

    public static class Image {
        @Expose
        @SerializedName("url")
        public final String url;

        @Expose
        @SerializedName("width")
        public final int width;

        @Expose
        @SerializedName("height")
        public final int height;

        /**
         * Leaves width and height at 0.
         */
        public Image(String url) {
            this(url, 0, 0);
        }

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    public String getTitle2();

    public String getUrl2();

    public long getTimestamp();

    public String getSourceName2();

    public int getCommentCount();

    public long getPublishTime();

    public String getAuthor();

    public SortKey getSortKey();

    public boolean isTop();

    public String getDescription();

    public List<Image> getImages();

    public boolean isVideo();

    public DisplayType getDisplayType();
}
