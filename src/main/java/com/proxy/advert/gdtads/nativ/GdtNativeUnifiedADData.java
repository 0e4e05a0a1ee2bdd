/*
 * Wraps one SDK unified native ad, forwarding data reads, video control and lifecycle calls to it.
 * It also translates the SDK's media and event callbacks into the proxy's listener types, turning
 * SDK errors into GdtAdError. Binding takes proxy views and options and unwraps them before they
 * reach the SDK. The wrapped ad is set only in the constructor and is used by nearly every method.
 */
package com.proxy.advert.gdtads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.proxy.advert.gdtads.GdtAdError;
import com.proxy.advert.gdtads.GdtVideoOption;
import com.proxy.advert.gdtads.information.GdtMediaView;
import com.proxy.advert.gdtads.nativ.widget.GdtNativeAdContainer;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GdtNativeUnifiedADData {
    public Map<String, String> ext = new HashMap<>();

    private NativeUnifiedADData adData;

    /**
     * adData is not null-checked, and nearly every method dereferences it.
     */
    public GdtNativeUnifiedADData(NativeUnifiedADData adData) {
        this.adData = adData;
        // ext is read from the SDK type rather than from adData, so it is the same static map for
        // every instance. The HashMap created in the field initializer is discarded.
        this.ext = NativeUnifiedADData.ext;
    }

    /**
     * A null listener maps to null, so the SDK gets no media listener. Otherwise each callback
     * forwards to the proxy listener of the same name.
     */
    private NativeADMediaListener handlerMediaListener(final GdtNativeADMediaListener gdtNativeADMediaListener) {
        if (gdtNativeADMediaListener == null){
            return null;
        }
        return new NativeADMediaListener() {
            @Override
            public void onVideoClicked() {
                gdtNativeADMediaListener.onVideoClicked();
            }

            @Override
            public void onVideoCompleted() {
                gdtNativeADMediaListener.onVideoCompleted();
            }

            @Override
            public void onVideoError(AdError adError) {
                // Only the error code and message are carried over into the proxy error.
                gdtNativeADMediaListener.onVideoError(new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
            }

            @Override
            public void onVideoInit() {
                gdtNativeADMediaListener.onVideoInit();
            }

            @Override
            public void onVideoLoaded(int i) {
                // The int from the SDK is forwarded unchanged.
                gdtNativeADMediaListener.onVideoLoaded(i);
            }

            @Override
            public void onVideoLoading() {
                gdtNativeADMediaListener.onVideoLoading();
            }

            @Override
            public void onVideoPause() {
                gdtNativeADMediaListener.onVideoPause();
            }

            @Override
            public void onVideoReady() {
                gdtNativeADMediaListener.onVideoReady();
            }

            @Override
            public void onVideoResume() {
                gdtNativeADMediaListener.onVideoResume();
            }

            @Override
            public void onVideoStart() {
                gdtNativeADMediaListener.onVideoStart();
            }

            @Override
            public void onVideoStop() {
                gdtNativeADMediaListener.onVideoStop();
            }
        };
    }

    public void bindAdToView(Context context, GdtNativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickableViews) {
        // The proxy container is passed to the SDK as it is, not unwrapped like the media view
        // below.
        adData.bindAdToView(context, container, params, clickableViews);
    }

    public void bindMediaView(GdtMediaView mediaView, GdtVideoOption videoOption, GdtNativeADMediaListener mediaListener) {
        // mediaView and videoOption are unwrapped and must be non-null. mediaListener may be null
        // and then binds no media callbacks.
        adData.bindMediaView(mediaView.getMediaView(), videoOption.getVideoOption(), handlerMediaListener(mediaListener));
    }

    public void destroy() {
        adData.destroy();
    }

    public boolean equalsAdData(GdtNativeUnifiedADData data){
        // Compares the wrapped SDK ads through the SDK's own check. The argument must be non-null.
        return adData.equalsAdData(data.getAdData());
    }

    public NativeUnifiedADData getAdData(){
        // Exposes the raw SDK object, so callers can bypass the wrapper's translation of listeners
        // and errors.
        return adData;
    }

    public int getAdPatternType() {
        return adData.getAdPatternType();
    }

    public double getAppPrice() {
        return adData.getAppPrice();
    }

    public int getAppScore() {
        return adData.getAppScore();
    }

    public int getAppStatus() {
        return adData.getAppStatus();
    }

    public String getDesc() {
        return adData.getDesc();
    }

    public long getDownloadCount() {
        return adData.getDownloadCount();
    }

    public int getECPM() {
        return adData.getECPM();
    }

    public String getECPMLevel() {
        return adData.getECPMLevel();
    }

    public String getIconUrl() {
        return adData.getIconUrl();
    }

    public List<String> getImgList() {
        return adData.getImgList();
    }

    public String getImgUrl() {
        return adData.getImgUrl();
    }

    public int getPictureHeight() {
        return adData.getPictureHeight();
    }

    public int getPictureWidth() {
        return adData.getPictureWidth();
    }

    public int getProgress() {
        return adData.getProgress();
    }

    public String getTitle() {
        return adData.getTitle();
    }

    public int getVideoCurrentPosition() {
        return adData.getVideoCurrentPosition();
    }

    public int getVideoDuration() {
        return adData.getVideoDuration();
    }

    public boolean isAppAd() {
        return adData.isAppAd();
    }

    public void negativeFeedback() {
        adData.negativeFeedback();
    }

    public void pauseVideo() {
        adData.pauseVideo();
    }

    public void resume() {
        adData.resume();
    }

    public void resumeVideo() {
        adData.resumeVideo();
    }

    public void setNativeAdEventListener(final GdtNativeADEventListener gdtNativeADEventListener) {
        // A null listener is ignored rather than passed on, so any listener already registered
        // with the SDK stays in place.
        if (gdtNativeADEventListener != null) {
            adData.setNativeAdEventListener(new NativeADEventListener() {
                @Override
                public void onADClicked() {
                    gdtNativeADEventListener.onADClicked();
                }

                @Override
                public void onADError(AdError adError) {
                    // The SDK error is rebuilt as a GdtAdError with the same code and message
                    // before it reaches the proxy listener.
                    gdtNativeADEventListener.onADError(new GdtAdError(adError.getErrorCode(),adError.getErrorMsg()));
                }

                @Override
                public void onADExposed() {
                    gdtNativeADEventListener.onADExposed();
                }

                @Override
                public void onADStatusChanged() {
                    gdtNativeADEventListener.onADStatusChanged();
                }
            });
        }
    }

    public void setVideoMute(boolean mute) {
        // Forwards the mute flag straight to the SDK, which applies it to the bound video.
        adData.setVideoMute(mute);
    }

    public void startVideo() {
        adData.startVideo();
    }

    public void stopVideo() {
        adData.stopVideo();
    }
}
