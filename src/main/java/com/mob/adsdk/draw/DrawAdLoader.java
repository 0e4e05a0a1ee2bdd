/*
 * Loads draw-style video ads for one placement. It picks a CSJ, GDT, MOB or proxied KUAISHOU
 * delegate from the AdConfig platform and places it at the head of a DelegateChain. Implementing
 * DrawVideoAdDelegate lets the loader itself be started through loadAd, which runs execute and
 * turns a ConfigException into a listener error. No reference to the started delegate is kept.
 */
package com.mob.adsdk.draw;

import android.app.Activity;

import com.mob.adsdk.base.BaseAdLoader;
import com.mob.adsdk.base.ConfigException;
import com.mob.adsdk.base.DelegateChain;
import com.mob.adsdk.base.DelegateProxyFactory;
import com.mob.adsdk.config.AdConfig;
import com.mob.adsdk.draw.csj.CsjDrawDelegate;
import com.mob.adsdk.draw.gdt.GdtDrawDelegate;
import com.mob.adsdk.draw.house.HouseDrawDelegate;
import com.mob.adsdk.utils.MobAdLogger;
import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public class DrawAdLoader extends BaseAdLoader implements DrawVideoAdDelegate, ClassKeeper, PublicMemberKeeper {
    private DrawAdListener listener;

    public DrawAdLoader(Activity activity, String posId, DrawAdListener listener) {
        super.activity = activity;
        super.posId = posId;
        this.listener = listener;
    }


    @Override
    protected final DelegateChain createChain(AdConfig adConfig) {
        String platform = adConfig.getPlatform();
        DelegateChain delegateChain = null;
        // Matching ignores case; an unknown platform yields null, which startLoad handles.
        if ("CSJ".equalsIgnoreCase(platform)) {
            delegateChain = new CsjDrawDelegate(activity , adConfig, listener);
        } else if ("GDT".equalsIgnoreCase(platform)) {
            delegateChain = new GdtDrawDelegate(activity, adConfig, listener);
        } else if ("MOB".equalsIgnoreCase(platform)) {
            delegateChain = new HouseDrawDelegate(activity, adConfig, listener);
        } else if ("KUAISHOU".equalsIgnoreCase(platform)) {
            // proxy delegate whose calls are routed to the error handler
            DelegateProxyFactory proxyFactory = new DelegateProxyFactory();
            Object proxy = proxyFactory.createProxy(DrawVideoAdDelegate.class, DelegateChain.class);
            proxyFactory.setHandler(DrawErrorHandler.class, "onError",
                    new Class[]{DelegateChain.class, DrawAdListener.class}, new Object[]{proxy, listener});
            delegateChain = (DelegateChain) proxy;
        }
        return delegateChain;
    }

    @Override
    protected final void startLoad(AdConfig adConfig, DelegateChain delegateChain) {
        validate(activity, adConfig);
        DelegateChain realDelegate = createChain(adConfig);
        // When the platform has no delegate, the next chain element is started directly so loading
        // still goes on; with no next element, nothing happens.
        if (realDelegate == null) {
            if (delegateChain != null) {
                delegateChain.loadAd();
            }
            return;
        }
        // Linking before loadAd means the chain is already complete when the delegate starts.
        realDelegate.setNext(delegateChain);
        realDelegate.loadAd();
    }

    @Override
    public void loadAd() {
        try {
            execute();
        } catch (ConfigException e) {
            listener.onError(e.code, e.msg);
            MobAdLogger.d(e.code + " : " + e.msg);
        }
    }
}
