/*
 * Value holder for one ad image: its dimensions, URL and MD5, plus a type code that matches the
 * IMAGE_TYPE constants.
 */
package com.bc.loader.opensdk;

public class BCImage {
    // 1: 应用图标 2：点击按钮图标，0: 一般图片， -1：未知
    public static final int IMAGE_TYPE_APP_ICON = 1;
    public static final int IMAGE_TYPE_BTN_ICON = 2;
    public static final int IMAGE_TYPE_UNKNOWN = -1;
    public static final int IMAGE_TYPE_NORMAL = 0;


    private int width;
    private int height;
    /**
     * Stays IMAGE_TYPE_NORMAL (0) when the no-argument constructor is used. By the constants, 1
     * means app icon and 2 means button icon.
     */
    private int type = IMAGE_TYPE_NORMAL; // 0图片，1图标
    private String url;
    private String md5;


    public BCImage() {
    }

    /**
     * The type is stored as given, with no check against the IMAGE_TYPE constants.
     */
    public BCImage(int width, int height, int type, String url, String md5) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.url = url;
        this.md5 = md5;
    }

    public int getHeight() {
        return height;
    }

    public String getMd5() {
        return md5;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
