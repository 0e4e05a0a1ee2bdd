/*
 * Wraps an SDK TTFeedAd so callers see feed ads through Csj types. Plain getters forward to the
 * wrapped ad. Each deprecated SDK-typed getter has a counterpart that calls it and wraps the
 * result in CsjImage, CsjFilterWord, CsjAdDislike or CsjDownloadStatusController. The registerNew
 * overloads take CsjNativeAd.CsjAdInteractionListener and reach the wrapped ad through the
 * matching overrides. The nested CsjVideoAdListener wraps each TTFeedAd passed to a video callback
 * in a fresh CsjFeedAd.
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
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.proxy.advert.csjads.CsjAdDislike;
import com.proxy.advert.csjads.CsjAppDownLoadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsjFeedAd implements TTFeedAd {

    private TTFeedAd ttFeedAd;

    public CsjFeedAd(TTFeedAd ttFeedAd) {
        this.ttFeedAd = ttFeedAd;
    }

    @Override
    public View getAdView(){
        return ttFeedAd.getAdView();
    }

    @Override
    public int getInteractionType(){
        return ttFeedAd.getInteractionType();
    }

    @Override
    public int getAppSize(){
        return ttFeedAd.getAppSize();
    }

    @Override
    public int getImageMode(){
        return ttFeedAd.getImageMode();
    }

    @Override
    public int getAppScore(){
        return ttFeedAd.getAppScore();
    }

    @Override
    public int getAppCommentNum(){
        return ttFeedAd.getAppCommentNum();
    }

    @Override
    public String getTitle(){
        return ttFeedAd.getTitle();
    }

    @Override
    public String getDescription(){
        return ttFeedAd.getDescription();
    }

    @Override
    public String getButtonText(){
        return ttFeedAd.getButtonText();
    }

    @Override
    public String getSource(){
        return ttFeedAd.getSource();
    }

    @Override
    public Bitmap getAdLogo(){
        return ttFeedAd.getAdLogo();
    }

    @Deprecated
    @Override
    public DownloadStatusController getDownloadStatusController(){
        return ttFeedAd.getDownloadStatusController();
    }

    public CsjDownloadStatusController getNewDownloadStatusController(){
        // Each call creates a new wrapper, so results should not be compared by identity.
        return new CsjDownloadStatusController(getDownloadStatusController());
    }

    @Override
    public Map<String,Object> getMediaExtraInfo(){
        return ttFeedAd.getMediaExtraInfo();
    }

    @Deprecated
    @Override
    public TTImage getIcon(){
        return ttFeedAd.getIcon();
    }

    public CsjImage getNewIcon(){
        // Follows the same pattern for icons, giving a fresh CsjImage on each call; use
        // CsjImage.isValid to check for a positive size and a non-empty URL.
        return new CsjImage(getIcon());
    }

    @Deprecated
    @Override
    public TTImage getVideoCoverImage(){
        return ttFeedAd.getVideoCoverImage();
    }

    public CsjImage getNewVideoCoverImage(){
        return new CsjImage(getVideoCoverImage());
    }

    @Deprecated
    @Override
    public List<TTImage> getImageList(){
        return ttFeedAd.getImageList();
    }

    public List<CsjImage> getNewImageList(){
        // The SDK list must be non-null. The result is a new ArrayList in the same order, e.g.
        // three TTImages give three CsjImages, and changing it does not change the list the ad
        // returned.
        List<TTImage> imageList = getImageList();
        List<CsjImage> listNewCsj = new ArrayList<>();
        for(TTImage ttImage:imageList){
            listNewCsj.add(new CsjImage(ttImage));
        }
        return listNewCsj;
    }

    @Deprecated
    @Override
    public List<FilterWord> getFilterWords(){
        return ttFeedAd.getFilterWords();
    }

    public List<CsjFilterWord> getCsjFilterWords(){
        // Converts one level only: each top-level FilterWord is wrapped, and nested options are
        // wrapped later by CsjFilterWord.getNewOptions, when asked for.
        List<FilterWord> filterWords = getFilterWords();
        List<CsjFilterWord> listNewCsj = new ArrayList<>();
        for(FilterWord filterWord:filterWords){
            listNewCsj.add(new CsjFilterWord(filterWord));
        }
        return listNewCsj;
    }


    @Deprecated
    @Override
    public TTAdDislike getDislikeDialog(TTDislikeDialogAbstract ttDislikeDialogAbstract){
        return ttFeedAd.getDislikeDialog(ttDislikeDialogAbstract);
    }

    public CsjAdDislike getNewDislikeDialog(TTDislikeDialogAbstract ttDislikeDialogAbstract) {
        // Wraps the dialog built from a custom TTDislikeDialogAbstract so that it can be shown
        // through CsjAdDislike.showDislikeDialog.
        return new CsjAdDislike(getDislikeDialog(ttDislikeDialogAbstract));
    }

    @Deprecated
    @Override
    public TTAdDislike getDislikeDialog(Activity activity){
        return ttFeedAd.getDislikeDialog(activity);
    }

    public CsjAdDislike getNewDislikeDialog(Activity activity){
        // Applies the same wrapping to the Activity-based dislike dialog.
        return new CsjAdDislike(getDislikeDialog(activity));
    }



    @Override
    public void registerViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1, View view, TTNativeAd.AdInteractionListener adInteractionListener){
        ttFeedAd.registerViewForInteraction(viewGroup,list,list1,view,adInteractionListener);
    }

    public void registerNewViewForInteraction(ViewGroup viewGroup,List<View> list,List<View> list1,View view,CsjNativeAd.CsjAdInteractionListener adInteractionListener){
        // The Csj listener must be assignable to TTNativeAd.AdInteractionListener to be passed
        // here, so it goes to the override unchanged; the extra View argument is forwarded as
        // given.
        registerViewForInteraction(viewGroup,list,list1,view,adInteractionListener);
    }

    @Deprecated
    @Override
    public void registerViewForInteraction(ViewGroup viewGroup, List<View> list, List<View> list1, TTNativeAd.AdInteractionListener adInteractionListener){
        ttFeedAd.registerViewForInteraction(viewGroup,list,list1,adInteractionListener);
    }

    public void registerNewViewForInteraction(ViewGroup viewGroup,List<View> list,List<View> list1,CsjNativeAd.CsjAdInteractionListener adInteractionListener){
        // Four-argument form without the extra View; the listener is forwarded in the same way.
        registerViewForInteraction(viewGroup,list,list1,adInteractionListener);
    }

    @Deprecated
    @Override
    public void registerViewForInteraction(ViewGroup viewGroup,View view,TTNativeAd.AdInteractionListener adInteractionListener){
        ttFeedAd.registerViewForInteraction(viewGroup,view,adInteractionListener);
    }

    public void registerNewViewForInteraction(ViewGroup viewGroup,View view,CsjNativeAd.CsjAdInteractionListener adInteractionListener){
        // Form that takes a single View; the listener is forwarded in the same way.
        registerViewForInteraction(viewGroup,view,adInteractionListener);
    }

    @Override
    public void setActivityForDownloadApp(Activity activity){
        ttFeedAd.setActivityForDownloadApp(activity);
    }

    @Deprecated
    @Override
    public void setVideoAdListener(TTFeedAd.VideoAdListener videoAdListener){

    }

    public void setNewViewAdListener(CsjVideoAdListener videoAdListener){
        // The CsjVideoAdListener goes to the wrapped ad directly, so the SDK calls its
        // TTFeedAd-typed callbacks, which in turn call the onNew methods.
        ttFeedAd.setVideoAdListener(videoAdListener);
    }

    @Deprecated
    @Override
    public void setDownloadListener(TTAppDownloadListener ttAppDownloadListener){
        ttFeedAd.setDownloadListener(ttAppDownloadListener);
    }

    public void setNewDownloadListener(CsjAppDownLoadListener ttAppDownloadListener){
        // Takes the CsjAppDownLoadListener subtype but registers it on the wrapped ad exactly as
        // the deprecated override does.
        ttFeedAd.setDownloadListener(ttAppDownloadListener);
    }

    /**
     * Subclasses implement the onNew methods, while the SDK-facing overrides wrap the TTFeedAd
     * they receive. Each event creates a new CsjFeedAd, so the object seen in onNewVideoAdPaused
     * is not the one seen in onNewVideoLoad, even for the same ad.
     */
    public abstract static class CsjVideoAdListener implements TTFeedAd.VideoAdListener{

        @Deprecated
        @Override
        public void onVideoLoad(TTFeedAd ttFeedAd){
            onNewVideoLoad(new CsjFeedAd(ttFeedAd));

        }

        public abstract void onNewVideoLoad(CsjFeedAd csjFeedAd);

        @Deprecated
        @Override
        public void onVideoAdStartPlay(TTFeedAd ttFeedAd){
            onNewVideoAdStartPlay(new CsjFeedAd(ttFeedAd));

        }

        public abstract void onNewVideoAdStartPlay(CsjFeedAd csjFeedAd);

        @Deprecated
        @Override
        public void onVideoAdPaused(TTFeedAd ttFeedAd){
            onNewVideoAdPaused(new CsjFeedAd(ttFeedAd));

        }

        public abstract void onNewVideoAdPaused(CsjFeedAd csjFeedAd);

        @Deprecated
        @Override
        public void onVideoAdContinuePlay(TTFeedAd ttFeedAd){
            onNewVideoAdContinuePlay(new CsjFeedAd(ttFeedAd));

        }

        public abstract void onNewVideoAdContinuePlay(CsjFeedAd csjFeedAd);

    }
}
