/*
 * Loads a full-screen video ad for one placement by turning each configured ad source into a
 * DelegateChain link picked by channel name. BaseAdLoader's startLoad drives loading and calls
 * loadChain for each source, passing the link that should run next. loadChain builds the current
 * link, attaches the next one behind it and starts it. Every link receives the activity, listener
 * and orientation given to the constructor.
 */
package com.mob.adsdk.fullscreen;

import android.app.Activity;

import com.mob.adsdk.bean.AdSourceBean;
import com.mob.adsdk.base.ConfigException;
import com.mob.adsdk.base.DelegateChain;
import com.mob.adsdk.base.BaseAdLoader;
import com.mob.adsdk.base.DelegateProxyFactory;
import com.mob.adsdk.fullscreen.alt.FullScreenAdDelegateAlt;
import com.mob.adsdk.fullscreen.csj.CsjFullScreenAd;
import com.mob.adsdk.utils.MobAdLogger;
import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public class FullScreenAdLoader extends BaseAdLoader implements FullVideoAdDelegate, ClassKeeper, PublicMemberKeeper {

    private FullScreenAdListener listener;
    /**
     * The constructor overwrites this default. The value is passed unchecked to each link;
     * VERTICAL is 1 and HORIZONTAL is 2.
     */
    private int orientation = VERTICAL;

    public static final int VERTICAL = 1;
    public static final int HORIZONTAL = 2;

    public FullScreenAdLoader(Activity activity, String placementId, FullScreenAdListener listener, int orientation) {
        this.activity = activity;
        this.placementId = placementId;
        this.listener = listener;
        this.orientation = orientation;
    }

    @Override
    protected final DelegateChain createChain(AdSourceBean bean) {
        String sdkChannelName = bean.getChannelName();
        DelegateChain delegate = null;
        // Names match case-insensitively, so "csj" also picks this branch. A name that matches no
        // branch leaves the result null.
        if ("CSJ".equalsIgnoreCase(sdkChannelName)) {
            delegate = new CsjFullScreenAd(activity, bean, listener, orientation);
        } else if ("GDT".equalsIgnoreCase(sdkChannelName)) {
            delegate = new FullScreenAdDelegateAlt(activity, orientation, bean, listener);
        } else if ("MOB".equalsIgnoreCase(sdkChannelName)) {
            delegate = new com.mob.adsdk.fullscreen.mob.MobFullScreenAd(activity, orientation, bean, listener);
        } else if ("KUAISHOU".equalsIgnoreCase(sdkChannelName)) {
            Class<ErrorCallbackProxy> proxyClass = ErrorCallbackProxy.class;
            DelegateProxyFactory factory = new DelegateProxyFactory();
            // The link for this channel is a proxy typed as both FullVideoAdDelegate and
            // DelegateChain. ErrorCallbackProxy's onError is then invoked through the factory with
            // that proxy and the listener.
            Object proxy = factory.createProxy(FullVideoAdDelegate.class, DelegateChain.class);
            factory.invokeMethod(proxyClass, "onError", new Class[]{DelegateChain.class, FullScreenAdListener.class}, new Object[]{proxy, listener});
            delegate = (DelegateChain) proxy;
        }
        return delegate;
    }

    @Override
    protected final void loadChain(AdSourceBean bean, DelegateChain delegate) {
        init(activity, bean);
        DelegateChain chain = createChain(bean);
        // A null link means an unknown channel, so this source is skipped and the next link, if
        // there is one, loads instead.
        if (chain == null) {
            if (delegate != null) {
                delegate.loadAd();
            }
            return;
        }
        chain.setNext(delegate);
        chain.loadAd();
    }

    @Override
    public void loadAd() {
        try {
            // A ConfigException thrown by startLoad is reported to the listener's onError with its
            // code and message, then logged, and is not rethrown.
            startLoad();
        } catch (ConfigException e) {
            //出错了
            listener.onError(e.code, e.msg);
            MobAdLogger.d(e.code + " : " + e.msg);
        }
    }

}
