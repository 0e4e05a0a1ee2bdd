/*
 * Wraps an SDK native ad and forwards each standard TTNativeAd call to it. It adds methods named
 * with New that hand back this project's wrapper types instead of SDK types. Icons, images, cover
 * images, dislike objects and download controllers are fetched through the deprecated forwarding
 * getter and then wrapped, so both paths read the same underlying ad. Click and show callbacks
 * flow the other way: the nested abstract listener gets SDK ad objects and rewraps each one in a
 * new CsjNativeAd before calling the matching New method, so client code only ever sees wrapper
 * types.
 */
package com.proxy.advert.csjads.information;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.DownloadStatusController;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTDislikeDialogAbstract;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.proxy.advert.csjads.CsjAdDislike;
import com.proxy.advert.csjads.CsjAppDownLoadListener;
import com.proxy.advert.csjads.information.view.CsjDislikeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsjNativeAd implements TTNativeAd {

    /**
     * The SDK ad that every call is delegated to; it is set once in the constructor and read by
     * every forwarding method.
     */
    private TTNativeAd ttNativeAd;

    public CsjNativeAd(TTNativeAd ttNativeAd) {
        this.ttNativeAd = ttNativeAd;
    }

    @Override
    public Bitmap getAdLogo() {
        return ttNativeAd.getAdLogo();
    }

    @Override
    public View getAdView() {
        return ttNativeAd.getAdView();
    }

    @Override
    public int getAppCommentNum() {
        return ttNativeAd.getAppCommentNum();
    }

    @Override
    public int getAppScore() {
        return ttNativeAd.getAppScore();
    }

    @Override
    public int getAppSize() {
        return ttNativeAd.getAppSize();
    }

    @Override
    public String getButtonText() {
        return ttNativeAd.getButtonText();
    }

    @Override
    public String getDescription() {
        return ttNativeAd.getDescription();
    }


    @Deprecated
    @Override
    public TTAdDislike getDislikeDialog(Activity activity) {
        return ttNativeAd.getDislikeDialog(activity);
    }

    @Override
    @Deprecated
    public TTAdDislike getDislikeDialog(TTDislikeDialogAbstract ttDislikeDialogAbstract) {
        return ttNativeAd.getDislikeDialog(ttDislikeDialogAbstract);
    }

    /**
     * Gets the SDK dislike object through getDislikeDialog(Activity) and wraps it, so each call
     * builds a fresh CsjAdDislike.
     */
    public CsjAdDislike getNewDislikeDialog(Activity activity) {
        return new CsjAdDislike(getDislikeDialog(activity));
    }

    /**
     * Wraps whatever dislike object the matching getDislikeDialog overload returns for the given
     * dialog, again as a new wrapper per call.
     */
    public CsjAdDislike getNewDislikeDialog(CsjDislikeDialog csjDislikeDialog) {
        return new CsjAdDislike(getDislikeDialog(csjDislikeDialog));
    }

    @Deprecated
    @Override
    public DownloadStatusController getDownloadStatusController() {
        return ttNativeAd.getDownloadStatusController();
    }

    /**
     * Each call builds a new CsjDownloadStatusController around the SDK controller; wrappers are
     * not cached, so two calls give two distinct objects.
     */
    public CsjDownloadStatusController getNewDownloadStatusController() {
        return new CsjDownloadStatusController(getDownloadStatusController());
    }

    @Deprecated
    @Override
    public List<FilterWord> getFilterWords() {
        return ttNativeAd.getFilterWords();
    }

    @Deprecated
    @Override
    public TTImage getIcon() {
        return ttNativeAd.getIcon();
    }

    /**
     * Wraps the SDK icon in a new CsjImage on every call.
     */
    public CsjImage getNewIcon(){
        return new CsjImage(getIcon());
    }

    @Deprecated
    @Override
    public List<TTImage> getImageList() {
        return ttNativeAd.getImageList();
    }

    /**
     * Wraps the SDK images one by one into a new list, keeping their order; for example, three SDK
     * images give three CsjImage entries at positions 0, 1 and 2. Adding to or removing from the
     * returned list leaves the SDK's own list as it was.
     */
    public List<CsjImage> getNewImageList(){
        List<TTImage> imageList = getImageList();
        List<CsjImage> csjImageList = new ArrayList<>();
        for (TTImage ttImage : imageList) {
            csjImageList.add(new CsjImage(ttImage));
        }
        return csjImageList;
    }

    @Override
    public int getImageMode() {
        return ttNativeAd.getImageMode();
    }

    @Override
    public int getInteractionType() {
        return ttNativeAd.getInteractionType();
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
        return ttNativeAd.getMediaExtraInfo();
    }

    @Override
    public String getSource() {
        return ttNativeAd.getSource();
    }

    @Override
    public String getTitle() {
        return ttNativeAd.getTitle();
    }

    @Deprecated
    @Override
    public TTImage getVideoCoverImage() {
        return ttNativeAd.getVideoCoverImage();
    }

    public CsjImage getNewVideoCoverImage(){
        return new CsjImage(getVideoCoverImage());
    }

    @Deprecated
    @Override
    public void registerViewForInteraction(ViewGroup viewGroup, View view, TTNativeAd.AdInteractionListener adInteractionListener) {

    }

    @Deprecated
    @Override
    public void registerViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1, View view, TTNativeAd.AdInteractionListener adInteractionListener) {

    }

    @Deprecated
    @Override
    public void registerViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1, TTNativeAd.AdInteractionListener adInteractionListener) {

    }

    /**
     * Registration goes through these overloads. The CsjAdInteractionListener is itself an SDK
     * AdInteractionListener, so it is handed straight to the SDK, which later calls its SDK
     * callbacks; those rewrap the ad and reach the client's New methods.
     */
    public void registerNewViewForInteraction(ViewGroup viewGroup, View view, CsjAdInteractionListener csjNativeAdInteractionListener) {
        ttNativeAd.registerViewForInteraction(viewGroup,view,csjNativeAdInteractionListener);
    }

    public void registerNewViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1, View view, CsjAdInteractionListener csjNativeAdInteractionListener) {
        ttNativeAd.registerViewForInteraction(viewGroup, list, list1, view,csjNativeAdInteractionListener);
    }

    public void registerNewViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1,CsjAdInteractionListener csjNativeAdInteractionListener) {
        ttNativeAd.registerViewForInteraction(viewGroup, list, list1,csjNativeAdInteractionListener);
    }

    @Override
    public void setActivityForDownloadApp(Activity activity) {
        ttNativeAd.setActivityForDownloadApp(activity);
    }

    @Deprecated
    @Override
    public void setDownloadListener(TTAppDownloadListener ttAppDownloadListener) {
        ttNativeAd.setDownloadListener(ttAppDownloadListener);
    }

    /**
     * The CsjAppDownLoadListener is passed straight through as the SDK download listener, so it
     * must be a TTAppDownloadListener subtype.
     */
    public void setNewDownloadListener(CsjAppDownLoadListener ttAppDownloadListener){
        ttNativeAd.setDownloadListener(ttAppDownloadListener);
    }

    /**
     * Adapter the SDK calls with its own ad objects. Each callback wraps the received ad in a new
     * CsjNativeAd and forwards it to the matching abstract method, so the wrapper a client
     * receives is a different instance from the one the listener was registered on.
     */
    public abstract static class CsjAdInteractionListener implements TTNativeAd.AdInteractionListener {

        @Deprecated
        @Override
        public void onAdClicked(View view, TTNativeAd ttNativeAd) {
            onNewAdClicked(view,new CsjNativeAd(ttNativeAd));
        }

        public abstract void onNewAdClicked(View view, CsjNativeAd ad);

        @Deprecated
        @Override
        public void onAdCreativeClick(View view, TTNativeAd ttNativeAd) {
            onNewAdCreativeClick(view,new CsjNativeAd(ttNativeAd));
        }

        public abstract void onNewAdCreativeClick(View view, CsjNativeAd ad);

        @Deprecated
        @Override
        public void onAdShow(TTNativeAd ttNativeAd) {
            onNewAdShow(new CsjNativeAd(ttNativeAd));
        }

        public abstract void onNewAdShow(CsjNativeAd ad);
    }
}
