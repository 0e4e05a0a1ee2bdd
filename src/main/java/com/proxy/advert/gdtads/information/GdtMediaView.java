/*
 * Wraps the SDK's MediaView in a FrameLayout that it fills, and getMediaView hands out the inner
 * view. setRatio stores the aspect ratio here and forwards it to the inner view. onMeasure uses
 * the stored ratio to rewrite the measure specs only on SDK version codes 11 and 12. On other
 * version codes the specs pass through unchanged.
 */
package com.proxy.advert.gdtads.information;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.nativ.MediaView;
import com.qq.e.comm.managers.status.SDKStatus;

public class GdtMediaView extends FrameLayout {

    /**
     * Aspect ratio width and height parts; both stay 0 until setRatio is called, and while either
     * is 0 onMeasure does no resizing.
     */
    private int width, height;

    private MediaView mediaView;

    public GdtMediaView(Context context) {
        this(context, null);
    }

    public GdtMediaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GdtMediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mediaView = new MediaView(context, attrs, defStyle);
        addView(mediaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On SDK versions 11 and 12, force the view to the configured aspect ratio
        if ((SDKStatus.getSDKVersionCode() == 11 || SDKStatus.getSDKVersionCode() == 12) && width > 0 && height > 0) {
            int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int specHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // The available area is narrower than the ratio, or its height is zero, so the full
            // width is kept and the height is derived. For a 16:9 ratio in 1080x1920, 9*1080 <
            // 16*1920, so the height becomes 1080*9/16 = 607.
            if (height * specWidth < width * specHeight || specHeight * height == 0) {
                widthMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(specWidth * height / width,
                        View.MeasureSpec.EXACTLY);
            } else if (specWidth * height > width * specHeight || specHeight == 0) {
                widthMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(specHeight * width / height, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(specHeight, View.MeasureSpec.EXACTLY);
            } else {
                widthMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(specWidth, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec
                        .makeMeasureSpec(specHeight, View.MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setRatio(int width, int height) {
        this.width = width;
        this.height = height;
        if (mediaView != null) {
            mediaView.setRatio(width, height);
        }
    }
}
