/*
 * Loads an interstitial ad for one placement through a chain of links, one per configured ad
 * source, each picked by channel name. BaseAdLoader's startLoad drives loading and calls loadChain
 * for each source with the link that follows it. The head link built there is kept in a field so
 * that destroy can reach it. Only the GDT link receives the option and the media listener.
 */
package com.mob.adsdk.interstitial;

import android.app.Activity;

import com.mob.adsdk.bean.AdSourceBean;
import com.mob.adsdk.base.ConfigException;
import com.mob.adsdk.base.DelegateChain;
import com.mob.adsdk.base.BaseAdLoader;
import com.mob.adsdk.base.DelegateProxyFactory;
import com.mob.adsdk.interstitial.csj.CsjInterstitialAd;
import com.mob.adsdk.interstitial.gdt.GdtInterstitialAd;
import com.mob.adsdk.interstitial.mob.MobInterstitialAd;
import com.mob.adsdk.utils.MobAdLogger;
import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public class InterstitialAdLoader extends BaseAdLoader implements InterstitialAdDelegate, ClassKeeper, PublicMemberKeeper {

    private InterstitialAdListener listener;
    /**
     * Head link from the most recent loadChain call; null when that call's channel was unknown.
     */
    private InterstitialAdDelegate delegate;
    private InterstitialOption option;
    private InterstitialAdMediaListener mediaListener;

    /**
     * Leaves option and mediaListener null, and those nulls are what a GDT link receives.
     */
    public InterstitialAdLoader(Activity activity, String placementId, InterstitialAdListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.placementId = placementId;
    }

    public InterstitialAdLoader(Activity activity, String placementId, InterstitialAdListener listener, InterstitialOption option, InterstitialAdMediaListener listener1) {
        this.activity = activity;
        this.listener = listener;
        this.placementId = placementId;
        this.option = option;
        this.mediaListener = listener1;
    }

    @Override
    protected final DelegateChain createChain(AdSourceBean bean) {
        String sdkChannelName = bean.getChannelName();
        DelegateChain delegateChain = null;
        if ("GDT".equalsIgnoreCase(sdkChannelName)) {
            delegateChain = new GdtInterstitialAd(activity, bean, listener, option, mediaListener);
        } else if ("CSJ".equalsIgnoreCase(sdkChannelName)) {
            delegateChain = new CsjInterstitialAd(activity, bean, listener);
        } else if ("MOB".equalsIgnoreCase(sdkChannelName)) {
            delegateChain = new MobInterstitialAd(activity, bean, listener);
        } else if ("KUAISHOU".equalsIgnoreCase(sdkChannelName)) {
            Class<ErrorCallbackProxy> proxyClass = ErrorCallbackProxy.class;
            DelegateProxyFactory factory = new DelegateProxyFactory();
            Object proxy = factory.createProxy(InterstitialAdDelegate.class, DelegateChain.class);
            // The link for this channel is a proxy implementing InterstitialAdDelegate and
            // DelegateChain. ErrorCallbackProxy's onAdError is invoked through the factory with
            // that proxy and the listener.
            factory.invokeMethod(proxyClass, "onAdError", new Class[]{DelegateChain.class, InterstitialAdListener.class}, new Object[]{proxy, listener});
            delegateChain = (DelegateChain) proxy;
        }
        return delegateChain;
    }

    @Override
    protected final void loadChain(AdSourceBean bean, DelegateChain delegate) {
        init(activity, bean);
        DelegateChain chain = createChain(bean);
        // This is stored before the null check, so an unknown channel also clears the reference
        // and a later destroy does nothing.
        this.delegate = (InterstitialAdDelegate) chain;
        if (chain == null) {
            if (delegate != null) {
                delegate.loadAd();
            }
            return;
        }
        // The next link is attached first, so it is in place before the new link starts loading.
        chain.setNext(delegate);
        if (this.delegate != null) {
            this.delegate.loadAd();
        }
    }

    @Override
    public void loadAd() {
        try {
            startLoad();
        } catch (ConfigException e) {
            //出错了
            listener.onAdError(e.code, e.msg);
            MobAdLogger.d(e.code + " : " + e.msg);
        }
    }

    @Override
    public void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
    }
}
