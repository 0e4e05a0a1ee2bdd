/*
 * Supplies start-page pages to a HeaderViewPager from a list that begins with one FavoritesPage
 * wrapped in a DeferredItem placeholder. A placeholder shows a blank view until resolve() swaps in
 * its real page. That happens through a self-requeuing startup task, through loadItemAt, or
 * through a task scheduled when the page becomes primary. Each created view is tagged with its
 * item, so after a swap getItemPosition reports the old view as gone and the pager rebuilds it.
 * Pages are found by id (getCount2) for URL mapping, and lifecycle, bounds and listener calls fan
 * out to every item.
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class StartPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
    private final Context context;
    private final TabManager host;
    private HeaderViewPager viewPager;
    private List<PagerPage2> items;
    /**
     * Starts at -1 so the first setPrimaryItem call never matches the early-return guard.
     */
    private int primaryIndex = -1;
    /**
     * Holds the last value passed to onPageScrollStateChanged, which ViewPager supplies as a
     * scroll state, not a page index.
     */
    private int selectedPosition;

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleAt(position);
    }

    StartPageAdapter(Context context, TabManager host) {
        this.context = context;
        this.host = host;
        loadItems();
    }

    private void loadItems() {
        items = new ArrayList<>();
        items.add(new DeferredItem(new FavoritesPage()));
        // The task re-enqueues itself after resolving one placeholder, so each run swaps at most
        // one item; once no DeferredItem remains it finds nothing and stops queuing. ArrayList.set
        // does not disturb the for-each iterator, and the loop breaks right after anyway.
        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.InitStartPageOfflineItem) {
            @Override
            public void run() {
                for (PagerPage2 item : items) {
                    if (item instanceof DeferredItem) {
                        ((DeferredItem) item).resolve();
                        notifyDataSetChanged();
                        StartupTaskQueue.getInstance().enqueue(this);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Linear scan by id; when no item carries the id it returns position 1, not -1, so callers
     * never see a not-found marker.
     */
    int findPositionById(int id) {
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i).getCount2() == id) {
                return i;
            }
        }
        return 1;
    }

    int getItemId(int position) {
        return items.get(position).getCount2();
    }

    void setViewPager(HeaderViewPager pager) {
        viewPager = pager;
    }

    PageIndicator getIndicatorAt(int position) {
        return items.get(position).getHeader();
    }

    public String getPageTitleAt(int position) {
        return items.get(position).getTitle(context);
    }

    int getItemIdAt(int position) {
        return items.get(position).getCount2();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // For a DeferredItem this yields a blank full-size view instead of the real page.
        final View view = items.get(position).createView((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE), container);
        PageIndicator header = view instanceof PageIndicator ? (PageIndicator) view : null;
        if (header != null) {
            header.setListener(new PageIndicator.Listener() {
            });
        }
        container.addView(view, 0);
        // The tag links view to item: destroyItem and getItemPosition read it back, and once a
        // placeholder is resolved its tagged DeferredItem is no longer in the list, so
        // getItemPosition returns POSITION_NONE and the pager recreates the view from the real
        // page.
        view.setTag(R.id.start_page_view_item_tag_key, items.get(position));
        items.get(position).setView(view);
        if (!(items.get(position) instanceof DeferredItem)) {
            EventDispatcher.post(new ViewHolderRef(view));
        }
        // Once no placeholder remains, every instantiation posts StartPageShownEvent, which the
        // controller uses to save pager state and enable paging.
        if (isOfflineOnly()) {
            EventDispatcher.post(new StartPageShownEvent());
        }
        return view;
    }

    private boolean isOfflineOnly() {
        for (PagerPage2 item : items) {
            if (item instanceof DeferredItem) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The item is read from the tag before the tag is cleared; for a DeferredItem bindView
        // does nothing.
        View view = (View) object;
        ((PagerPage2) view.getTag(R.id.start_page_view_item_tag_key)).bindView(view);
        view.setTag(R.id.start_page_view_item_tag_key, null);
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return object == view;
    }

    public ObservableHorizontalScrollView getScrollViewAt(int position) {
        return items.get(position).getController();
    }

    public void refreshAt(int position) {
        items.get(position).refresh();
    }

    void hideBottomTip2() {
        SystemUtil.getActivity().hideBottomTip();
    }

    void notifyShown() {
        for (PagerPage2 item : items) {
            item.onResume();
        }
    }

    void notifyHidden() {
        for (PagerPage2 item : items) {
            item.onPause();
        }
    }

    /**
     * Synchronous counterpart to the queued resolution, used when a tab shows a page; a page that
     * is already real is left alone.
     */
    void loadItemAt(int position) {
        PagerPage2 item = items.get(position);
        if (item instanceof DeferredItem) {
            ((DeferredItem) item).resolve();
            notifyDataSetChanged();
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this on every populate pass, so an unchanged position returns early
        // instead of scheduling another task.
        if (position == primaryIndex) return;

        primaryIndex = position;
        if (primaryIndex < 0 || primaryIndex >= items.size()) return;

        final PagerPage2 item = items.get(primaryIndex);
        if (item instanceof DeferredItem) {
            StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.InitStartPageOnlineItem) {
                @Override
                public void run() {
                    // Another path may have resolved this item before the task runs; resolve would
                    // then find index -1 and set would throw, so it is skipped.
                    if (items.contains(item)) {
                        ((DeferredItem) item).resolve();
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // A view with no tag, or whose tagged item is missing from the list, maps to POSITION_NONE
        // so the pager destroys and rebuilds it.
        PagerPage2 item = (PagerPage2) ((View) object).getTag(R.id.start_page_view_item_tag_key);
        int position = item != null ? indexOfItem(item) : -1;
        return position >= 0 ? position : POSITION_NONE;
    }

    int indexOfItem(PagerPage2 item) {
        return items.indexOf(item);
    }

    @Override public void onPageSelected(int position) {}

    @Override
    public void onPageScrolled(int position, float offset, int extraOffset) {

    }

    @Override
    public void onPageScrollStateChanged(int position) {
        selectedPosition = position;
    }

    void onResume() {
    }

    void onPause() {
    }

    int positionForUrl(String url) {
        return positionForUri(Uri.parse(url));
    }

    int positionForUri(Uri uri) {
        // Reads the idx query parameter as the page id, with 1 as the helper's default;
        // getQueryParameter throws UnsupportedOperationException on non-hierarchical URIs, which
        // StartPageController.create catches.
        int id = DrarinoUtils.parseIntOrDefault(uri.getQueryParameter("idx"), 1);
        return findPositionById(id);
    }

    /**
     * True only at the edge page in the given direction when its scroller, if any, cannot move
     * further that way; with three pages, primaryIndex 2 and next true, it holds when the
     * controller is null or cannot scroll right.
     */
    public boolean canScrollPage(boolean next) {
        ObservableHorizontalScrollView controller = getScrollViewAt(primaryIndex);
        return next ? primaryIndex == getCount() - 1 && (controller == null || !controller.canScrollHorizontally(1))
                    : primaryIndex == 0 && (controller == null || !controller.canScrollHorizontally(-1));
    }

    public void updateBounds(int top, int bottom, boolean keepRatio) {
        int current = primaryIndex;
        for (int i = 0; i < items.size(); i++) {
            // With keepRatio false the primary page keeps its bounds; every other page is updated.
            if (i == current && !keepRatio) {
                continue;
            }
            items.get(i).setBounds(top, bottom);
        }
    }

    public void setScrollListener(StartPageController.PageScrollListener listener) {
        // DeferredItem forwards the listener to its delegate, so a page resolved later already has
        // it.
        for (PagerPage2 item : items) {
            item.setListener3(listener);
        }
    }

    public void updatePosition(int top) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPosition(top);
        }
    }

    public static boolean isPrimaryPage(int pageId) {
        return pageId == 1 || pageId == 4;
    }

    void onShow() {
    }

    /**
     * Placeholder around a real page: id, title, lifecycle and scroll listener reach the delegate,
     * while it shows a blank view, offers no header or scroller, and drops bounds, position and
     * refresh calls, which are not replayed after resolve.
     */
    class DeferredItem implements PagerPage2 {
        private final PagerPage2 delegate;

        DeferredItem(PagerPage2 delegate) {
            this.delegate = delegate;
        }

        @Override
        public int getCount2() {
            return delegate.getCount2();
        }

        @Override public void setPosition(int top) { }

        @Override
        public void setBounds(int top, int bottom) { }

        @Override
        public PageIndicator getHeader() {
            return null;
        }

        @Override
        public String getTitle(Context context) {
            return delegate.getTitle(context);
        }

        @Override
        public void setView(View view){
        }

        @Override
        public View createView(LayoutInflater inflater, ViewGroup container) {
            return createPlaceholder(container.getContext());
        }

        @Override
        public void bindView(View view) { }

        @Override
        public void onResume() {
            delegate.onResume();
        }

        @Override
        public void onPause() {
            delegate.onPause();
        }

        @Override
        public ObservableHorizontalScrollView getController() {
            return null;
        }

        @Override
        public void refresh() { }

        // Replaces this placeholder with the real page in the adapter's list.
        void resolve() {
            // Requires this wrapper to still be in the list, since after resolution indexOf gives
            // -1 and set throws; each caller first checks the item is a listed DeferredItem.
            items.set(items.indexOf(this), delegate);
        }

        private View createPlaceholder(Context context) {
            View view = new View(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void setListener3(StartPageController.PageScrollListener listener) {
            delegate.setListener3(listener);
        }
    }
}
