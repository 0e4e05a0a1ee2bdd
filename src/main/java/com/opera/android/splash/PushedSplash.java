/*
 * Shows a pushed splash image, read from the path in the "pushed_splash_path" setting, for a
 * limited delay. The constructors decode the bitmap and fetch the default display. onDraw crops
 * the image to portrait proportions and stretches it over the view, turning the canvas a quarter
 * turn when the view is wider than tall. The skip button ends the delay early. When a click URL
 * exists, a tap anywhere on the splash also ends the delay and then opens that URL through a
 * posted navigation request.
 */
package com.opera.android.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

import unnamed.BrowserController;
import unnamed.DelayedDrawLayout;
import unnamed.NavigationRequest;
import unnamed.SplashContentManager;

public class PushedSplash extends DelayedDrawLayout {
    /**
     * Decoded once at construction; drawSplash draws nothing while this is null.
     */
    private Bitmap splashImage;
    /**
     * Fetched from the current activity's window manager; its rotation picks the direction of the
     * landscape canvas turn.
     */
    private Display display;

    public PushedSplash(Context context) {
        super(context);
        initView();
    }

    public PushedSplash(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The skip button ends the delay at once instead of waiting for getDelayMillis to run out.
        findViewById(R.id.skip).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View paramView) {
                onDelayElapsed();
            }
        });

        // With an empty or missing click URL no listener is set, so tapping the splash does
        // nothing.
        final String clickUrl = SplashContentManager.getClickUrl();
        if (!TextUtils.isEmpty(clickUrl)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    // The splash delay is ended before the article open event is posted. Ending it
                    // sets up the main screen, whose tab takes the request once that set-up has run.
                    onDelayElapsed();
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EventDispatcher.post(new NavigationRequest(clickUrl, BrowserController.OpenSource.UiLink,
                                    false));
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawSplash(canvas);
    }

    private void initView() {
        // Layouts skip onDraw by default; clearing this flag lets drawSplash run.
        setWillNotDraw(false);
        splashImage = loadSplashImage();
        WindowManager manager = SystemUtil.getActivity().getWindowManager();
        display = manager.getDefaultDisplay();
    }

    private void drawSplash(Canvas canvas) {
        if (this.splashImage != null) {
            int canvasWidth = this.getWidth();
            int canvasHeight = this.getHeight();
            // A view wider than tall is treated as landscape, whatever the display rotation
            // reports.
            final boolean screenIsLandscape = canvasWidth > canvasHeight;
            int degree = 0;
            int offsetX = 0;
            int offsetY = 0;
            // In landscape the canvas is rotated so the image is drawn upright in portrait
            switch (this.display.getRotation()) {
                case Surface.ROTATION_90:
                    if (screenIsLandscape) {
                        degree = -90;
                        offsetX = -canvasHeight;
                    }
                    break;
                default:
                    if (screenIsLandscape) {
                        degree = 90;
                        offsetY = -canvasWidth;
                    }
            }
            if (screenIsLandscape) {
                canvas.save();
                canvas.rotate(degree);
                canvas.translate(offsetX, offsetY);
            } else {
                // The swap makes both orientations end with canvasWidth as the long side and
                // canvasHeight as the short side, matching the turned canvas in landscape. For a
                // 1080x1920 portrait view this gives canvasWidth 1920 and canvasHeight 1080.
                final int tmp = canvasWidth;
                canvasWidth = canvasHeight;
                canvasHeight = tmp;
            }

            final int srcImageWidth = this.splashImage.getWidth();
            // This is the source height whose aspect matches the long:short screen ratio, capped
            // at the image height. For a 1080x2400 image on that 1080x1920 view:
            // min(1920*1080/1080, 2400) = 1920.
            final int scaledHeight = Math.min((canvasWidth * srcImageWidth)
                    / canvasHeight, this.splashImage.getHeight());
            // Centres the crop vertically: (2400-1920)/2 = 240, so source rows 240 to 2160 are
            // used. The value is never negative.
            final int srcImageRectTop = Math.max(0, (this.splashImage
                    .getHeight() - scaledHeight) / 2);

            // The destination is short side wide by long side tall, so the crop is scaled to fill
            // the portrait-shaped area.
            canvas.drawBitmap(this.splashImage, new Rect(0, srcImageRectTop,
                    srcImageWidth, srcImageRectTop + scaledHeight), new Rect(0,
                    0, canvasHeight, canvasWidth), null);
            if (screenIsLandscape) {
                canvas.restore();
            }
        }
    }

    private Bitmap loadSplashImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at full 32-bit colour instead of a reduced pixel format.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapUtils.decodeFileWithOptions(SettingsManager.getInstance()
                .getString("pushed_splash_path"), options);
    }

    /**
     * A positive interval from the splash content manager is used but capped at five seconds, so
     * 8000 gives 5000 and 3000 gives 3000. Zero or a negative value falls back to the inherited
     * delay.
     */
    @Override
    public long getDelayMillis() {
        long intervalMs = SplashContentManager.getIntervalMs();
        if (intervalMs > 0L) {
            return Math.min(intervalMs, 5000L);
        }
        return super.getDelayMillis();
    }

}
