/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the view of an express
 * ad. It shows the ad's title; render reports success to the loader's listener.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.comm.pi.AdData;

import java.util.HashMap;
import java.util.Map;

public class NativeExpressADView extends FrameLayout {
    public Map<String, String> ext = new HashMap<String, String>();

    private final AdData boundData;
    private final NativeExpressAD.NativeExpressADListener listener;
    private ADSize adSize;
    private NativeExpressMediaListener mediaListener;

    NativeExpressADView(Context context, AdData boundData, ADSize adSize,
            NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.boundData = boundData;
        this.adSize = adSize;
        this.listener = listener;
    }

    public AdData getBoundData() {
        return boundData;
    }

    public void setMediaListener(NativeExpressMediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void setAdSize(ADSize adSize) {
        this.adSize = adSize;
    }

    public void render() {
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(boundData.getTitle());
        addView(title);
        listener.onRenderSuccess(this);
    }

    public void destroy() {
        removeAllViews();
        mediaListener = null;
    }
}
