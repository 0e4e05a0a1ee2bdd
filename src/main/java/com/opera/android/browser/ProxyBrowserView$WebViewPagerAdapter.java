/*
 * Shows the owner's part list to the pager as pages, with one extra page at the end for a preload
 * part. It attaches or detaches part containers as the pager creates and drops pages.
 */
package com.opera.android.browser;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class ProxyBrowserView$WebViewPagerAdapter extends PagerAdapter {
    final ProxyBrowserView proxyView;

    ProxyBrowserView$WebViewPagerAdapter(ProxyBrowserView view) {
        proxyView = view;
    }

    public int getPartIndex(HistoryPart part) {
        int position = proxyView.parts.indexOf(part);
        // Preload parts not yet in the list map to parts.size(), the extra page; any other unknown
        // part gives -1.
        return position == -1 && (part == proxyView.forwardPreloadPart || part == proxyView.backPreloadPart) ? proxyView.parts.size() : position;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        HistoryPart part = (HistoryPart)object;
        container.removeView(part.getContainer());
        part.detachView();
    }

    @Override
    public int getCount() {
        // The extra page exists while a forward preload exists or a back preload is pending; e.g.
        // 3 parts plus a forward preload give 4 pages.
        return proxyView.parts.size() + ((proxyView.backPreloadPart != null && proxyView.backPreloadPart.pendingFlag) || proxyView.forwardPreloadPart != null ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        int position = getPartIndex((HistoryPart)object);
        // -2 is PagerAdapter.POSITION_NONE, which makes the pager drop the page of a part no
        // longer in the list.
        return position == -1 ? -2 : position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HistoryPart part = null;
        boolean backward = true;
        if (position < proxyView.parts.size()) { // Part is in history
            part = (HistoryPart)proxyView.parts.get(position);
            // True when the page lies right of the current item, which navigates with offset 0
            // below; a page on the left navigates with its count minus one, as in PagerListener.
            backward = proxyView.viewPager.getCurrentItem() < position;
        }
        else {
            // On the extra page the back preload wins over the forward preload, matching
            // onPageSelected.
            part = (proxyView.backPreloadPart != null) ? proxyView.backPreloadPart : proxyView.forwardPreloadPart;
        }
        if (part.browserView == null && part.getHistory() != null && part.getHistory().getCount() > 0) {
            if (backward)
                part.navigateByOffset(0);
            else
                part.navigateByOffset(part.getHistory().getCount() - 1);
        }

        part.attachViewToContainer();
        container.addView(part.getContainer());
        return part;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((HistoryPart)object).getContainer() == view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Changes reach the pager only while it is shown; setActive(true) installs the adapter
        // again when it reappears.
        if (proxyView.pagerActive)
            super.notifyDataSetChanged();
    }
}
