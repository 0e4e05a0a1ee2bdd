/*
 * Converts SDK content-feed items, one or a list, into GdtContentAdData wrappers. Each item's SDK
 * type selects which view of it is kept: an ad is cast to NativeMediaADData and an information
 * item to ContentData. The returned anonymous wrapper computes type and title from the SDK item on
 * each call. It creates a fresh sub-wrapper from ToGdtNativeMediaADData or ToGdtContentData when
 * getADData or getInformationData is asked for.
 */
package com.proxy.advert.gdtads.information.data;

import com.proxy.advert.gdtads.information.GdtNativeMediaADData;
import com.qq.e.ads.ContentAdType;
import com.qq.e.ads.contentad.ContentAdData;
import com.qq.e.ads.contentad.ContentData;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.util.ArrayList;
import java.util.List;

public class ToGtdContentAdData {
    private List<ContentAdData> contentAdDataList;

    private ContentAdData contentAdData;

    private GdtContentData gdtContentData;
    private GdtNativeMediaADData gdtNativeMediaADData;

    /**
     * Only one of the two sources is set, depending on the constructor. getGdtContentAdData needs
     * the single-item constructor and getGdtContentAdDataList the list one; otherwise the held
     * null is dereferenced.
     */
    public ToGtdContentAdData(ContentAdData contentAdData) {
        this.contentAdData = contentAdData;
    }

    public ToGtdContentAdData(List<ContentAdData> contentAdDataList) {
        this.contentAdDataList = contentAdDataList;
    }

    private GdtContentAdData getGdtContentAdData(ContentAdData contentAdData) {
        NativeMediaADData nativeMediaADData = null;
        ContentData contentData = null;
        // For a type that is neither AD nor INFORMATION, both casts are skipped, and the wrapper's
        // getType and getTitle return null.
        if (contentAdData.getType() == ContentAdType.AD) {
            nativeMediaADData = (NativeMediaADData) contentAdData;
        } else if (contentAdData.getType() == ContentAdType.INFORMATION) {
            contentData = (ContentData) contentAdData;
        }
        return getGdtContentAdData(contentAdData, nativeMediaADData, contentData);
    }

    private GdtContentAdData getGdtContentAdData(final ContentAdData contentAdData, final NativeMediaADData nativeMediaADData, final ContentData contentData) {
        return new GdtContentAdData() {
            @Override
            public GdtNativeMediaADData getADData() {
                // A new ToGdtNativeMediaADData wrapper is built on each call, so two calls return
                // distinct objects. For a non-ad item a message is printed and null is returned.
                GdtNativeMediaADData gdtNativeMediaADData = null;
                if (getType() == GdtContentAdType.AD) {
                    gdtNativeMediaADData = new ToGdtNativeMediaADData(nativeMediaADData).init();
                } else {
                    System.out.println("GdtNativeMediaADData is null");
                }
                return gdtNativeMediaADData;
            }

            @Override
            public GdtContentData getInformationData() {
                GdtContentData gdtContentData = null;
                // Mirrors getADData: a fresh ToGdtContentData wrapper for information items,
                // otherwise a printed message and null.
                if (getType() == GdtContentAdType.INFORMATION) {
                    gdtContentData = new ToGdtContentData(contentData).init();
                } else {
                    System.out.println("GdtContentData is null");
                }
                return gdtContentData;
            }

            @Override
            public String getTitle() {
                return contentAdData.getType() == ContentAdType.AD ? ((NativeMediaADData) contentAdData).getTitle()
                        : contentAdData.getType() == ContentAdType.INFORMATION ? ((ContentData) contentAdData).getTitle()
                        : null;
            }

            @Override
            public GdtContentAdType getType() {
                return contentAdData.getType() == ContentAdType.AD ? GdtContentAdType.AD
                        : contentAdData.getType() == ContentAdType.INFORMATION ? GdtContentAdType.INFORMATION
                        : null;
            }
        };
    }

    public GdtContentAdData getGdtContentAdData() {
        return getGdtContentAdData(contentAdData);
    }

    public List<GdtContentAdData> getGdtContentAdDataList() {
        List<GdtContentAdData> gdtContentAdDataList = new ArrayList<GdtContentAdData>();
        // Builds one wrapper per element in list order; an empty list gives an empty result.
        for (int i = 0; i < contentAdDataList.size(); i++) {
            GdtContentAdData gdtContentAdData = getGdtContentAdData(contentAdDataList.get(i));
            gdtContentAdDataList.add(gdtContentAdData);
        }
        return gdtContentAdDataList;
    }
}
