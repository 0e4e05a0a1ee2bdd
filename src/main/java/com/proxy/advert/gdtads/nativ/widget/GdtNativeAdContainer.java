package com.proxy.advert.gdtads.nativ.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

/**
 * The container a native ad is bound into; it is the SDK's own container type.
 */
public class GdtNativeAdContainer extends NativeAdContainer {
    public GdtNativeAdContainer(Context context) {
        super(context);
    }

    public GdtNativeAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
