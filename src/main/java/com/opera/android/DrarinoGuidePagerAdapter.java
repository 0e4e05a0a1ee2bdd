/*
 * Supplies the guide pager with three pages: two picture pages that share one layout, and a
 * traffic prediction page. The page indicator is hidden while the traffic page is shown.
 */
package com.opera.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.compressionstats.TrafficPredicationGuidePageProvider;
import com.drarino.browser.R;

public class DrarinoGuidePagerAdapter extends GuidePagerAdapter {

    private static final int[] colors = {
            R.color.guide_page1_bg,
            R.color.guide_page2_bg,
            R.color.white
    };

    public DrarinoGuidePagerAdapter(Context context, boolean firstRun) {
        super(context, firstRun);
    }

    @Override
    protected void addPages(boolean firstRun) {
        // Clearing first keeps repeated calls from stacking duplicate pages; firstRun does not
        // change the page set.
        pages.clear();

        pages.add(new DrarinoGuidePageProviderResource(
                R.layout.guide_page_3, R.drawable.guide_page1_image));
        pages.add(new DrarinoGuidePageProviderResource(
                R.layout.guide_page_3, R.drawable.guide_page2_image));
        pages.add(new TrafficPredicationGuidePageProvider());
    }

    @Override
    public void onPageSelected(int position) {
        GuidePagerAdapter.GuidePageProvider page = (GuidePagerAdapter.GuidePageProvider) pages.get(position);
        // INVISIBLE hides the indicator on the traffic page but keeps its space, so the layout
        // does not shift when paging back.
        pageIndicator.setVisibility((page instanceof TrafficPredicationGuidePageProvider) ? View.INVISIBLE : View.VISIBLE);
        super.onPageSelected(position);
    }

    /**
     * Adds nothing to the parent's behaviour; the created view is returned as is.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View ret = (View) super.instantiateItem(container, position);
        return ret;
    }
}
