/*
 * Adapts an SDK ContentData, an information item, to the GdtContentData interface. init returns an
 * anonymous wrapper whose getters read from the held SDK object on every call, so nothing is
 * cached in the wrapper. Its click and exposure calls are forwarded to that object.
 */
package com.proxy.advert.gdtads.information.data;

import android.view.View;

import com.proxy.advert.gdtads.information.GdtNativeMediaADData;
import com.qq.e.ads.contentad.ContentData;
import com.qq.e.ads.contentad.ContentType;

import java.util.List;

public class ToGdtContentData {

    /**
     * The wrapped SDK item. It is not checked for null, so any delegated call on a wrapper built
     * from null throws a NullPointerException.
     */
    ContentData contentData;

    public ToGdtContentData(ContentData contentData) {
        this.contentData = contentData;
    }

    public GdtContentData init() {
        return new GdtContentData() {
            // Returns null, as do getInformationData and getType below; the item's type is known
            // from the outer GdtContentAdData that produced this wrapper.
            @Override
            public GdtNativeMediaADData getADData() {
                return null;
            }

            // Maps the SDK enum one to one and returns null for any other ContentType value.
            @Override
            public GdtContentType getContentType() {
                return contentData.getContentType() == ContentType.ARTICLE ? GdtContentType.ARTICLE
                        : contentData.getContentType() == ContentType.VIDEO ? GdtContentType.VIDEO : null;
            }

            @Override
            public String getElapseTime() {
                return contentData.getElapseTime();
            }

            @Override
            public String getFrom() {
                return contentData.getFrom();
            }

            @Override
            public List<String> getImages() {
                return contentData.getImages();
            }

            @Override
            public GdtContentData getInformationData() {
                return null;
            }

            @Override
            public String getLabel() {
                return contentData.getLabel();
            }

            @Override
            public int getPlayCount() {
                return contentData.getPlayCount();
            }

            @Override
            public long getPostTime() {
                return contentData.getPostTime();
            }

            @Override
            public long getPv() {
                return contentData.getPv();
            }

            @Override
            public int getRuntime() {
                return contentData.getRuntime();
            }

            @Override
            public String getTitle() {
                return contentData.getTitle();
            }

            @Override
            public GdtContentAdType getType() {
                return null;
            }

            @Override
            public int getcommentNum() {
                return contentData.getcommentNum();
            }

            @Override
            public boolean isBigPic() {
                return contentData.isBigPic();
            }

            // Click and exposure reports pass the caller's view unchanged to the SDK item.
            @Override
            public void onClick(View view) {
                contentData.onClick(view);
            }

            @Override
            public void onExpouse(View expouse) {
                contentData.onExpouse(expouse);
            }
        };
    }
}
