/*
 * Shows a splash-screen ad with a countdown and then sends the host activity on to a target
 * screen. getAd checks that a target is set, starts a one-second countdown, and asks the base
 * class to fetch an ad. bindAd loads the ad's first image and shows it either full screen
 * (vertical splash) or as a card over a random background. The ad can also offer an APK download.
 * The countdown reaching zero, the skip label, a failed load and a click on the ad each end the
 * splash, and the finished flag keeps jumpToTarget to a single transition. setActivity and a
 * target must be set before getAd, because the countdown and the navigation both use activity.
 */
package com.evrovan.feedads.api.view;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.feedads.PublicApi;
import com.evrovan.feedads.R;
import com.evrovan.feedads.common.AbsADView;
import com.evrovan.feedads.common.AdInfo;
import com.evrovan.feedads.data.cache.BitmapCache;
import com.evrovan.feedads.data.net.request.RequestCallbacks;
import com.evrovan.feedads.data.net.request.RequestError;
import com.evrovan.feedads.util.DisplayUtil;
import com.evrovan.feedads.util.Logger;
import com.evrovan.feedads.util.NetworkUtil;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SplashADView extends AbsADView {

    /**
     * Host activity that is navigated away from and finished; the countdown posts its UI updates
     * through it, so it must be set before getAd.
     */
    Activity activity;
    TextView skipText;

    /**
     * 倒计时秒数，默认5秒
     */
    int timeout = 5;

    private ImageView fullImage;
    private ImageView starImage;
    private TextView titleText;
    private TextView todayText;
    private ImageView adImage;
    private TextView downloadText;
    private TextView actionButton;
    private View contentView;
    /**
     * When true, a failed ad load ends the splash at once instead of waiting for the countdown;
     * changed through finishIfFailed.
     */
    private boolean finishIfFailed = true;
    /**
     * Used only when targetIntent is null; jumpToTarget and openLink give an explicit intent
     * precedence over this class.
     */
    private Class targetActivity;
    private Intent targetIntent;
    /**
     * Created with the view and set to null by stopCountdown, so a countdown can start only once
     * per instance.
     */
    private Timer timer = new Timer();
    private TimerTask countdownTask;
    /**
     * Four backgrounds for the card layout; bindAd picks one with nextInt(4), so the bound and
     * this array's length must stay equal.
     */
    private int[] backgroundIds = new int[]{
            R.drawable.sg_ad_splash_bg_1, R.drawable.sg_ad_splash_bg_2, R.drawable.sg_ad_splash_bg_3,
            R.drawable.sg_ad_splash_bg_4};
    /**
     * Set on the first transition so that later ticks, skips or failures cannot start the target a
     * second time.
     */
    private boolean finished = false;

    public SplashADView(Context context) {
        super(context);
    }

    public SplashADView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashADView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SplashADView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * On Android O and later, and only when the app targets O or later, the download is queued
     * only if the app may request package installs. Otherwise the flag stays true and the request
     * is queued.
     */
    private void startDownload(DownloadManager manager, DownloadManager.Request request) {
        boolean permission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                permission = getContext().getPackageManager().canRequestPackageInstalls();
            }
        }
        if (permission) {
            Toast.makeText(getContext(), "开始下载。。。", Toast.LENGTH_SHORT).show();
            manager.enqueue(request);
        } else {
            Toast.makeText(getContext(), "没有安装权限", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the card layout without a parent and then adds it full size. It keeps references to
     * its children, which bindAd and showImage show, hide and fill.
     */
    private void inflateContent(RelativeLayout parent) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_splash_ad_sg, null);
        this.contentView = contentView.findViewById(R.id.ll_ad_content);
        todayText = (TextView) contentView.findViewById(R.id.tv_today);
        starImage = (ImageView) contentView.findViewById(R.id.iv_ad_star);
        titleText = (TextView) contentView.findViewById(R.id.tv_ad_title);
        adImage = (ImageView) contentView.findViewById(R.id.iv_ad_img);
        actionButton = (TextView) contentView.findViewById(R.id.tv_ad_btn);
        downloadText = (TextView) contentView.findViewById(R.id.tv_ad_download);
        parent.addView(contentView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * 展示图片
     */
    private void showImage(AdInfo ad, Bitmap bitmap) {
        // A vertical splash puts the bitmap into the full-screen image; any other ad fills the
        // card.
        if (ad.isVerticalSplash()) {
            fullImage.setImageBitmap(bitmap);
        } else {
            adImage.setImageBitmap(bitmap);
            titleText.setText(ad.getTitle());
            // Scales the card image's height to the bitmap's aspect ratio at the view's current
            // width. For example, a width of 600 and a 1000x500 bitmap give a ratio of 0.5 and a
            // height of 300. If the view has not been laid out yet its width is 0, the height is
            // 0, and the layout stays unchanged.
            int width = adImage.getWidth();
            int realHeight = bitmap.getHeight();
            int realWidth = bitmap.getWidth();
            float ratio = realHeight * 1.0f / realWidth;
            int height = (int) (width * ratio);
            ViewGroup.LayoutParams params = adImage.getLayoutParams();
            if (params != null && height > 0) {
                params.height = height;
                adImage.setLayoutParams(params);
            }
        }
        // Reports the impression only after the image has been placed, on both the network path
        // and the cached path.
        onAdShown();
    }

    /**
     * Fails with a toast, not an exception: first when storage write permission is missing, then
     * when the network check fails. Any other exception, including the one from apkFileName, is
     * only logged.
     */
    private void download(String url, final String apkName) {
        try {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "没有储存卡读写权限", Toast.LENGTH_SHORT).show();
            } else {
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // Saves into the public SGDOWNLOAD folder under just the last path part of
                // apkName, so directory parts in the name cannot change the folder.
                request.setDestinationInExternalPublicDir("SGDOWNLOAD", apkFileName(apkName));
                // 仅在wifi下下载
                if (1 == NetworkUtil.getNetworkType(getContext())) {
                    // Restricts the request to wifi as well, so the download manager will not
                    // switch to another network later.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                    startDownload(downloadManager, request);
                } else {
                    Toast.makeText(getContext(), "当前wifi不可用", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Reduces the name to its final path component, so "a/b/app.apk" becomes "app.apk". Names that
     * reduce to empty, "." or ".." are rejected with IllegalArgumentException.
     */
    private static String apkFileName(String apkName) {
        String name = new File(apkName).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw new IllegalArgumentException("invalid apk name: " + apkName);
        }
        return name;
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        // Cancels the timer as well as the task; a cancelled Timer cannot be scheduled again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Runs every second from time zero and posts to the UI thread, because the views may only
        // be touched there. With the default of 5, the label reads 5, 4, 3, 2, 1, 0, and the tick
        // that shows 0 (about five seconds in) calls jumpToTarget. After that, timeout goes
        // negative, and the finished flag makes any later tick that reaches jumpToTarget do
        // nothing.
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showSkipLabel) {
                            skipText.setText(timeout + "s 跳过广告");
                        } else {
                            skipText.setText(timeout + "");
                        }
                        if (timeout <= 0)
                            jumpToTarget();
                        timeout--;
                    }
                });
            }
        };
        timer.schedule(countdownTask, 0, 1000);
    }

    /**
     * Takes effect once. An explicit intent wins over the target class, and both start the target
     * and finish the host. With neither set, the view only releases its resources.
     */
    final void jumpToTarget() {
        if (!finished) {
            finished = true;
            if (targetIntent != null) {
                activity.startActivity(targetIntent);
                activity.finish();
            } else if (targetActivity != null) {
                activity.startActivity(new Intent(activity, targetActivity));
                activity.finish();
            } else {
                release();
            }
        }
    }

    @Override
    protected void release() {
        stopCountdown();
        super.release();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected void initView(Context context) {
        // The skip label shows the "s 跳过广告" text; without this, only the bare seconds are shown.
        showSkipLabel = true;
        RelativeLayout relativeLayout = new RelativeLayout(context);
        fullImage = new ImageView(context);
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fullImage.setLayoutParams(fullParams);
        fullImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // A click on the full image opens the bound ad's link. Any exception is logged so that a
        // bad link cannot crash the splash.
        fullImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adInfo != null) {
                    try {
                        openLink(adInfo.getLink());
                    } catch (Exception e) {
                        Logger.printException(e);
                    }
                }
            }
        });
        int padding = DisplayUtil.dp2px(getContext(), 5f);

        skipText = new TextView(context);
        skipText.setTextSize(12f);
        skipText.setPadding(padding, padding, padding, padding);
        skipText.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams stParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stParams.setMargins(0, DisplayUtil.dp2px(context, 30f), DisplayUtil.dp2px(context, 20f), 0);
        stParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        stParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipText.setLayoutParams(stParams);
        skipText.setBackgroundResource(R.drawable.sg_splash_close_bg);
        // Skipping ends the splash exactly like the countdown reaching zero.
        skipText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToTarget();
            }
        });
        // The order of adding sets the stacking: background image at the bottom, then the card,
        // then the skip label on top, where it can still take clicks.
        relativeLayout.addView(fullImage);
        inflateContent(relativeLayout);
        relativeLayout.addView(skipText);
        addView(relativeLayout);
    }

    @Override
    protected void bindAd(final AdInfo ad) {
        super.bindAd(ad);
        // Only the first image URL is used. A successful bitmap is cached before it is shown, so
        // that a later ad marked as coming from the cache can fall back to it.
        com.evrovan.feedads.data.net.ImageLoader.loadImage(ad.getImgs()[0], new RequestCallbacks.SuccessListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap response) {
                try {
                    BitmapCache.getInstance(getContext()).save(response);
                    showImage(ad, response);
                } catch (Exception e) {
                    onLoadFailed(e);
                }
            }
        }, new RequestCallbacks.FailureListener() {
            @Override
            public void onError(RequestError error) {
                try {
                    // The cached bitmap is used only for an ad marked as coming from the cache.
                    // Every other path, or an empty cache, reports the original request error.
                    if (ad.isFromCache()) {
                        Logger.log("load bitmap from cache");
                        Bitmap bitmap = BitmapCache.getInstance(getContext()).getCachedBitmap();
                        if (bitmap != null) {
                            showImage(ad, bitmap);
                        } else {
                            Logger.log("load bitmap fail");
                            onLoadFailed(error);
                        }
                    } else {
                        Logger.log("load bitmap fail");
                        onLoadFailed(error);
                    }
                } catch (Exception e) {
                    onLoadFailed(error);
                }
            }
        }, requestTag);
        // A vertical splash hides the whole card and, if a download URL exists, offers the
        // download through downloadText alone.
        if (ad.isVerticalSplash()) {
            todayText.setVisibility(GONE);
            starImage.setVisibility(GONE);
            contentView.setVisibility(GONE);
            actionButton.setVisibility(GONE);
            if (!TextUtils.isEmpty(ad.getDurl())) {
                downloadText.setVisibility(VISIBLE);
                downloadText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(ad.getDurl(), ad.getApkName());
                    }
                });
            }
        } else {
            todayText.setVisibility(VISIBLE);
            starImage.setVisibility(VISIBLE);
            contentView.setVisibility(VISIBLE);
            actionButton.setVisibility(VISIBLE);
            Random random = new Random();
            fullImage.setScaleType(ImageView.ScaleType.FIT_XY);
            fullImage.setImageResource(backgroundIds[random.nextInt(4)]);
            // Without a download URL the action button keeps its layout text and gets no click
            // listener.
            if (!TextUtils.isEmpty(ad.getDurl())) {
                actionButton.setText("立即下载");
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        download(ad.getDurl(), ad.getApkName());
                    }
                });
            }
        }
    }


    @Override
    protected void onLoadFailed(Exception e) {
        super.onLoadFailed(e);
        // Stops the countdown on a failed load. When finishIfFailed is false, the view stays, and
        // no tick will end it later.
        stopCountdown();
        if (finishIfFailed)
            jumpToTarget();
    }

    @Override
    protected void openLink(String link) {
        if (targetIntent != null) {
            super.openLinkThenStart(link, targetIntent);
        } else if (targetActivity != null) {
            super.openLinkThenStart(link, new Intent(activity, targetActivity));
        }
        finished = true;
        activity.finish();
    }

    @Override
    @PublicApi
    public SplashADView cancelable(boolean cancelable) {
        // Also turns the skip label's clickability on or off, so that a non-cancelable splash can
        // only end through the countdown, the ad or a failure.
        super.cancelable(cancelable);
        skipText.setClickable(cancelable);
        return this;
    }

    @PublicApi
    public SplashADView finishIfFailed(boolean finish) {
        finishIfFailed = finish;
        return this;
    }

    @Override
    @PublicApi
    public void getAd() {
        // Fails fast before any countdown or request starts, because jumpToTarget needs a target
        // to leave the splash.
        if (targetActivity == null && targetIntent == null) {
            throw new IllegalStateException("TargetActivity、TargetIntent不能同时为空！");
        }
        // The countdown starts before the fetch, so the timeout also bounds a slow ad request.
        startCountdown();
        super.getAd(0);
    }

    @PublicApi
    public SplashADView setTargetActivity(Class cls) {
        targetActivity = cls;
        return this;
    }

    @PublicApi
    public SplashADView setTargetIntent(Intent targetIntent) {
        this.targetIntent = targetIntent;
        return this;
    }

    @PublicApi
    public SplashADView setTimeout(int timeout) {
        // Applies only if set before getAd; the countdown reads and decrements this same field.
        this.timeout = timeout;
        return this;
    }

    @PublicApi
    public void skip() {
        jumpToTarget();
    }
}
