/*
 * Supplies one view per tab for the tab menu and binds each view's title and thumbnail only when
 * loadThumbnail or prefetchAround asks for it. Views live in attachedViews by position and come
 * from a pool of up to 15 recycled views, the spare view inflated at construction, or fresh
 * inflation; each carries an ItemHolder tag that later binding reads. thumbnailLoaded records
 * which positions show a real image and is rebuilt whenever the tab list changes, and
 * setLoadingPaused defers reloads of those positions. Item dimensions are static, so every adapter
 * shares the values read by the last constructor.
 */
package unnamed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.TabContainer;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class TabMenuAdapter extends BaseAdapter {
    /**
     * Static and rewritten by each constructor; getItemBounds returns a zero-sized Rect until an
     * adapter has been built.
     */
    private static int tabItemWidth;
    private static int tabItemHeight;

    static class ItemHolder {
        TextView title;
        ImageView thumbnail;

        private ItemHolder() {}
    }
    private final TabContainer tabContainer;
    private final Context context;
    private final int itemLayoutId;
    private final List<Tab> tabs = new ArrayList<Tab>();
    private final List<View> attachedViews = new ArrayList<View>();
    private final List<View> recycledViews = new ArrayList<View>();
    private final LayoutInflater inflater;
    private View spareView;
    private int displayMode;
    private boolean[] thumbnailLoaded;
    private List<Integer> pendingPositions;

    public TabMenuAdapter(Context context, int itemLayoutId, TabContainer tabContainer) {
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tabContainer = tabContainer;
        this.spareView = inflater.inflate(this.itemLayoutId, null);

        tabItemWidth = this.context.getResources().getDimensionPixelSize(
                R.dimen.tab_menu_item_fixed_width);
        tabItemHeight = this.context.getResources().getDimensionPixelSize(
                R.dimen.tab_menu_item_fixed_height);
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void setSelectedIndex(int position) {
        // Only positions that already have a view are updated; no view is created here.
        for (int i = 0; i < getCount(); i++) {
            boolean isSelected = (i == position);
            View view = peekView(i);
            if (view != null && view.isSelected() != isSelected) {
                view.setSelected(isSelected);
            }
        }
    }

    // Clears the per-position thumbnail flags to match the current tab list
    private void resetThumbnailFlags() {
        // Sized to the tab list, so it must be rebuilt on every list change for loadThumbnail's
        // index to stay valid; before the first call it is null, but tabs is then empty and
        // loadThumbnail returns at its bounds check.
        this.thumbnailLoaded = new boolean[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            thumbnailLoaded[i] = false;
        }
    }

    // Loads the thumbnails of the [index1,index2] range of positions around the given index.
    public void prefetchAround(int index) {
        // The window spans index-2 to index+4, widened to seven positions at either end of the
        // list. With 20 tabs: index 0 gives 0..6, index 10 gives 8..14, index 19 gives 13..19;
        // with no tabs index2 is -1 and nothing loads.
        int index1 = Math.max(index - 2, 0);
        int index2 = Math.min(index + 4, getCount() - 1);

        if (index2 - index1 < 6) {
            if (index1 == 0) {
                index2 = Math.min(6, getCount() - 1);
            }
            if (index2 == getCount() - 1) {
                index1 = Math.max(index2 - 6, 0);
            }
        }

        for (int i = index1; i <= index2; i++) {
            loadThumbnail(i);
        }
    }

    public void clear() {
        tabs.clear();
        resetThumbnailFlags();
    }

    public void setTabs(List<Tab> list) {
        tabs.clear();
        tabs.addAll(list);
        resetThumbnailFlags();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    public int indexOfTab(Tab tab) {
        return tabs.indexOf(tab);
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they follow the position rather than the tab when setTabs
        // changes the list.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every item reports disabled, so the host list treats none of them as selectable.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView and parent are ignored; reuse goes through the adapter's own attachedViews
        // and recycledViews.
        return getOrCreateView(position);
    }

    // Should be called to recycle a view with specified index
    public void recycleViewAt(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }

        View view = peekView(position);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // Removing from the ArrayList shifts every later view down one slot, so each now serves
        // the position below it; with a single tab the view stays attached, and beyond 15 pooled
        // views the removed one is dropped.
        if (getCount() > 1 && position < attachedViews.size()) {
            view = attachedViews.remove(position);
            if (view != null && recycledViews.size() < 15) {
                recycledViews.add(view);
            }
        }
    }

    private View getOrCreateView(int position) {
        View view = peekView(position);
        if (view == null) {
            if (!recycledViews.isEmpty()) {
                view = recycledViews.remove(0);
            } else {
                view = createItemView();
            }
            // Positions not yet created are filled with null, so views may be requested in any
            // order.
            while (attachedViews.size() <= position) {
                attachedViews.add(null);
            }
            attachedViews.set(position, view);
        }
        return view;
    }

    private void bindTitle(TextView title, Tab tab) {
        // The text comes from getReferrer, falling back to getFaviconUrl; an empty value or an
        // internal UI URL shows the start page string instead.
        String url = tab.getReferrer();
        if (TextUtils.isEmpty(url)) {
            url = tab.getFaviconUrl();
        }

        if (TextUtils.isEmpty(url) || UrlUtils.isInternalUiUrl(url)) {
            title.setText(R.string.startpage);
        } else {
            title.setText(url);
        }
    }

    // returns true if the valid thumbnail image is bound, false otherwise
    private boolean bindThumbnail(ImageView target, Tab tab) {
        PooledBitmap img = tab.getFavicon();

        // Without an image, a thumbnail is requested from the container and a centred placeholder
        // is shown; returning false leaves the position unloaded, so a later loadThumbnail binds
        // it again.
        if (img == null) {
            tabContainer.requestThumbnail(tab);
            target.setSelected(false);
            target.setScaleType(ImageView.ScaleType.CENTER);
            target.setBackgroundResource(R.drawable.tab_menu_item_default_thumbnail_background);
            target.setImageResource(R.drawable.tab_menu_item_default_thumbnail);
            return false;
        }

        float scale, xTranslate, yTranslate;
        Matrix matrix = target.getImageMatrix();
        Rect bounds = getItemBounds();
        int dstWidth = bounds.width();
        int dstHeight = bounds.height();

        // Scale to fill: the larger ratio covers both sides, the width is centred and the top is
        // kept. Example: 200x300 bounds and a 400x400 image give scale 0.75, a 300 px wide image
        // and xTranslate -50, cropping 50 px on each side.
        scale = Math.max((float) dstWidth / (float) img.getWidth(), ((float) dstHeight)
                / (float) img.getHeight());
        xTranslate = (dstWidth - img.getWidth() * scale) / 2.0f;
        yTranslate = 0;

        matrix.setScale(scale, scale);
        matrix.postTranslate(xTranslate, yTranslate);

        target.setScaleType(ImageView.ScaleType.MATRIX);
        target.setBackgroundResource(0);

        target.setImageMatrix(matrix);
        target.setImageBitmap(img.getBitmap());

        return true;
    }

    public void setLoadingPaused(boolean paused) {
        if (paused) {
            if (pendingPositions == null) {
                pendingPositions = new LinkedList<Integer>();
            }
        } else if (!paused && pendingPositions != null) {
            List<Integer> list = pendingPositions;
            // Cleared before the loop so these loads run at once instead of being deferred again.
            pendingPositions = null;

            for (Integer position : list) {
                loadThumbnail(position);
            }
        }
    }

    public void loadThumbnail(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }

        // While paused, only positions that already hold a real thumbnail are deferred, each at
        // most once; unloaded positions still bind immediately.
        if (thumbnailLoaded[position] && pendingPositions != null) {
            if (!pendingPositions.contains(position)) {
                pendingPositions.add(position);
            }
            return;
        }

        // Creates and attaches the view if needed, so loading a position also fills attachedViews.
        View view = getOrCreateView(position);
        ItemHolder holder = (ItemHolder) view.getTag();
        Tab tab = tabs.get(position);
        bindTitle(holder.title, tab);

        thumbnailLoaded[position] = bindThumbnail(holder.thumbnail, tab);

        // The title is measured at the thumbnail's exact layout width and at most the item's
        // current height.
        final int width = View.MeasureSpec.makeMeasureSpec(holder.thumbnail.getLayoutParams().width,
                View.MeasureSpec.EXACTLY);

        final int height = View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.AT_MOST);

        holder.title.measure(width, height);
    }

    private View peekView(int position) {
        return position < attachedViews.size() ? attachedViews.get(position) : null;
    }

    // The view inflated in the constructor is used once before inflating new ones
    private View createItemView() {
        View v;

        if (spareView != null) {
            v = spareView;
            spareView = null;
        } else {
            v = inflater.inflate(itemLayoutId, null);
        }

        // The item and its children are disabled; the ItemHolder set as the tag is what
        // loadThumbnail and resizeItemView read, and it stays with the view through recycling.
        v.setEnabled(false);

        ItemHolder holder = new ItemHolder();
        holder.title = (TextView) v.findViewById(R.id.tab_menu_container_list_item_title);
        holder.title.setEnabled(false);
        holder.thumbnail = (ImageView) v.findViewById(R.id.tab_menu_container_list_item_img);
        holder.thumbnail.setEnabled(false);
        v.setTag(holder);
        return v;
    }

    public void resizeItemView(View v) {
        Rect rect = getItemBounds();
        int width = rect.width();
        int height = rect.height();

        ItemHolder holder = (ItemHolder) v.getTag();
        // The view must come from this adapter, since its tag is cast to ItemHolder; nothing
        // changes when the thumbnail's measured size already matches the bounds.
        if (holder.thumbnail.getMeasuredWidth() == width
                && holder.thumbnail.getMeasuredHeight() == height) {
            return;
        }

        setViewSize(holder.thumbnail, width, height);

        // Only a view with a parent is remeasured, bounded by the screen size in pixels.
        if (v.getParent() != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(metrics.widthPixels,
                    View.MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(metrics.heightPixels,
                    View.MeasureSpec.AT_MOST);

            v.measure(widthSpec, heightSpec);
        }
    }

    private void setViewSize(View view, int width, int height) {
        if (view == null) {
            return;
        }

        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public int getItemSize() {
        // displayMode 0 picks the width; any other value picks the height.
        return displayMode == 0 ? tabItemWidth
                : tabItemHeight;
    }

    public static Rect getItemBounds() {
      // A new Rect at the origin on each call, so callers may change it freely.
      return new Rect(0, 0, tabItemWidth, tabItemHeight);
    }
}
