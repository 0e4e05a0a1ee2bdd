/*
 * Pager adapter over a list of news pages. setItems replaces the contents, highlights only the
 * first page and refreshes. createView prepares a page, locks an expandable panel while the host
 * is in news mode, and tags the view with its page. bindView releases the page it finds in that
 * tag. A one-shot runnable can be queued to run after the next finishUpdate.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class TabPagerAdapter2 extends SparseViewPagerAdapter {
    private Context context;
    private volatile List<NewsFlowPage> items;
    private NewsFlowPager host;
    private Runnable pendingAction;

    public TabPagerAdapter2(Context context, NewsFlowPager host) {
        this.context = context;
        items = new ArrayList<>();
        this.host = host;
    }

    public void setItems(List<NewsFlowPage> src) {
        items.clear();
        items.addAll(src);

        for (int i = 0; i < src.size(); i++) {
            // The flags are set on the same page objects just added to items, so three pages
            // become highlighted, not, not.
            src.get(i).setHighlighted(i == 0);
        }
        notifyDataSetChanged();
    }

    public List<NewsFlowPage> getItems() {
        // Returns the internal list itself, so later setItems calls change what a caller already
        // holds.
        return items;
    }

    @Override
    View createView(ViewGroup container, int position) {
        NewsFlowPage item = items.get(position);

        item.prepareForShow();

        if (item instanceof ExpandablePanel) {
            ((ExpandablePanel) item).setLocked(host.isNewsMode());
        }

        View view = item.getView();
        view.setTag(item);
        return view;
    }

    @Override
    void bindView(View view, int position) {
        NewsFlowPage item = (NewsFlowPage) view.getTag();
        item.release();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        NewsFlowPage item = getItem(position);
        return item.getChannelName();
    }

    public NewsFlowPage getItem(int i) {
        return items.get(i);
    }

    public void setPendingAction(Runnable task) {
        pendingAction = task;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // The action runs after the superclass finishes the update and is then cleared, so each
        // setPendingAction runs at most once.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }
}
