/*
 * Pager adapter for a two-page guide whose pages both use the guide_page_x_1 layout. The second
 * page's images depend on the library manager's engine flag. Inside the first-run guide that page
 * is the finishing provider, and otherwise it is another plain resource page.
 */
package com.opera.android;

import android.view.View;
import android.view.ViewGroup;

import com.opera.android.library_manager.LibraryManager;
import com.drarino.browser.R;

public class OpxGuidePagerAdapter extends GuidePagerAdapter {

    @Override
    protected void addPages(boolean isInOobeGuide) {
        // Cleared first so repeated calls rebuild the list instead of appending to it.
        pages.clear();
        pages.add(new DrarinoGuidePageProviderResource(R.layout.guide_page_x_1,
                                                      R.drawable.guide_x_pic_01,
                                                      R.drawable.text_x_string_01));

        int imageId;
        int textImageId;
        if (LibraryManager.getInstance().isBlinkEnabled()) {
            imageId = R.drawable.guide_x_blink_pic_02;
            textImageId = R.drawable.text_x_blink_string_02;
        } else {
            imageId = R.drawable.guide_x_pic_02;
            textImageId = R.drawable.text_x_string_02;
        }
        if (isInOobeGuide) {
            pages.add(new OpxGuidePageProviderFinish(imageId, textImageId));
        } else {
            pages.add(new DrarinoGuidePageProviderResource(R.layout.guide_page_x_1, imageId, textImageId));
        }
    }

    /**
     * One color per page position; instantiateItem indexes it directly, so it needs an entry for
     * every page addPages adds.
     */
    private static int[] backgroundColors = new int[]{
            R.color.guide_page_x_background_color,
            R.color.guide_page_x_background_color
    };

    protected OpxGuidePagerAdapter() {
        super(null, false);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = (View) super.instantiateItem(container, position);
        v.setBackgroundResource(backgroundColors[position]);
        return v;
    }
}
