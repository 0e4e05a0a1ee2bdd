/*
 * Feeds guide pages to a view pager. Each list entry is a GuidePageProvider that builds a view
 * when the pager instantiates its position and releases it when the pager destroys that position.
 * The object handed to the pager is the view itself, which isViewFromObject compares by identity.
 * Page selection is forwarded to the provider, while scroll callbacks are ignored. clearPages lets
 * providers such as the finish page unregister from events.
 */
package com.opera.android;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.custom_views.CustomViewPager;
import com.opera.android.custom_views.PageIndicator;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

public class GuidePagerAdapter extends PagerAdapter implements CustomViewPager.OnPageChangeListener {
	/**
	 * Raw list of GuidePageProvider entries. Pager positions index it directly, so insertion order
	 * is page order.
	 */
	protected final List pages = new ArrayList(4);
    private final Context context;
    protected PageIndicator pageIndicator;

    public GuidePagerAdapter(Context context, boolean addFinishPage) {
        this.context = context;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialized.
        addPages(addFinishPage);
    }

    protected void addPages(boolean addFinishPage) {
        pages.add(new GuidePageProviderStaticResource(
                R.layout.guide_page_1,
                R.drawable.intro_off_road,
                R.string.guide_page_header_off_road,
                R.string.guide_page_off_road
        ));

        pages.add(new GuidePageProviderStaticResource(
                R.layout.guide_page_1,
                R.drawable.intro_speed_dial,
                R.string.guide_page_header_speed_dial,
                R.string.guide_page_speed_dial
        ));

        pages.add(new GuidePageProviderStaticResource(
                R.layout.guide_page_1,
                R.drawable.intro_discover,
                R.string.guide_page_header_discover,
                R.string.guide_page_discover
        ));

        // The three static pages are always added, plus the finish page when requested, so
        // getCount is 3 or 4.
        if (addFinishPage)
            pages.add(new GuidePageProviderFinish(R.drawable.intro_explore));
    }

    public void clearPages() {
    	// Gives every provider its onDestroy before the list is emptied.
    	for (GuidePageProvider page : (List<GuidePageProvider>) pages) {
    		page.onDestroy();
    	}
    	pages.clear();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    public String getPageTitleText(int position) {
        return "";
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleText(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is enough.
        return object == view;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each call inflates a new view; providers keep references only to the latest one.
        View v = ((GuidePageProvider) pages.get(position)).createView(context);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((GuidePageProvider) pages.get(position)).releaseView(context);
        // The provider is released before the view is removed, which lets it drop its view
        // references.
        container.removeView((View) object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ((GuidePageProvider) pages.get(position)).onSelected();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setPageIndicator(PageIndicator pageIndicator) {
        // Stored for subclasses; nothing here reads it.
        this.pageIndicator = pageIndicator;
    }

    public interface GuidePageProvider {
        View createView(Context context);
        void releaseView(Context context);
        void onDestroy();
        void onSelected();
    }
}
