/*
 * Builds a guide page by inflating a layout and filling its image views. The release, selection
 * and destroy hooks do nothing.
 */
package com.opera.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.drarino.browser.R;

public class DrarinoGuidePageProviderResource implements GuidePagerAdapter.GuidePageProvider {
    private final int layoutRes;
    private final int imageRes;
    /**
     * Zero means no text image; the two-argument constructor passes zero.
     */
    private final int textImageRes;

    public DrarinoGuidePageProviderResource(int layoutRes, int imageRes) {
        this(layoutRes, imageRes, 0);
    }

    public DrarinoGuidePageProviderResource(int layoutRes, int imageRes, int textImageRes) {
        this.layoutRes = layoutRes;
        this.imageRes = imageRes;
        this.textImageRes = textImageRes;
    }

    @Override
    public View createView(Context context) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the pager that adds the page decides its layout params.
        View page = inflater.inflate(layoutRes, null);
        ImageView imageView = (ImageView) page.findViewById(R.id.image);
        imageView.setImageResource(imageRes);

        // The layout must contain an image view with id image. image_text is looked up only when a
        // text image was given.
        if (textImageRes != 0) {
            ImageView textImageView = (ImageView) page.findViewById(R.id.image_text);
            textImageView.setImageResource(textImageRes);
        }
        return page;
    }

    @Override
    public void releaseView(Context context) {
    }

    @Override
    public void onSelected() {
    }

    @Override
    public void onDestroy() {
    }
}
