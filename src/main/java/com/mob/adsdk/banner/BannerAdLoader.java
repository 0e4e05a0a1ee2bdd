/*
 * Loads a banner ad for one placement by choosing a delegate from the platform in the AdConfig and
 * linking it into a DelegateChain. startLoad validates the config, builds the delegate with
 * createChain, and attaches the supplied chain as its next element. It then keeps the delegate as
 * the current BannerAdDelegate and starts it, and destroy later releases that stored delegate.
 * loadAd reports a ConfigException from execute to the listener and the log instead of throwing.
 */
package com.mob.adsdk.banner;

import android.app.Activity;

import com.mob.adsdk.banner.csj.CsjBannerDelegate;
import com.mob.adsdk.banner.gdt.GdtBannerDelegate;
import com.mob.adsdk.banner.house.HouseBannerDelegate;
import com.mob.adsdk.base.BaseAdLoader;
import com.mob.adsdk.base.ConfigException;
import com.mob.adsdk.base.DelegateChain;
import com.mob.adsdk.base.DelegateProxyFactory;
import com.mob.adsdk.config.AdConfig;
import com.mob.adsdk.nativ.express.MobADSize;
import com.mob.adsdk.utils.MobAdLogger;
import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public class BannerAdLoader extends BaseAdLoader implements ClassKeeper, PublicMemberKeeper {
    private MobADSize adSize;
    private BannerAdListener listener;
    /**
     * Set only in startLoad, so it stays null until a platform delegate exists, and destroy then
     * does nothing.
     */
    private BannerAdDelegate delegate;

    public BannerAdLoader(Activity activity, MobADSize adSize,String posId, BannerAdListener listener) {
        super.activity = activity;
        super.posId = posId;
        this.adSize = adSize;
        this.listener = listener;
    }


    @Override
    protected final DelegateChain createChain(AdConfig adConfig) {
        String platform = adConfig.getPlatform();
        DelegateChain delegateChain = null;
        // Names match ignoring case, so "gdt" and "GDT" pick the same delegate; an unknown name
        // returns null.
        if ("GDT".equalsIgnoreCase(platform)) {
            delegateChain = new GdtBannerDelegate(activity , adSize, adConfig,listener);
        } else if ("CSJ".equalsIgnoreCase(platform)) {
            delegateChain = new CsjBannerDelegate(activity , adSize, adConfig,listener);
        } else if ("MOB".equalsIgnoreCase(platform)) {
            delegateChain = new HouseBannerDelegate(activity, adSize, adConfig, listener);
        } else if ("KUAISHOU".equalsIgnoreCase(platform)) {
            // proxy delegate whose calls are routed to the error handler
            DelegateProxyFactory proxyFactory = new DelegateProxyFactory();
            Object proxy = proxyFactory.createProxy(BannerAdDelegate.class, DelegateChain.class);
            // The handler is given the proxy itself and the listener as its arguments.
            proxyFactory.setHandler(BannerErrorHandler.class, "onError",
                    new Class[]{DelegateChain.class, BannerAdListener.class}, new Object[]{proxy, listener});
            delegateChain = (DelegateChain) proxy;
        }
        return delegateChain;
    }

    @Override
    protected final void startLoad(AdConfig adConfig, DelegateChain delegateChain) {
        validate(activity, adConfig);
        DelegateChain realDelegate = createChain(adConfig);
        // With no delegate for the platform, nothing loads and the given chain is never started.
        if (realDelegate != null) {
            realDelegate.setNext(delegateChain);
            delegate = (BannerAdDelegate) realDelegate;
            delegate.loadAd();
        }
    }

    public void destroy() {
        if (delegate != null) {
            delegate.destroy();
        }
    }

    public void loadAd() {
        try {
            execute();
        } catch (ConfigException e) {
            // The listener is told the error code and message before the log entry is written.
            listener.onError(e.code, e.msg);
            MobAdLogger.d(e.code + " : " + e.msg);
        }
    }
}
