package com.proxy.advert.gdtads.information.data;

import com.proxy.advert.gdtads.information.GdtNativeMediaADData;

/**
 * One item of a content feed: an ad (getADData) or a piece of content (getInformationData),
 * told apart by getType.
 */
public interface GdtContentAdData {
    GdtNativeMediaADData getADData();

    GdtContentData getInformationData();

    String getTitle();

    GdtContentAdType getType();
}
