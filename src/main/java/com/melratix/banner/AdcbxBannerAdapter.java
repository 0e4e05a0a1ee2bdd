/*
 * Banner adapter that creates an SDK AdView by reflection and passes the banner's pixel size to
 * its constructor instead of using layout params. initAdapter captures the key suffix and the
 * manager's activity. handle computes the size from the root view's tag or the screen width,
 * builds the view, hooks up a proxied listener for show, click and error, and adds the view to the
 * root view. clean detaches and destroys it.
 */
package com.melratix.banner;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.melratix.AdRegistry;
import com.melratix.adapter.AdViewAdapter;
import com.melratix.manager.AdViewBannerManager;
import com.melratix.manager.AdViewManager;
import com.melratix.model.AdInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdcbxBannerAdapter extends AdViewAdapter {

    private Activity activity;
    String keySuffix;
    private Class<?> adViewClazz;
    private Object adView;

    /**
     * Registers under tag() plus "_banner", the channel suffix that getAdapter matches.
     */
    public static void load(AdRegistry registry) {
        registry.registerClass(tag() + "_banner", AdcbxBannerAdapter.class);
    }

    private static String tag() {
        return "ht";
    }
    /**
     * Does nothing unless a view exists. It removes the view from its parent, then invokes the
     * view's destroy method reflectively by the name used here. Any exception is swallowed,
     * leaving the fields unchanged.
     */
    @Override
    public void clean() {
        try {
            if (adView != null) {
                ViewGroup parent = (ViewGroup) ((View) adView).getParent();
                if (parent != null) {
                    parent.removeView((View) adView);
                }
                Method method= adViewClazz.getDeclaredMethod("destory");
                method.invoke(adView);
                adView=null;
                adViewClazz=null;
                activity=null;
                keySuffix=null;
            }
        }catch (Exception ignore){}
    }
    /**
     * A collected manager, a missing activity or a missing root view means nothing is created and
     * no failure is reported.
     */
    @Override
    public void handle() {
        try {
            AdViewBannerManager adViewBannerManager=(AdViewBannerManager)adViewManagerReference.get();

            if(adViewBannerManager!=null&&activity!=null) {
                ViewGroup rootView = adViewBannerManager.getRootView(adInfo.getKey());

                if (rootView != null) {
                    int _PointX=0;
                    int _PointY=0;
                    Point point=(Point)rootView.getTag();
                    Point screenPoint=new Point();
                    WindowManager wmManager = activity.getWindowManager();
                    Display defaultDisplay = wmManager.getDefaultDisplay();
                    defaultDisplay.getSize(screenPoint);
                    if (point!=null){
                        _PointX=(int)point.x;
                        _PointY=(int)point.y;

                        //出错值按默认值处理
                        if (_PointX<=0||_PointX>screenPoint.x||_PointY<=0||_PointY>screenPoint.y){
                                _PointX= screenPoint.x;
                                _PointY = Math.round((_PointX * (3f / 20)));
                        }

                    }else{
                        _PointX= screenPoint.x;
                        _PointY = Math.round((_PointX * (3f / 20)));
                    }

                    adViewClazz = Class.forName("com.obvenix.adlib.AdView");
                    Class<?> BannerListenerClazz = Class.forName("com.obvenix.adlib.AdBannerListener");
                    // The second public constructor is invoked with the activity, 0, the ad id and
                    // the computed width and height.
                    Constructor<?> constructors = adViewClazz.getConstructors()[1];
                    adView = constructors.newInstance(activity, 0, adInfo.getAdId(),_PointX,_PointY);
                    // Only show, click and error are forwarded, so this adapter never reports
                    // ready or received; the error's first argument becomes the message through
                    // toString.
                    InvocationHandler handler = new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {

                            if (method.getName().equals("onAdShow")) {
                                onAdDisplyed(keySuffix, adInfo);
                            } else if (method.getName().equals("onAdClick")) {
                                onAdClick(keySuffix, adInfo);
                            }else if(method.getName().equals("onAdError")){
                                onAdFailed(keySuffix,adInfo,args[0].toString());
                            }
                            return null;
                        }
                    };
                    Object bannerListener = Proxy.newProxyInstance(BannerListenerClazz.getClassLoader(), new Class[]{BannerListenerClazz}, handler);
                    Method set_BannerAdListener = adViewClazz.getDeclaredMethod("setAdBannerListener", BannerListenerClazz);
                    set_BannerAdListener.invoke(adView, bannerListener);
                    // Added without layout params because the size was already passed to the
                    // constructor.
                    rootView.addView((View) adView);

                }
            }
        } catch (Exception e) {
            // Every exception in handle, including reflective lookups, is reported with the same
            // fixed message.
            onAdFailed(keySuffix, adInfo, "request ad failed");
        }
    }

    /**
     * A context that is not an Activity throws here uncaught. getTypeAdapter then prints it and
     * still returns this adapter with activity unset, so handle does nothing.
     */
    @Override
    public void initAdapter(AdViewManager adViewManager, AdInfo info) {
        keySuffix = info.getKeySuffix();
        activity = (Activity) adViewManager.getAdRationContext(keySuffix);
    }
}
