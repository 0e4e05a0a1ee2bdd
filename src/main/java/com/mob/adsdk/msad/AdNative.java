/*
 * Turns ad data objects into on-screen banner, interstitial, native, express native and splash ads
 * for one Activity, and reports progress through each ad type's listener. Image and GIF downloads
 * run on ThreadPool.executor and pass their result back through UIHandler, so view updates and
 * listener calls happen in the handler callback rather than on the worker thread. Banner,
 * interstitial and splash ads inflate a layout, attach it to their ad object with setAdView, and
 * call onLoaded then onADExposure once the image is in place; clicks on the image go to the ad's
 * interaction listener. showSplash reads only the local file path that preloadSplash stored on the
 * same SplashAdData, so preloadSplash must finish first.
 */
package com.mob.adsdk.msad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mob.adsdk.R;
import com.mob.adsdk.msad.gif.GifImageView;
import com.mob.adsdk.msad.nativ.ExpressAdListener;
import com.mob.adsdk.msad.nativ.MediaView;
import com.mob.adsdk.msad.nativ.NativeAdItem;
import com.mob.adsdk.msad.nativ.NativeType;
import com.mob.adsdk.msad.nativ.model.ImageTextExpressAd;
import com.mob.adsdk.msad.nativ.model.OnlyImageExpressAd;
import com.mob.adsdk.msad.splash.SkipView;
import com.mob.adsdk.nativ.express.ExpressAdPadding;
import com.mob.adsdk.nativ.express.MobADSize;
import com.mob.adsdk.network.HttpGetJsonCallback;
import com.mob.adsdk.network.ThreadPool;
import com.mob.adsdk.utils.CountDown;
import com.mob.adsdk.utils.FileHelper;
import com.mob.adsdk.utils.MobAdLogger;
import com.mob.tools.utils.BitmapHelper;
import com.mob.tools.utils.ResHelper;
import com.mob.tools.utils.UIHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * ssp SDK 广告位操作
 */
public final class AdNative {

    /**
     * Context for every layout inflation, size conversion and download in this class; each method
     * copies it into a final local so that its anonymous callbacks can capture it.
     */
    Activity activity;

