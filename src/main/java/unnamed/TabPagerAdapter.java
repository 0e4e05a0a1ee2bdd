/*
 * Pager adapter over a fixed list of three pages built in the constructor: a BookmarkFragment at
 * 0, a HistoryResourceProvider at 1 and a SavedPageResourceProvider at 2. When the pager
 * instantiates a position, that page creates the view. On destroy, the page is told to drop its
 * view and the view is removed. The view itself is the key the pager matches on.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.history.HistoryResourceProvider;
import com.opera.android.savedpages.SavedPageResourceProvider;

import java.util.Vector;

public class TabPagerAdapter extends PagerAdapter {
    protected final Vector<PagerPage> pages;

    public TabPagerAdapter(Context context) {
        pages = new Vector<PagerPage>();
        pages.add(0, new BookmarkFragment(context));
        pages.add(1, new HistoryResourceProvider(context));
        pages.add(2, new SavedPageResourceProvider(context));
    }

    public CharSequence getPageTitle(int position) {
        return getPageTitleAt(position);
    }

    public String getPageTitleAt(int position) {
        return getPage(position).getTitle();
    }

    public int getCount() {
        return pages.size();
    }

    public Object instantiateItem(ViewGroup container, int position) {
        PagerPage page = pages.get(position);

        View view = page.createPageView();
        container.addView(view);
        return view;
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.get(position).destroyPageView();
        container.removeView((View) object);
    }

    public PagerPage getPage(int position) {
        return pages.get(position);
    }

    public boolean isViewFromObject(View view, Object object) {
        // An identity check works because instantiateItem returns the very view it added.
        return object == view;
    }
}
