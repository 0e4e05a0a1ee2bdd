/*
 * Final guide page provider that always uses the guide_page_x_1 layout. After the base class
 * builds the view, it sets both the main image and a separate text image.
 */
package com.opera.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.drarino.browser.R;

public class OpxGuidePageProviderFinish extends GuidePageProviderFinish {

    /**
     * Drawable for the image_text view, applied in createView.
     */
    private final int textImageRes;

    public OpxGuidePageProviderFinish(int imageRes, int textImageRes) {
        super(imageRes, R.layout.guide_page_x_1);
        this.textImageRes = textImageRes;
    }

    @Override
    public View createView(final Context context) {
        View view = super.createView(context);
        ImageView textImage = (ImageView) view.findViewById(R.id.image_text);
        textImage.setImageResource(textImageRes);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageResource(imageRes);
        return view;
    }
}
