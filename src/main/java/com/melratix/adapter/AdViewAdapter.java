/*
 * Base type for banner ad adapters. handleAd looks up the adapter class registered for an AdInfo's
 * channel suffix and builds it by reflection. It then stores the manager and AdInfo, lets the
 * subclass initialise, attaches the callback, starts the request with handle() and pings the
 * request-tracking URLs. Subclasses report SDK events through the on* methods. These ping the
 * matching tracking URLs where they have one, and forward to the callback only while the manager
 * is still reachable and a callback is set.
 */
package com.melratix.adapter;

import com.melratix.AdRegistry;
import com.melratix.callback.AdInnerCallBack;
import com.melratix.manager.AdViewManager;
import com.melratix.model.AdInfo;
import com.melratix.model.natives.NativeModel;
import com.melratix.utils.ComUtils;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.util.List;

public abstract class AdViewAdapter {

    protected AdInnerCallBack innerCallback;
    /**
     * Held softly, so the adapter does not keep the manager alive; once it is collected, get()
     * returns null and every on* method skips the callback.
     */
    public SoftReference<AdViewManager> adViewManagerReference;
    public AdInfo adInfo;
    /**
     * Default is a no-op hook. getTypeAdapter calls it after setParameters, so adInfo and the
     * manager reference are already set, but innerCallback is not yet.
     */
    public void initAdapter(AdViewManager manager, AdInfo info) {
    }

    /**
     * Returns null when the registry has no class for the suffix.
     */
    private static AdViewAdapter getAdapter(AdViewManager manager, AdInfo info) {

        String adSuffix = info.getChannelSuffix();
        Class<?> cls = AdRegistry.getInstance().adapterClassForAdType(adSuffix);
        return (cls != null) ? getTypeAdapter(cls, manager, info) : unknownAdType(adSuffix);

    }

    /**
     * If the class is not an AdViewAdapter subclass or has no public no-argument constructor, the
     * exception is printed and null returned. If setParameters or initAdapter throws, the already
     * built instance is still returned.
     */
    private static AdViewAdapter getTypeAdapter(Class<?> cls, AdViewManager manager, AdInfo info) {
        AdViewAdapter newInstance = null;
        try {
            Class<? extends AdViewAdapter> clazz = cls.asSubclass(AdViewAdapter.class);
            Constructor<? extends AdViewAdapter> ctor = clazz.getConstructor();
            newInstance = ctor.newInstance();
            newInstance.setParameters(manager, info);
            newInstance.initAdapter(manager, info);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newInstance;
    }

    /**
     * Returns null when no adapter could be created, and then nothing is pinged. Otherwise the
     * callback is set before handle(), so events raised during handle reach it. The request
     * tracking is pinged after handle returns.
     */
    public static AdViewAdapter handleAd(final AdViewManager manager, final AdInfo info,AdViewManager.InnerCallBack callback) {
        AdViewAdapter adapter = getAdapter(manager,info);
        if (adapter != null) {
            adapter.setAdapterCallback(callback);
            adapter.handle();
            //上报
            ComUtils.pingUrls(info.getReq_track());
        }
        return adapter;
    }

    public abstract void handle();

    protected void setParameters(AdViewManager manager,AdInfo adInfo){
        adViewManagerReference = new SoftReference<>(manager);
        this.adInfo = adInfo;
    }
    private static AdViewAdapter unknownAdType(String type) {

        return null;
    }


    public void setAdapterCallback(AdInnerCallBack callback) {
        innerCallback = callback;
    }

    /**
     * Received, ready and returned ping res_track, displayed pings show_track and click pings
     * click_track; failed, closed and status changes ping nothing.
     */
    public void onAdRecieved(String keySuffix, AdInfo info) {
        //自定义的ping
        ComUtils.pingUrls(info.getRes_track());

        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdReceived(adViewManagerReference.get(), info, keySuffix);
        }
    }

    public void onAdReady(String keySuffix, AdInfo info) {
        ComUtils.pingUrls(info.getRes_track());
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdReady(adViewManagerReference.get(), info, keySuffix);
        }
    }

    public void onAdDisplyed(String keySuffix, AdInfo info) {

        ComUtils.pingUrls(info.getShow_track());
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdDisplayed(adViewManagerReference.get(), info, keySuffix);
        }
    }
    protected void onAdStatusChanged(String keySuffix, AdInfo info,int status) {

        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdStatusChanged(adViewManagerReference.get(), info, keySuffix,status);
        }
    }
    protected void onAdReturned(String keySuffix, AdInfo info,List<NativeModel> list) {
        //自定义的ping
        ComUtils.pingUrls(info.getRes_track());
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdReturned(adViewManagerReference.get(), info, keySuffix,list);
        }
    }

    /**
     * keySuffix is not passed on to the callback here, unlike the other events.
     */
    public void onAdFailed(String keySuffix, AdInfo info, String errMsg) {
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdFailed(adViewManagerReference.get(), info, errMsg);
        }
    }
    public void onAdClosed(String keySuffix, AdInfo info) {
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdClosed(adViewManagerReference.get(), info, keySuffix);
        }
    }
    public void onAdClick(String keySuffix, AdInfo info) {
        ComUtils.pingUrls(info.getClick_track());
        if (adViewManagerReference.get()!=null&&innerCallback!=null){
            innerCallback.onAdClick(adViewManagerReference.get(), info, keySuffix);
        }
    }

    /**
     * No-op by default; subclasses detach and destroy their SDK view.
     */
    public void clean(){}

}
