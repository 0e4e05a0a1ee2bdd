/*
 * Bridges the SDK's content-ad callbacks to subclasses that work only with wrapper types. Each of
 * the four SDK callbacks builds a fresh ToGtdContentAdData around the SDK data and passes the
 * converted result to the matching abstract method. Subclasses implement just the four abstract
 * methods.
 */
package com.proxy.advert.gdtads.information;

import com.proxy.advert.gdtads.information.data.GdtContentAdData;
import com.proxy.advert.gdtads.information.data.ToGtdContentAdData;
import com.qq.e.ads.contentad.ContentAD;
import com.qq.e.ads.contentad.ContentAdData;

import java.util.List;

public abstract class GdtContentADListener implements ContentAD.ContentADListener {
    public abstract void onNewADVideoLoaded(GdtContentAdData adData);

    public abstract void onNewContentADError(GdtContentAdData adData, int errCode);

    /**
     * Called when ads have been loaded.
     *
     * @param adDataList Loaded ads
     */
    public abstract void onNewContentADLoaded(List<GdtContentAdData> adDataList);

    public abstract void onNewContentADStatusChanged(GdtContentAdData adData);

    @Override
    @Deprecated
    public void onADVideoLoaded(ContentAdData contentAdData) {
        onNewADVideoLoaded(new ToGtdContentAdData(contentAdData).getGdtContentAdData());
    }

    @Override
    @Deprecated
    public void onContentADError(ContentAdData contentAdData, int errCode) {
        onNewContentADError(new ToGtdContentAdData(contentAdData).getGdtContentAdData(), errCode);
    }

    @Override
    @Deprecated
    public void onContentADLoaded(List<ContentAdData> contentAdDataList) {
        onNewContentADLoaded(new ToGtdContentAdData(contentAdDataList).getGdtContentAdDataList());
    }

    @Override
    @Deprecated
    public void onContentADStatusChanged(ContentAdData contentAdData) {
        onNewContentADStatusChanged(new ToGtdContentAdData(contentAdData).getGdtContentAdData());
    }
}
