/*
 * Puts the SDK's express ad view inside a FrameLayout so callers handle a proxy view and proxy
 * listeners. The constructor adds the SDK view as this layout's child and keeps its bound ad data
 * and ext map. setMediaListener translates each SDK video callback, mapping the SDK view back to
 * its wrapper through checkParentView. The other methods forward to the SDK view when it is set.
 */
package com.proxy.advert.gdtads.nativ;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.ads.nativ.NativeExpressMediaListener;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class GdtNativeExpressADView extends FrameLayout {
    private NativeExpressADView nativeExpressADView;

    private GdtAdData adData;

    public Map<String, String> ext = new HashMap<>();

    /**
     * The wrapper takes its Context from the SDK view, so the argument must be non-null.
     */
    public GdtNativeExpressADView(NativeExpressADView nativeExpressADView) {
        super(nativeExpressADView.getContext());
        this.nativeExpressADView = nativeExpressADView;
        adData = new GdtAdData(this.nativeExpressADView.getBoundData());
        // Replaces the initially created map with the SDK view's own ext map, so entries written
        // through either reference show up in both.
        ext = this.nativeExpressADView.ext;
        // -2 is WRAP_CONTENT, so the child sizes itself to its content in both directions.
        addView(nativeExpressADView, new FrameLayout.LayoutParams(-2, -2));
    }

    /**
     * Returns the wrapper that holds the given SDK view. If it has no parent, a new wrapper adopts
     * it. If its parent is another kind of ViewGroup, every child of that parent is removed first,
     * because a view that already has a parent cannot be added again. Example: the first callback
     * on an unparented view creates wrapper W and makes W its parent, so later callbacks on the
     * same view return W rather than a fresh wrapper.
     */
    final GdtNativeExpressADView checkParentView(NativeExpressADView nativeExpressADView){
        if (nativeExpressADView.getParent() != null){
            if (nativeExpressADView.getParent() instanceof GdtNativeExpressADView){
                return (GdtNativeExpressADView) nativeExpressADView.getParent();
            }
            ((ViewGroup) nativeExpressADView.getParent()).removeAllViews();
        }
        return new GdtNativeExpressADView(nativeExpressADView);
    }

    /**
     * Does nothing while the SDK view is null. The listener is not null-checked here, but each
     * callback calls it, so it must be non-null by the time the SDK reports video events.
     */
    public void setMediaListener(GdtNativeExpressMediaListener gdtNativeExpressMediaListener) {
        if (nativeExpressADView != null) {
            nativeExpressADView.setMediaListener( new NativeExpressMediaListener() {
                @Override
                public void onVideoComplete(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoComplete(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoError(NativeExpressADView nativeExpressADView, AdError adError) {
                    // The SDK error is turned into a GdtAdError with the same code and message
                    // before it is passed on.
                    gdtNativeExpressMediaListener.onVideoError(checkParentView(nativeExpressADView),new GdtAdError(adError.getErrorCode(), adError.getErrorMsg()));
                }

                @Override
                public void onVideoInit(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoInit(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoLoading(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoLoading(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoPageClose(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoPageClose(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoPageOpen(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoPageOpen(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoPause(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoPause(checkParentView(nativeExpressADView));
                }

                @Override
                public void onVideoReady(NativeExpressADView nativeExpressADView, long l) {
                    // The long value from the SDK is passed through unchanged.
                    gdtNativeExpressMediaListener.onVideoReady(checkParentView(nativeExpressADView),l);
                }

                @Override
                public void onVideoStart(NativeExpressADView nativeExpressADView) {
                    gdtNativeExpressMediaListener.onVideoStart(checkParentView(nativeExpressADView));
                }
            });
        }
    }

    public void destroy() {
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    /**
     * Returns the wrapper made once in the constructor, not a fresh read of the SDK view's bound
     * data.
     */
    public GdtAdData getBoundData() {
        return adData;
    }

    public NativeExpressADView getNativeExpressADView() {
        return nativeExpressADView;
    }

    public void render() {
        if (nativeExpressADView != null) {
            nativeExpressADView.render();
        }
    }

    public void setAdSize(GdtADSize gdtADSize) {
        if (nativeExpressADView != null) {
            // Copies width and height into a new SDK ADSize, so later changes to the proxy size
            // object have no effect on the view.
            nativeExpressADView.setAdSize(new ADSize(gdtADSize.getWidth(), gdtADSize.getHeight()));
        }
    }
}
