/*
 * Banner frame that sets up its AdMarvelView child when inflated, registers itself as that view's
 * listener, and gives a close button to CloseClickListener.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.admarvel.android.ads.AdMarvelView;
import com.opera.android.utilities.OpLog;
import com.drarino.browser.R;

public class AdMarvelBanner extends FrameLayout implements com.admarvel.android.ads.aa {

    private AdMarvelView adView;
    boolean closed = false;

    public AdMarvelBanner(Context context) {
        super(context);
    }

    public AdMarvelBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdMarvelBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only writes the URL it receives to the debug log.
     */
    @Override
    public void a(AdMarvelView view, String url) {
        OpLog.debug("AdMarvelBanner", "onClickAd: " + url);
    }

    /**
     * Finds its children by id, so it needs them to be inflated first.
     */
    @Override
    public void onFinishInflate() {
        adView = (AdMarvelView) this.findViewById(R.id.marvelad);

        adView.setEnableClickRedirect(true);
        adView.setDisableAnimation(true);
        adView.setListener(this);
        adView.setEnableAutoScaling(true);

        ImageButton closeButton = (ImageButton) this.findViewById(R.id.close);
        closeButton.setOnClickListener(new CloseClickListener(this));
    }
}
