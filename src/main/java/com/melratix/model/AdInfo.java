/*
 * A mutable bean for one ad source's configuration. It holds identity fields, key and channel
 * suffixes, a status and a count, a secret, and four lists of tracking entries for request,
 * response, show and click. It has no logic beyond plain getters, setters and a toString that
 * prints every field.
 */
package com.melratix.model;

import java.util.ArrayList;

public class AdInfo {
    /**
     * All String and list fields stay null until their setter is called. status and count start at
     * 0.
     */
    private String adId;
    private String channel;
    /**
     * 第三方平台名称
     */
    private String name;
    private String appKey;
    private String key;

    private String keySuffix;
    private String channelSuffix;
    /**
     * 广告状态
     */
    private int status;
    private String secret;

    private int count;
    /**
     * The request tracking list may be null if it was never set, so callers must check before
     * iterating.
     */
    private ArrayList<String> req_track;

    /**
     * The response tracking list likewise starts as null.
     */
    private ArrayList<String> res_track;

    /**
     * 展示埋点
     */
    private ArrayList<String> show_track;

    /**
     * 点击埋点
     */
    private ArrayList<String> click_track;

    public String getAdId() {
        return adId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelSuffix() {
        return channelSuffix;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it is visible through this
     * object.
     */
    public ArrayList<String> getClick_track() {
        return click_track;
    }

    public int getCount() {
        return count;
    }

    public String getKey() {
        return key;
    }

    public String getKeySuffix() {
        return keySuffix;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getReq_track() {
        return req_track;
    }

    public ArrayList<String> getRes_track() {
        return res_track;
    }

    public String getSecret() {
        return secret;
    }

    public ArrayList<String> getShow_track() {
        return show_track;
    }

    public int getStatus() {
        return status;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannelSuffix(String channelSuffix) {
        this.channelSuffix = channelSuffix;
    }

    /**
     * Stores the caller's list reference. A later change to that list by the caller also changes
     * this object.
     */
    public void setClick_track(ArrayList<String> click_track) {
        this.click_track = click_track;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setKeySuffix(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the reference as given, like the other list setters.
     */
    public void setReq_track(ArrayList<String> req_track) {
        this.req_track = req_track;
    }

    public void setRes_track(ArrayList<String> res_track) {
        this.res_track = res_track;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setShow_track(ArrayList<String> show_track) {
        this.show_track = show_track;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Lists are printed through their own toString, so every entry appears. The secret field is
     * included in the output.
     */
    @Override
    public String toString() {
        return "AdInfo{" +
                "adId='" + adId + '\'' +
                ", channel='" + channel + '\'' +
                ", name='" + name + '\'' +
                ", appKey='" + appKey + '\'' +
                ", key='" + key + '\'' +
                ", keySuffix='" + keySuffix + '\'' +
                ", channelSuffix='" + channelSuffix + '\'' +
                ", status=" + status +
                ", secret='" + secret + '\'' +
                ", count=" + count +
                ", req_track=" + req_track +
                ", res_track=" + res_track +
                ", show_track=" + show_track +
                ", click_track=" + click_track +
                '}';
    }
}
