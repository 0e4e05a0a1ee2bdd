/*
 * Banner adapter that drives an SDK AdView entirely through reflection. initAdapter loads the view
 * class and sets the app id on it statically from the AdInfo's app key. handle then builds the
 * view for the manager's activity and routes SDK listener calls, through a dynamic proxy, into the
 * base class's reporting methods. It adds the view to the manager's root view at a size read from
 * the root view's tag or derived from the screen width. clean detaches and destroys the view.
 */
package com.melratix.banner;

import android.app.Activity;
import android.content.Context;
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

public class AdBaiduBannerAdapter extends AdViewAdapter {
    /**
     * Set in initAdapter. If the class lookup failed, it stays null and the reflective calls in
     * handle throw, which is reported as a failure.
     */
    private Class<?> adViewBD;
    private  Object adInstance;
    String keySuffix;
    /**
     * The key is tag() plus "_banner"; getAdapter finds this class when an AdInfo's channel suffix
     * equals that key.
     */
    public static void load(AdRegistry registry) {
        registry.registerClass(tag() + "_banner", AdBaiduBannerAdapter.class);
    }

    private static String tag() {
        return "baidu";
    }


    /**
     * Guarded on adViewBD. The view is removed from whatever parent it has, then the SDK's destroy
     * method is invoked reflectively; any exception is swallowed so clean never throws.
     */
    @Override
    public void clean() {
        try {
            if (adViewBD!=null) {
                ViewGroup parent = (ViewGroup) ((View) adInstance).getParent();
                if (parent != null) {
                    parent.removeView((View) adInstance);
                }
                Method destory = adViewBD.getDeclaredMethod("destroy");
                destory.invoke(adInstance);
                adViewBD=null;
                adInstance=null;
                keySuffix=null;
            }
        }catch (Exception ignore){}
    }

    /**
     * When the manager has been collected or gives no activity, nothing is created and no failure
     * is reported. A context that is not an Activity throws ClassCastException and ends in the
     * catch below.
     */
    @Override
    public void handle() {
        try {
            AdViewBannerManager manager = (AdViewBannerManager) adViewManagerReference.get();
            if(manager!=null) {
                Activity activity = (Activity) manager.getAdRationContext(keySuffix);

                if (activity != null) {
                    Class<?> adSize = Class.forName("com.baidu.mobads.AdSize");
                    // Uses the first constant of the SDK's size enum.
                    Object sizeInstance = adSize.getEnumConstants()[0];
                    // The third entry of getConstructors() is invoked with the activity, the size
                    // constant and the ad id.
                    Constructor<?> constructor = adViewBD.getConstructors()[2];
                    adInstance = constructor.newInstance(activity,sizeInstance,adInfo.getAdId());
                    Class<?> listenerClazz = Class.forName("com.baidu.mobads.AdViewListener");

                    // Listener methods are matched by name only. Unlisted names, and the switch
                    // event, do nothing. Returning null fits listener methods that return void.
                    // The failure branch takes the SDK's first argument as the error message.
                    InvocationHandler handler = new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {

                            if(method.getName().equals("onAdReady")){
                                onAdReady(keySuffix,adInfo);
                            }else if(method.getName().equals("onAdShow")){
                                onAdDisplyed(keySuffix,adInfo);
                            }else if(method.getName().equals("onAdClick")){
                                onAdClick(keySuffix,adInfo);
                            }else if(method.getName().equals("onAdFailed")){
                                onAdFailed(keySuffix,adInfo,(String)args[0]);
                            }else if(method.getName().equals("onAdSwitch")){

                            }else if(method.getName().equals("onAdClose")){
                                onAdClosed(keySuffix,adInfo);
                            }
                            return null;
                        }
                    };

                    // The proxy implements the SDK listener interface and is installed on the view
                    // with setListener.
                    Object set_splashListener= Proxy.newProxyInstance(listenerClazz.getClassLoader(),new Class[] { listenerClazz }, handler);
                    Method method=adViewBD.getDeclaredMethod("setListener",listenerClazz);
                    method.invoke(adInstance,set_splashListener);

                    // Without a root view for adInfo's key, the view is created and has a listener
                    // but is never attached.
                    ViewGroup rootView = manager.getRootView(adInfo.getKey());
                    if(rootView!=null){
                        // The tag is expected to be a Point holding the wanted width and height in
                        // pixels; any other tag type throws and is reported as a failure.
                        Point point=(Point)rootView.getTag();
                        Point screenPoint=new Point();
                        WindowManager wmManager = activity.getWindowManager();
                        Display defaultDisplay = wmManager.getDefaultDisplay();
                        defaultDisplay.getSize(screenPoint);
                        if (point!=null){
                            int _PointX=(int)point.x;
                            int _PointY=(int)point.y;
                            // A size is out of range if either side is non-positive or larger than
                            // the screen. It then falls back to full screen width and a height of
                            // width × 3/20, e.g. 1080 → 162. A valid tag such as 600×90 is used
                            // unchanged.
                            if (_PointX<=0||_PointX>screenPoint.x||_PointY<=0||_PointY>screenPoint.y){
                                //出错值按默认值处理
                                _PointX= screenPoint.x;
                                _PointY = Math.round((_PointX * (3f / 20)));

                            }
                            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(_PointX,_PointY);
                            rootView.addView((View)adInstance,params);
                        }else{
                            // No tag gives the same default as an out-of-range one.
                            int _PointX= screenPoint.x;
                            int _PointY = Math.round((_PointX * (3f / 20)));
                            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(_PointX,_PointY);
                            rootView.addView((View)adInstance,params);
                        }

                    }
                }
            }
        }catch (Exception e){
            // Every exception in handle is reported with the same fixed message.
            super.onAdFailed(keySuffix,adInfo,"request ad failed");
        }

    }

    /**
     * setAppSid is static, hence the null receiver. keySuffix is set first so that handle and the
     * listener can use it.
     */
    @Override
    public void initAdapter(AdViewManager adViewManager,AdInfo info) {
        Context context=adViewManager.getContext();
        keySuffix = info.getKeySuffix();

        try {
            adViewBD = Class.forName("com.baidu.mobads.AdView");
            Method method_setAppSid=adViewBD.getDeclaredMethod("setAppSid",Context.class, String.class);
            method_setAppSid.invoke(null, context, info.getAppKey());
        }catch (Exception e){
            // innerCallback is assigned only after initAdapter returns, so this failure reaches no
            // callback.
            super.onAdFailed(keySuffix,info,"request ad failed");
        }
    }
}