    /**
     * Keeps the Activity for the life of this object; every method after this uses it.
     */
    public AdNative(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds a banner view sized from adSize and the creative's aspect ratio, then loads the first
     * image URL. A ".gif" URL goes through loadGif and any other URL through loadImage. The banner
     * reaches the listener only after the image has loaded.
     */
    public final void showBanner(final com.mob.adsdk.msad.banner.BannerAdData banner, MobADSize adSize, final com.mob.adsdk.msad.banner.AdListener listener) {
        final Activity activity = this.activity;

        // Aspect ratio of the creative, width over height; the banner height is derived from it
        // below.
        float w_h = banner.getWidth() / banner.getHeight();
        int width = adSize.getWidth();
        int height = adSize.getHeight();
        int screenWidth = ResHelper.getScreenWidth(activity);

        // MATCH_PARENT means full screen width; any other value is taken as dp and converted to
        // pixels.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = screenWidth;
        } else {
            width = ResHelper.dipToPx(activity, width);
        }

        // Clamps the width to between 80% of the screen and the full screen. For example, on a
        // 1080px screen at density 2, a 300dp request becomes 600px, which is below 864 (1080 *
        // 0.8), so the width becomes 864. A request wider than the screen becomes 1080.
        if (width < screenWidth) {
            if(width < (int) (screenWidth * 0.8)) {
                width = (int) (screenWidth * 0.8);
            }
        } else {
            width = screenWidth;
        }

        // The height is computed from the width less a 30dp margin, not the full width. Continuing
        // the example with a 600x100 creative (ratio 6) and a 60px margin: (864 - 60) / 6 = 134px.
        int margin = ResHelper.dipToPx(activity, 30);
        height = (int) ((width - margin) / w_h);

        // adSize's height is ignored at this point; only the derived height is used.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        // Inflated with no parent, so the view stays detached until the caller adds the view that
        // bannerAd exposes to its own layout.
        final View v = LayoutInflater.from(activity).inflate(R.layout.banner_ad_layout, null);

        v.setLayoutParams(layoutParams);

        // The ad object handed to the listener; it also carries the interaction listener that the
        // click handler below reads.
        final com.mob.adsdk.msad.banner.BannerAd bannerAd = new com.mob.adsdk.msad.banner.BannerAd(banner);

        // A null or empty URL list reports error 218 and nothing is loaded. If the first URL is
        // empty, no branch runs and no callback fires.
        if (banner.getImageUrls() == null || banner.getImageUrls().size() <= 0) {
            if (listener != null)
                listener.onAdError(218, "\u6ca1\u6709\u5339\u914d\u5230\u5e7f\u544a");
        } else if (!TextUtils.isEmpty(banner.getImageUrls().get(0))) {
            // The choice of loader depends only on the URL ending in ".gif"; the banner_image view
            // must therefore work for both a GifImageView and an ImageView.
            if (banner.getImageUrls().get(0).endsWith(".gif")) {
                loadGif(banner.getImageUrls().get(0), new HttpGetJsonCallback<byte[]>() {
                    @Override
                    public void onResponse(byte[] bytes) {
                        // Runs after loadGif has downloaded and read the file, so the bytes are
                        // complete before the animation starts.
                        GifImageView bannerImage = v.findViewById(R.id.banner_image);

                        bannerImage.setBytes(bytes);
                        bannerImage.startAnimation();

                        // setAdView, onLoaded and onADExposure happen together and only when a
                        // listener is present, so exposure is reported right after load with
                        // nothing in between.
                        if (listener != null) {
                            bannerAd.setAdView(v);
                            listener.onLoaded(bannerAd);
                            listener.onADExposure();
                        }
                    }

                    // Any download or read failure in loadGif arrives here and is reported as
                    // error 211.
                    @Override
                    public void onFailure(Throwable throwable) {
                        if (listener != null)
                            listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                    }

                });
            } else {
                final View bannerImage = v.findViewById(R.id.banner_image);
                // loadImage casts this view to ImageView in its callback and passes null for the
                // bitmap on failure; the null case below maps that failure to error 211.
                loadImage(bannerImage, banner.getImageUrls().get(0), new ImageCallback() {
                    @Override
                    public void image(ImageView bannerImage, Bitmap bitmap) {
                        if(listener != null) {
                            if(bitmap != null) {
                                bannerImage.setImageBitmap(bitmap);
                                bannerAd.setAdView(v);
                                listener.onLoaded(bannerAd);
                                listener.onADExposure();
                            }else{
                                listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                            }
                        }
                    }
                });
            }
        }
        // Closing detaches the banner from whatever parent the caller gave it, then notifies the
        // listener. The close button is wired even when loading failed.
        v.findViewById(R.id.banner_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (v.getParent() != null)
                    ((ViewGroup) v.getParent()).removeView(v);
                if (listener != null)
                    listener.onADClosed();
            }
        });

        //点击事件
        v.findViewById(R.id.banner_image).setOnClickListener(new View.OnClickListener() {
            // Clicks are forwarded only if the caller has set an interaction listener on bannerAd;
            // otherwise the tap does nothing.
            @Override
            public void onClick(View view) {
                //第三方事件
                if (bannerAd.getInteractionListener() != null)
                    bannerAd.getInteractionListener().onAdClicked();
            }
        });
    }

    /**
     * Shows an interstitial in a popup window that is 300dp wide, with the height taken from the
     * creative's aspect ratio. Image loading works the same way as in showBanner, and the popup is
     * shown once the image is ready.
     */
    public final void showInterstitial(final com.mob.adsdk.msad.interstitial.InterstitialAdData interstitial, final com.mob.adsdk.msad.interstitial.AdListener listener) {
        final Activity activity = this.activity;

        float w_h = interstitial.getWidth() / interstitial.getHeight();
        int width = ResHelper.dipToPx(activity, 300);
        // For example, at density 2 the width is 600px; a 600x300 creative gives a ratio of 2, so
        // the height is 600 / 2 = 300px.
        int height = (int) (width / w_h);

        final com.mob.adsdk.msad.interstitial.InterstitialPopupWindow popupWindow = new com.mob.adsdk.msad.interstitial.InterstitialPopupWindow(activity, width, height);
        // The cancel button only closes the popup; onADClosed is sent from the dismiss listener
        // below, so every way of dismissing the popup reports the close.
        com.mob.adsdk.msad.interstitial.InterstitialPopupWindow.bindClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.close();
            }
        }, popupWindow.findView(R.id.popupwindow_cancel));
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null)
                    listener.onADClosed();
            }
        });
        // The popup's content view serves as both the ad view and the lookup root for the image
        // view.
        final View contentView = popupWindow.getContentView();
        final com.mob.adsdk.msad.interstitial.InterstitialAd interstitialAd = new com.mob.adsdk.msad.interstitial.InterstitialAd(interstitial);

        // Same checks as the banner: a missing or empty URL list reports 218, and an empty first
        // URL does nothing.
        if (interstitial.getImageUrls() == null || interstitial.getImageUrls().size() <= 0) {
            if (listener != null)
                listener.onAdError(218, "\u6ca1\u6709\u5339\u914d\u5230\u5e7f\u544a");
        } else if (!TextUtils.isEmpty(interstitial.getImageUrls().get(0))) {
            if (interstitial.getImageUrls().get(0).endsWith(".gif")) {
                loadGif(interstitial.getImageUrls().get(0), new HttpGetJsonCallback<byte[]>() {
                    @Override
                    public void onResponse(byte[] bytes) {
                        GifImageView bannerImage = contentView.findViewById(R.id.interstitial_image);

                        bannerImage.setBytes(bytes);
                        bannerImage.startAnimation();
                        if (listener != null) {
                            interstitialAd.setAdView(contentView);
                            popupWindow.show();
                            listener.onLoaded(interstitialAd);
                            listener.onADExposure();
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        if (listener != null)
                            listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                    }

                });
            } else {
                View bannerImage = contentView.findViewById(R.id.interstitial_image);

                // The callback's view is the same interstitial_image view, cast to ImageView by
                // loadImage; a null bitmap means the download failed.
                loadImage(bannerImage, interstitial.getImageUrls().get(0), new ImageCallback() {
                    @Override
                    public void image(ImageView interstitialImage, Bitmap bitmap) {
                        if (bitmap == null) {
                            if (listener != null)
                                listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                        } else {
                            interstitialImage.setImageBitmap(bitmap);
                            if (listener != null) {
                                interstitialAd.setAdView(contentView);
                                popupWindow.show();
                                listener.onLoaded(interstitialAd);
                                listener.onADExposure();
                            }
                        }

                    }
                });
            }
        }

        //点击事件
        contentView.findViewById(R.id.interstitial_image).setOnClickListener(new View.OnClickListener() {
            // Taps on the image go to the interaction listener on interstitialAd, if one is set.
            @Override
            public void onClick(View view) {
                //第三方事件
                if (interstitialAd.getInteractionListener() != null)
                    interstitialAd.getInteractionListener().onAdClicked();
            }
        });
    }

    /**
     * Creates one MediaView per requested ad and builds a NativeAdItem for each MediaView as it
     * finishes loading. All items are added to one shared list, and the listener receives that
     * whole list each time, so it can be called up to adNum times with a growing list.
     */
    public final void loadNativeAd(final com.mob.adsdk.msad.nativ.NativeAdData nativeAd, final com.mob.adsdk.msad.nativ.AdListener listener) {
        final Activity activity = this.activity;

        // An ad count of 0 means one ad.
        int adNum = 1;
        if (nativeAd.getAdCount() != 0) {
            adNum = nativeAd.getAdCount();
        }

        final List<NativeAdItem> list = new ArrayList<>();
        for (int i = 0; i < adNum; i++) {
            final MediaView mediaView = new MediaView(activity);

            // Each load callback builds its item from the same nativeAd fields; only the MediaView
            // differs between items.
            mediaView.setVideoListener(new MediaView.VideoListener() {
                @Override
                public void onLoaded(final MediaView mediaView) {

                    list.add(new NativeAdItem(nativeAd).new Builder()
                            .setTitle(nativeAd.getTitle())
                            .setDescription(nativeAd.getDescription())
                            .setAdType(nativeAd.getAdType())
                            .setIconUrl(nativeAd.getIconUrl())
                            .setImageUrls(nativeAd.getImageUrls())
                            .setMediaView(mediaView)
                            .build());

                    // Passes the shared list itself, so items added by later loads also appear in
                    // any list the listener has kept.
                    if (listener != null)
                        listener.onAdLoaded(list);

                    // Ad type 2 uses video: the URL is set before load and playback starts once
                    // loaded.
                    if (nativeAd.getAdType() == 2)
                        mediaView.play();

                    if (listener != null)
                        listener.onADExposure();
                }
            });

            if (nativeAd.getAdType() == 2)
                mediaView.setVideoUrl(nativeAd.getVideoUrl());

            // Starts loading; the item appears only through the onLoaded callback above.
            mediaView.load();
        }
    }

    /**
     * Picks an express ad class and layout from the ad data. Ad type 1 is chosen by style, and any
     * other ad type becomes a VideoExpressAd. The constructed objects are not kept here, so each
     * must report to the listener on its own.
     */
    public final void showExpressNativeAd(final com.mob.adsdk.msad.nativ.NativeAdData nativeAd, MobADSize adSize, final ExpressAdPadding adPadding, final ExpressAdListener listener) {

        final Activity activity = this.activity;

        // With ad type 1 and a style that matches none of these branches, nothing is created and
        // the listener gets no call.
        if (nativeAd.getAdType() == 1) {
            if (nativeAd.getStyle() == NativeType.LEFT_IMAGE) {
                new com.mob.adsdk.msad.nativ.model.SideImageExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_img_left);
            } else if (nativeAd.getStyle() == NativeType.RIGHT_IMAGE) {
                new com.mob.adsdk.msad.nativ.model.SideImageExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_img_right);
            } else if (nativeAd.getStyle() == NativeType.IMAGE_TEXT) {
                new ImageTextExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_img_txt);
            } else if (nativeAd.getStyle() == NativeType.FlOAT_TEXT) {
                new ImageTextExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_txt_float);
            } else if (nativeAd.getStyle() == NativeType.FlOAT_TEXTS) {
                // Only this layout gets its title set here, through titleTv, after construction.
                ImageTextExpressAd nativeExpress = new ImageTextExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_txts_float);
                TextView titleTv = nativeExpress.getAdView().findViewById(R.id.titleTv);
                titleTv.setText(nativeExpress.getAdData().getTitle());
            } else if (nativeAd.getStyle() == NativeType.ONLY_IMAGE) {
                new OnlyImageExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_only_img);
            } else if (nativeAd.getStyle() == NativeType.TEXT_IMAGE) {
                new ImageTextExpressAd(activity, nativeAd, adSize, adPadding, listener, R.layout.native_express_ad_txt_img);
            } else if (nativeAd.getStyle() == NativeType.TWO_IMAGE) {
                // The boolean picks between the two-image (false) and three-image (true) variants
                // of the same class.
                new com.mob.adsdk.msad.nativ.model.MultiImageExpressAd(activity, nativeAd, adSize, adPadding, listener, false);
            } else if (nativeAd.getStyle() == NativeType.THREE_IMAGE) {
                new com.mob.adsdk.msad.nativ.model.MultiImageExpressAd(activity, nativeAd, adSize, adPadding, listener, true);
            }
        } else {
            new com.mob.adsdk.msad.nativ.model.VideoExpressAd(activity, nativeAd, adSize, adPadding, listener);
        }
    }

    /**
     * Downloads the first splash image URL on a worker thread and stores the local path on the
     * SplashAdData for showSplash. The result goes back through UIHandler as done() or onError().
     */
    public final void preloadSplash(final com.mob.adsdk.msad.splash.SplashAdData splash, final DownloadCallback callback) {
        final Activity activity = this.activity;

        ThreadPool.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // A null or empty URL list throws here, and the catch below turns that into
                    // onError().
                    String path = splash.getImageUrls().get(0);
                    // A URL ending in "gif" is saved as a raw file so its bytes can be read later;
                    // any other URL goes through BitmapHelper.
                    if (path.endsWith("gif")) {
                        path = FileHelper.download(activity, path);
                    } else {
                        path = BitmapHelper.downloadBitmap(activity, path);
                    }
                    // The local path set here is the only thing showSplash reads, so it must be
                    // set before showSplash runs.
                    splash.setLocalPath(path);

                    MobAdLogger.d("preload done");

                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (callback != null)
                                callback.done();
                            return false;
                        }
                    });


                } catch (final Throwable throwable) {
                    // Catches every failure, whether download or list access, and reports it
                    // through the same UIHandler route as success.
                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (callback != null)
                                callback.onError();
                            return false;
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds the splash view from the preloaded local file, adds it to the data's container, and
     * wires up skipping. If skipView is a SkipView, it handles skipping itself. Any other view
     * gets a CountDown that ends the splash on its own, and tapping that view ends it early.
     */
    public final void showSplash(final com.mob.adsdk.msad.splash.SplashAdData splash, final com.mob.adsdk.msad.splash.AdListener listener, final View skipView) {
        final Activity activity;
        activity = this.activity;

        //加载广告素材
        MobAdLogger.d("AdNativeloadPreSplashAd");
        // Filled in by preloadSplash. If it is missing, error 204 is reported and nothing is
        // shown.
        final String path = splash.getLocalPath();
        if (path == null || TextUtils.isEmpty(path)) {
            if (listener != null)
                listener.onAdError(204, "\u6ca1\u6709\u5e7f\u544a ");
            return;
        } else if (skipView instanceof SkipView || skipView.getVisibility() == View.VISIBLE || skipView.isShown()) {
            //插入广告视图
            final View splashView = LayoutInflater.from(activity).inflate(R.layout.splash_ad_layout, null);
            // The ad object given to the listener; its interaction listener decides whether skip
            // and end actually remove the splash.
            final com.mob.adsdk.msad.splash.SplashAd splashAd = new com.mob.adsdk.msad.splash.SplashAd(splash);

            // GIF files are read back as bytes; any other file is decoded as a bitmap in the else
            // branch.
            if (path.endsWith(".gif")) {
                GifImageView splashImage = splashView.findViewById(R.id.splash_image);
                try {
                    // A read failure reports 211 and returns before anything is added to the
                    // container.
                    splashImage.setBytes(FileHelper.readBytes(path));
                    splashImage.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (Throwable throwable) {
                    if (listener != null) {
                        MobAdLogger.i(throwable.getMessage());
                        listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                    }
                    return;
                }
                splashImage.startAnimation();

                // Must happen before the container add and the RelativeLayout cast below, both of
                // which read getAdView.
                splashAd.setAdView(splashView);

                if (splash.getContainer() != null)
                    splash.getContainer().addView(splashAd.getAdView());

                if (listener != null) {
                    listener.onLoaded(splashAd);
                    listener.onADExposure();
                }

                // The splash layout's root must be a RelativeLayout for this cast to work.
                RelativeLayout rootView = (RelativeLayout) splashAd.getAdView();
                // In the GIF branch, the skip view is added on top of the splash, whatever its
                // type, unless it already has a parent, in which case it stays where it is.
                if (skipView.getParent() == null)
                    rootView.addView(skipView);

                // A SkipView reports skips through its own listener. Removing the splash and
                // calling onADClosed happen only when an interaction listener is set on splashAd.
                if (skipView instanceof SkipView) {
                    ((SkipView) skipView).setOnSkipListener(new SkipView.OnSkipListener() {
                        @Override
                        public void onSkip() {
                            MobAdLogger.d("onSkip: ");
                            if (splashAd.getInteractionListener() != null) {
                                splashAd.getInteractionListener().onSkip();
                                //去掉父视图
                                if (splashView.getParent() != null)
                                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                                if (listener != null)
                                    listener.onADClosed();
                            }
                        }
                    });
                } else {
                    // For a plain skip view, the countdown drives the listener's onAdTick calls
                    // and ends the splash in onEnd.
                    CountDown countTime = new CountDown(activity);
                    final CountDown countDown = countTime;
                    countDown.setOnCountDownListener(new CountDown.onCountDownListener() {
                        @Override
                        public void onAdTick(long l) {
                            if (listener != null)
                                listener.onAdTick(l);
                        }

                        @Override
                        public void onEnd() {
                            if (splashAd.getInteractionListener() != null) {
                                splashAd.getInteractionListener().onSkip();
                                if (splashView.getParent() != null)
                                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                                if (listener != null)
                                    listener.onADClosed();
                            }
                            // Cancels even when no interaction listener is set, so the countdown
                            // stops whether or not the splash is removed.
                            countDown.cancel();
                        }
                    });
                    skipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancelling first keeps onEnd from running again after a manual skip.
                            countDown.cancel();
                            if (splashAd.getInteractionListener() != null) {
                                splashAd.getInteractionListener().onSkip();
                                if (splashView.getParent() != null)
                                    ((ViewGroup) splashView.getParent()).removeView(splashView);
                                if (listener != null)
                                    listener.onADClosed();
                            }
                        }
                    });
                    // Started only after both listeners are attached, so no tick is missed.
                    countDown.start();
                }

                //点击事件
                splashView.findViewById(R.id.splash_image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (splashAd.getInteractionListener() != null)
                            splashAd.getInteractionListener().onAdClicked();
                    }
                });
            } else {
                // One try block covers decode, sizing and wiring, so any failure here reports
                // error 211.
                try {
                    Bitmap bitmap = BitmapHelper.getBitmap(path);
                    GifImageView splashImage = splashView.findViewById(R.id.splash_image);
                    // The bitmap is sized to the container's current width and height.
                    splashImage.setBitmap(bitmap, splash.getContainer().getWidth(), splash.getContainer().getHeight());

                    splashAd.setAdView(splashView);
                    if (splash.getContainer() != null)
                        splash.getContainer().addView(splashAd.getAdView());
                    if (listener != null) {
                        listener.onLoaded(splashAd);
                        listener.onADExposure();
                    }

                    RelativeLayout rootView = (RelativeLayout) splashAd.getAdView();
                    // In this branch the skip view is added to the splash only when it is a
                    // SkipView; a plain skip view stays where the caller placed it.
                    if (skipView instanceof SkipView) {
                        rootView.addView(skipView);
                        ((SkipView) skipView).setOnSkipListener(new SkipView.OnSkipListener() {
                            @Override
                            public void onSkip() {
                                MobAdLogger.d("onSkip: ");
                                if (splashAd.getInteractionListener() != null) {
                                    splashAd.getInteractionListener().onSkip();
                                    if (splashView.getParent() != null)
                                        ((ViewGroup) splashView.getParent()).removeView(splashView);
                                    if (listener != null)
                                        listener.onADClosed();
                                }
                            }
                        });
                    } else {
                        // Same countdown logic as the GIF branch: ticks go to onAdTick, the end
                        // removes the splash, and a tap cancels and skips.
                        CountDown countTime = new CountDown(activity);
                        final CountDown countDown = countTime;
                        countDown.setOnCountDownListener(new CountDown.onCountDownListener() {
                            @Override
                            public void onAdTick(long l) {
                                if (listener != null) listener.onAdTick(l);
                            }

                            @Override
                            public void onEnd() {
                                if (splashAd.getInteractionListener() != null) {
                                    splashAd.getInteractionListener().onSkip();
                                    if (splashView.getParent() != null)
                                        ((ViewGroup) splashView.getParent()).removeView(splashView);
                                    if (listener != null) listener.onADClosed();
                                }
                                countDown.cancel();
                            }
                        });
                        skipView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                countDown.cancel();
                                if (splashAd.getInteractionListener() != null) {
                                    splashAd.getInteractionListener().onSkip();
                                    if (splashView.getParent() != null)
                                        ((ViewGroup) splashView.getParent()).removeView(splashView);
                                    if (listener != null)
                                        listener.onADClosed();
                                }
                            }
                        });
                        // Started last, after the end and click handlers exist.
                        countDown.start();
                    }


                    //点击事件
                    splashView.findViewById(R.id.splash_image).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (splashAd.getInteractionListener() != null)
                                splashAd.getInteractionListener().onAdClicked();
                        }
                    });
                } catch (Throwable throwable) {
                    if (listener != null) {
                        MobAdLogger.i(throwable.getMessage());
                        listener.onAdError(211, "\u5185\u5bb9\u52a0\u8f7d\u51fa\u9519");
                    }
                }
            }
        } else {
            // Reached when skipView is not a SkipView, is not VISIBLE, and is not shown.
            if (listener != null)
                listener.onAdError(215, "\u8df3\u8fc7\u89c6\u56fe\u4e0d\u53ef\u89c1\uff0c\u8bf7\u68c0\u67e5");
        }
    }

    /**
     * Result of preloadSplash; either method is called once, through UIHandler.
     */
    public interface DownloadCallback {
        public void done();

        public void onError();
    }

    /**
     * Decodes the bitmap for the given URL on a worker thread, then calls back through UIHandler
     * with the view cast to ImageView. On any failure the bitmap is null, and that null is the
     * only failure signal.
     */
    private void loadImage(final View view, final String urls, final ImageCallback callback) {
        final Activity activity = this.activity;
        ThreadPool.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception here, network or decode, falls through to the catch below
                    // instead of reaching the caller.
                    final Bitmap bitmap = BitmapHelper.getBitmap(activity, urls);
                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The cast happens here, inside the handler callback, so a view that
                            // is not an ImageView fails at this point rather than on the worker
                            // thread.
                            callback.image((ImageView) view, bitmap);
                            return false;
                        }

                    });
                } catch (Throwable throwable) {
                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            callback.image((ImageView) view, null);

                            return false;
                        }

                    });
                }

            }
        });
    }

    /**
     * Downloads the GIF to a file, reads it fully into memory, then posts the bytes or the error
     * through UIHandler. Only one of onResponse or onFailure runs.
     */
    private void loadGif(final String path, final HttpGetJsonCallback<byte[]> callback) {
        final Activity activity = this.activity;

        ThreadPool.executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Downloading and reading both run on the worker thread, so the callback
                    // receives a complete byte array.
                    String gifPath = FileHelper.download(activity, path);

                    final byte[] badBytes = FileHelper.readBytes(gifPath);

                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            callback.onResponse(badBytes);
                            return false;
                        }
                    });
                } catch (final Throwable throwable) {
                    UIHandler.sendEmptyMessage(0, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // The original Throwable is passed on; callers in this class ignore it
                            // and report a fixed error code.
                            callback.onFailure(throwable);
                            return false;
                        }
                    });
                }
            }
        });
    }


    /**
     * Callback for loadImage. The bitmap is null when loading failed.
     */
    interface ImageCallback {
        public void image(ImageView view, Bitmap bitmap);
    }
}
