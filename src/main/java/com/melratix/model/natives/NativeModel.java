/*
 * Describes one native ad as a mutable bean: its AdInfo source, text fields, image URLs, a list of
 * extra pictures and the provider's raw ad object. Everything is set and read through plain
 * accessors, with no checks or defaults beyond the Java field defaults.
 */
package com.melratix.model.natives;

import com.melratix.model.AdInfo;

import java.util.List;

/**
 * 数据模型
 */
public class NativeModel {

    /**
     * The configuration this ad came from. It is null until setAdInfo is called.
     */
    private AdInfo adInfo;

    private String title;
    private String description;
    private String iconUrl;
    private String logoUrl;
    private String imageUrl;
    private String adLogoUrl;
    private List<String> multiPicUrls;
    /**
     * Typed as Object so any provider's ad object fits; readers must cast it to that provider's
     * type.
     */
    private Object origin; // 各第三方的原生广告素材实例，如需要就转型使用
    /**
     * A double rather than an integer id. It is 0.0 until set.
     */
    private double id;

    /**
     * Both flags default to false, so an ad counts as not available until setAdAvailable(true) is
     * called.
     */
    private boolean isApp;
    private boolean isAdAvailable;

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public String getAdLogoUrl() {
        return adLogoUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public double getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Returns the stored list itself, and it may be null when no pictures were set.
     */
    public List<String> getMultiPicUrls() {
        return multiPicUrls;
    }

    public Object getOrigin() {
        return origin;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAdAvailable() {
        return isAdAvailable;
    }

    public boolean isApp() {
        return isApp;
    }

    /**
     * The setter parameter drops the "is" prefix, but it writes the same isAdAvailable field that
     * the getter reads.
     */
    public void setAdAvailable(boolean adAvailable) {
        isAdAvailable = adAvailable;
    }

    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
    }
    public void setAdLogoUrl(String adLogoUrl) {
        this.adLogoUrl = adLogoUrl;
    }

    public void setApp(boolean app) {
        isApp = app;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(double id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public void setMultiPicUrls(List<String> multiPicUrls) {
        this.multiPicUrls = multiPicUrls;
    }

    public void setOrigin(Object origin) {
        this.origin = origin;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
