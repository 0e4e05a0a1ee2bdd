/*
 * Adapts an SDK NativeMediaADData to the GdtNativeMediaADData interface and supplies the equality
 * check that the wrapper exposes. init returns an anonymous wrapper that forwards each playback,
 * binding, reporting and getter call to the held SDK object. Its equalsAdData calls back into
 * gdtEqualsAdData on this enclosing instance. That check invokes a fixed list of getter names by
 * reflection on both the SDK object and the other wrapper, then compares the results in pairs. A
 * name missing from either type makes every comparison false.
 */
package com.proxy.advert.gdtads.information.data;

import android.content.res.Configuration;
import android.view.View;

import com.mob.tools.utils.ReflectHelper;
import com.proxy.advert.gdtads.information.GdtMediaListener;
import com.proxy.advert.gdtads.information.GdtMediaView;
import com.proxy.advert.gdtads.information.GdtNativeMediaADData;
import com.qq.e.ads.nativ.NativeMediaADData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ToGdtNativeMediaADData {

    /**
     * Getters compared by equalsAdData, checked in this order until the first mismatch. getImgList
     * is the only entry returning a collection, and isEquals has its own branch for it.
     */
    private static final String[] equalsMethods = {"getTitle", "getDesc", "getIconUrl", "getImgUrl",
            "getAdPatternType", "isAPP", "getAPPScore", "getAPPPrice", "isVideoAD",
            "getImgList"};

    /**
     * Boxed types and String that count as simple values. A getter result of one of these classes
     * is compared with equals; anything else falls through to the list branch or to false.
     */
    private static final List<? extends Class<? extends Serializable>> WRAPPER = Arrays
            .asList(Byte.class,
                    Short.class,
                    Integer.class, Long.class, Float.class, Double.class, Character.class,
                    Boolean.class,
                    String.class);

    NativeMediaADData nativeMediaADData;

    public ToGdtNativeMediaADData(NativeMediaADData nativeMediaADData) {
        this.nativeMediaADData = nativeMediaADData;
    }

    /**
     * Both sides must be non-null, otherwise the result is false, even when both are null. The
     * result is true only if every name in equalsMethods compares equal.
     */
    final boolean gdtEqualsAdData(GdtNativeMediaADData otherAdData) {
        int i = 0;
        if (nativeMediaADData != null && otherAdData != null) {
            while (i < equalsMethods.length) {
                if (!isEquals(nativeMediaADData, otherAdData, equalsMethods[i])) {
                    return false;
                }
                i++;
            }
            return true;
        }
        return false;
    }

    private boolean isEquals(NativeMediaADData nativeMediaADData,
            GdtNativeMediaADData gdtNativeMediaADData, String method) {
        try {
            // Each getter is called by name through ReflectHelper. A name the object lacks, or any
            // exception later in this block, is swallowed and the method returns false.
            Object o1 = ReflectHelper.invokeInstanceMethod(nativeMediaADData, method);
            Object o2 = ReflectHelper.invokeInstanceMethod(gdtNativeMediaADData, method);
            // Scalar results are compared with equals: getAPPScore returning 4 on both sides gives
            // boxed Integers found in WRAPPER, so the result is true. Two null results also count
            // as simple and equal.
            if (isSimpleField(o1, o2)) {
                return isEqualsField(o1, o2);
            }
            // Image lists are sorted before comparing, so the same URLs in a different order
            // match. The sort happens in place on the lists the getters returned; an unmodifiable
            // list, or a null on one side only, throws and ends in false.
            if ("getImgList".equals(method)) {
                Collections.sort((List<String>) o1);
                Collections.sort((List<String>) o2);
                return o1.equals(o2);
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private boolean isEqualsField(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        if (o1 != null && o2 != null) {
            return o1.equals(o2);
        }
        return false;
    }

    /**
     * When one value is null, the class of the other decides. A null next to a String counts as
     * simple, and isEqualsField then returns false.
     */
    private boolean isSimpleField(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return true;
        }
        Class<?> classes = o1 != null ? o1.getClass() : o2.getClass();
        return classes.isPrimitive() || WRAPPER.contains(classes);
    }

    public GdtNativeMediaADData init() {
        return new GdtNativeMediaADData() {
            // Binds the SDK object to the inner MediaView of the GdtMediaView, not to the
            // FrameLayout itself.
            @Override
            public void bindView(GdtMediaView gdtMediaView, boolean useOriginClick) {
                nativeMediaADData.bindView(gdtMediaView.getMediaView(), useOriginClick);
            }

            @Override
            public void destroy() {
                nativeMediaADData.destroy();
            }

            // Compares against another wrapper through the enclosing instance's reflective check,
            // not by identity.
            @Override
            public boolean equalsAdData(GdtNativeMediaADData otherAdData) {
                return gdtEqualsAdData(otherAdData);
            }

            // getADData, getInformationData and getType return null on this wrapper; the item's
            // type comes from the enclosing GdtContentAdData.
            @Override
            public GdtNativeMediaADData getADData() {
                return null;
            }

            @Override
            public double getAPPPrice() {
                return nativeMediaADData.getAPPPrice();
            }

            @Override
            public int getAPPScore() {
                return nativeMediaADData.getAPPScore();
            }

            @Override
            public int getAPPStatus() {
                return nativeMediaADData.getAPPStatus();
            }

            @Override
            public int getAdPatternType() {
                return nativeMediaADData.getAdPatternType();
            }

            @Override
            public int getCurrentPosition() {
                return nativeMediaADData.getCurrentPosition();
            }

            @Override
            public String getDesc() {
                return nativeMediaADData.getDesc();
            }

            @Override
            public long getDownloadCount() {
                return nativeMediaADData.getDownloadCount();
            }

            @Override
            public int getDuration() {
                return nativeMediaADData.getDuration();
            }

            @Override
            public String getIconUrl() {
                return nativeMediaADData.getIconUrl();
            }

            @Override
            public List<String> getImgList() {
                return nativeMediaADData.getImgList();
            }

            @Override
            public String getImgUrl() {
                return nativeMediaADData.getImgUrl();
            }

            @Override
            public GdtContentData getInformationData() {
                return null;
            }

            @Override
            public int getProgress() {
                return nativeMediaADData.getProgress();
            }

            @Override
            public String getTitle() {
                return nativeMediaADData.getTitle();
            }

            @Override
            public GdtContentAdType getType() {
                return null;
            }

            @Override
            public boolean isAPP() {
                return nativeMediaADData.isAPP();
            }

            @Override
            public boolean isPlaying() {
                return nativeMediaADData.isPlaying();
            }

            @Override
            public boolean isVideoAD() {
                return nativeMediaADData.isVideoAD();
            }

            @Override
            public boolean isVideoLoaded() {
                return nativeMediaADData.isVideoLoaded();
            }

            @Override
            public void onClicked(View view) {
                nativeMediaADData.onClicked(view);
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                nativeMediaADData.onConfigurationChanged(newConfig);
            }

            @Override
            public void onExposured(View view) {
                nativeMediaADData.onExposured(view);
            }

            @Override
            public void onScroll(int top, View view) {
                nativeMediaADData.onScroll(top, view);
            }

            @Override
            public void play() {
                nativeMediaADData.play();
            }

            @Override
            public void preLoadVideo() {
                nativeMediaADData.preLoadVideo();
            }

            @Override
            public void resume() {
                nativeMediaADData.resume();
            }

            // The GdtMediaListener is itself an SDK MediaListener, so it is passed through as is.
            // Its onVideoError converts SDK errors before they reach onNewVideoError.
            @Override
            public void setMediaListener(GdtMediaListener listener) {
                nativeMediaADData.setMediaListener(listener);
            }

            @Override
            public void setVolumeOn(boolean on) {
                nativeMediaADData.setVolumeOn(on);
            }

            @Override
            public void stop() {
                nativeMediaADData.stop();
            }
        };
    }
}
