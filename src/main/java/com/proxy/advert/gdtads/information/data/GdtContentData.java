package com.proxy.advert.gdtads.information.data;

import android.view.View;

import java.util.List;

/**
 * A piece of content in a content feed, as ToGdtContentData presents it.
 */
public interface GdtContentData extends GdtContentAdData {
    GdtContentType getContentType();

    String getElapseTime();

    String getFrom();

    List<String> getImages();

    String getLabel();

    int getPlayCount();

    long getPostTime();

    long getPv();

    int getRuntime();

    int getcommentNum();

    boolean isBigPic();

    void onClick(View view);

    void onExpouse(View expouse);
}
