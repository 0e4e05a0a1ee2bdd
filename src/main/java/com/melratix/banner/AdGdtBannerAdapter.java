/*
 * Banner adapter that builds the SDK's unified banner view by reflection. initAdapter only
 * captures the key suffix, the manager and the manager's activity. handle creates the view with
 * the app key, the ad id and a proxied listener, and starts loading it. It then adds the view to
 * the manager's root view at a size kept to a width-to-height ratio of 6.4. clean removes and
 * destroys the view and drops the references it held.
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

public class AdGdtBannerAdapter extends AdViewAdapter {
    private Activity activity;
    String keySuffix;
    /**
     * Held strongly, unlike the base class's soft reference; handle uses it to find the root view.
     */
    private AdViewManager adViewManager;

    private Class<?> bannerClazz;
    private Object bannerView;
    /**
     * Kept so that clean can remove the view from the same parent it was added to.
     */
    private ViewGroup rootView;


    public static void load(AdRegistry registry) {
        registry.registerClass(tag() + "_banner", AdGdtBannerAdapter.class);
    }

    private static String tag() {
        return "gdt";
    }

    /**
     * Does nothing unless a view was created. Any reflective failure is swallowed, and the fields
     * then keep their values.
     */
    @Override
    public void clean() {
        super.clean();
        try {
            if (bannerView != null) {
                if (rootView!=null) {
                    rootView.removeView((View)bannerView);
                }
                Method destory= bannerClazz.getDeclaredMethod("destroy");
                destory.invoke(bannerView);
                bannerView=null;
                bannerClazz=null;
                activity=null;
                keySuffix=null;
                rootView=null;
            }
        }catch (Exception ignore){}
    }

    private  ViewGroup.LayoutParams getBannerLayoutParams(Activity activity,int point_x,int point_y) {
        return new ViewGroup.LayoutParams(point_x,point_y);
    }

    @Override
    public void handle() {
        try {
            bannerClazz=Class.forName("com.qq.e.ads.banner2.UnifiedBannerView");
            Class<?> bannerListenerClazz= Class.forName("com.qq.e.ads.banner2.UnifiedBannerADListener");
            // Listener calls are dispatched by method name. The no-ad error's first argument is
            // turned into the failure message with toString. The overlay and left-application
            // events are ignored.
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {

                    if(method.getName().equals("onNoAD")){
                        onAdFailed(keySuffix,adInfo,args[0].toString());
                    }else if(method.getName().equals("onADReceive")){
                        onAdReady(keySuffix,adInfo);
                    }else if(method.getName().equals("onADExposure")){
                        onAdDisplyed(keySuffix,adInfo);
                    }else if(method.getName().equals("onADClosed")){
                        onAdClosed(keySuffix,adInfo);
                    }else if(method.getName().equals("onADClicked")){
                        onAdClick(keySuffix,adInfo);
                    }else if(method.getName().equals("onADLeftApplication")){

                    }else if(method.getName().equals("onADOpenOverlay")){

                    }else if(method.getName().equals("onADCloseOverlay")){

                    }
                    return null;
                }
            };

            Object bannerListener=  Proxy.newProxyInstance(bannerListenerClazz.getClassLoader(),new Class[] { bannerListenerClazz }, handler);
            // The first public constructor is invoked with the activity, app key, ad id and
            // listener.
            Constructor<?> constructors=bannerClazz.getConstructors()[0];
            bannerView=constructors.newInstance(activity,adInfo.getAppKey(),adInfo.getAdId(),bannerListener);
            // Loading starts before the view is attached, so listener events can arrive whether or
            // not a root view is found.
            Method loadAD=bannerClazz.getDeclaredMethod("loadAD");
            loadAD.invoke(bannerView);

            AdViewBannerManager bannerManager=(AdViewBannerManager) adViewManager;
            // With no root view for the key, the banner still loads but is never added to the
            // layout.
            rootView= bannerManager.getRootView(adInfo.getKey());
            if(rootView!=null){
                Point point=(Point)rootView.getTag();
                Point screenPoint=new Point();
                WindowManager wmManager = activity.getWindowManager();
                Display defaultDisplay = wmManager.getDefaultDisplay();
                defaultDisplay.getSize(screenPoint);
                int _PointX=0;
                int _PointY=0;
                if (point!=null){
                    _PointX=(int)point.x;
                    _PointY=(int)point.y;
                    // An out-of-range tag (either side non-positive or beyond the screen) falls
                    // back to screen width and height = width / 6.4, e.g. 1080 → 168.75 → 169.
                    if (_PointX<=0||_PointX>screenPoint.x||_PointY<=0||_PointY>screenPoint.y){
                        //出错值按默认值处理
                        _PointX= screenPoint.x;
                        _PointY = Math.round(_PointX / 6.4f);
                    }else{
                        //高大于宽
                        if(_PointX<_PointY){
                            _PointX = Math.round(_PointY * 6.4f);
                            if(_PointX>screenPoint.x){
                                _PointX= screenPoint.x;
                                _PointY = Math.round(_PointX / 6.4f);
                            }
                        }else{
                            // Otherwise the width is kept and the height recomputed, e.g. 720 →
                            // 112.5 → 113.
                            _PointY = Math.round(_PointX / 6.4f);
                        }
                    }
                }else{
                    _PointX= screenPoint.x;
                    _PointY = Math.round(_PointX / 6.4f);
                }

                rootView.addView((View)bannerView,getBannerLayoutParams(activity,_PointX,_PointY));
            }

        }catch (Exception e){
            // Every exception in handle, including a null activity, is reported with one fixed
            // message.
            super.onAdFailed(keySuffix,adInfo,"request ad failed");
        }
    }


    /**
     * Only captures state for handle. A context that is not an Activity throws, and that failure
     * is reported before any callback is attached, so it reaches none.
     */
    @Override
    public void initAdapter(AdViewManager adViewManager,AdInfo info) {
        try {
            keySuffix = info.getKeySuffix();
            this.adViewManager=adViewManager;
            activity = (Activity) adViewManager.getAdRationContext(keySuffix);
            if (activity != null) {

            }

        }catch (Exception e){
            super.onAdFailed(keySuffix,info,"request ad failed");
        }
    }
}
