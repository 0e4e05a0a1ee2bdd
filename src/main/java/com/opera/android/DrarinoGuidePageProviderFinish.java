/*
 * Adds a text image to the finishing guide page. After the parent builds the view, both image
 * views get their resources, the main one from the inherited imageRes.
 */
package com.opera.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.drarino.browser.R;

public class DrarinoGuidePageProviderFinish extends GuidePageProviderFinish {
    private int textImageResId;

    @Override
    public View createView(Context context) {
        View ret = super.createView(context);
        ((ImageView) ret.findViewById(R.id.image_text)).setImageResource(textImageResId);
        ((ImageView) ret.findViewById(R.id.image)).setImageResource(imageRes);
        return ret;
    }

    /**
     * imageRes goes to the parent, and textImageResId is kept for createView.
     */
    protected DrarinoGuidePageProviderFinish(int imageRes, int textImageResId) {
        super(imageRes);
        this.textImageResId = textImageResId;
    }
}
