/*
 * Lays out a folder's preview as a square grid of two columns that holds at most four cells, each
 * taken fresh from a FolderAdapter. Spacing comes from a styled attribute, and the height follows
 * the width whenever the parent leaves it open. An observer on the adapter turns folder edits into
 * layout requests and merges the edits made between onDataChanged and onInvalidated2 into one
 * request. A static flag shared by all instances can suppress the relayout for added favorites.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.opera.android.R;

import unnamed.BaseGridItem;
import unnamed.FavoriteFolder;
import unnamed.FavoriteNode;
import unnamed.FolderAdapter;

public class FolderPreviewLayout extends AdapterView {
    /** Number of columns in preview. */
    protected final int columnCount = 2;
    protected int spacing = 0;
    protected FolderAdapter folderAdapter;
    private AdapterObserver adapterObserver;
    private static boolean suppressRelayout;

    public FolderPreviewLayout(Context context) {
        super(context);
    }

    public FolderPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public FolderPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The spacing value is rounded to the nearest pixel, so 7.6 becomes 8, and it stays 0 when
        // the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FolderPreviewLayout);

        for (int i = 0, count = a.getIndexCount(); i < count; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                // Index of the spacing attribute.
                case 1: {
                    float attrValue = a.getDimension(attr, 0);
                    spacing = (int) (attrValue + 0.5f);
                    break;
                }
            }
        }

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width is passed as both sizes, so the grid is always laid out as a square.
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        layoutChildren(width, width);
    }

    /**
     * Needs an adapter, since getCount() is called on it. Children are rebuilt on every pass with
     * no view reused, and each one takes this view's own layout params. For example, a width of
     * 200, padding of 10 on each side and a spacing of 8 give cells of 86; the fourth cell then
     * sits at 104,104. Integer division drops any remainder.
     */
    protected void layoutChildren(int parentWidth, int parentHeight) {
        recycleChildren();
        for (int i = 0; i < folderAdapter.getCount() && i < 2 * columnCount; i++) {
            View child = folderAdapter.getView(i, null, this);
            addViewInLayout(child, -1, getLayoutParams());
        }

        int width = (parentWidth - getPaddingLeft() - getPaddingRight() - spacing * (columnCount - 1)) / columnCount;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            int left = getPaddingLeft() + (width + spacing) * (i % columnCount);
            int top = getPaddingTop() + (width + spacing) * (i / columnCount);
            child.layout(left, top, left + width, top + width);
        }
    }

    /**
     * Each child is reported to the adapter before removal. Removing in layout does not start
     * another layout pass.
     */
    private void recycleChildren() {
        for (int i = 0; i < getChildCount(); ++i) {
            folderAdapter.onScrolledOut(getChildAt(i), FolderAdapter.ScrollState.UNKNOWN);
        }
        removeAllViewsInLayout();
    }

    /**
     * Static, so it applies to every preview at once, and only onFavoriteAdded checks it.
     */
    public static void setSuppressRelayout(boolean value) {
        suppressRelayout = value;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // An unbounded height is replaced by the width, which keeps the preview square.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public Adapter getAdapter() {
        return getFolderAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        setFolderAdapter((FolderAdapter) adapter);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        // Unused.
    }

    public FolderAdapter getFolderAdapter() {
        return folderAdapter;
    }

    /**
     * The old observer is detached first so the old adapter no longer triggers layouts here. Null
     * is accepted and leaves no observer attached.
     */
    public void setFolderAdapter(FolderAdapter value) {
        if (folderAdapter != null) {
            folderAdapter.removeListener(adapterObserver);
            adapterObserver = null;
        }
        folderAdapter = value;
        if (folderAdapter != null) {
            adapterObserver = new AdapterObserver();
            folderAdapter.addListener(adapterObserver);
            requestLayout();
        }
    }

    /**
     * Between onDataChanged and onInvalidated2 every event is swallowed and recorded, and the
     * batch ends in one layout. Any event counts, including moves and changes that would not
     * relayout on their own.
     */
    class AdapterObserver implements FolderAdapter.FolderAdapterListener {
        private boolean pendingRelayout;
        private boolean batching;

        @Override
        public void onFavoriteStateChanged(FavoriteFolder parent, BaseGridItem favorite, BaseGridItem.ChangeType changeType) {
            if (consumePendingRelayout()) return;
            requestLayout();
        }

        @Override
        public void onFavoriteAdded(FavoriteFolder parent, BaseGridItem favorite, int index) {
            if (consumePendingRelayout()) return;
            if (!suppressRelayout) requestLayout();
        }

        @Override
        public void onFavoriteMoved(FavoriteFolder parent, BaseGridItem favorite, int index) {
            // Outside a batch a move requests no layout.
            if (consumePendingRelayout()) return;
        }

        @Override
        public void onFolderChanged(FavoriteFolder parent, int index) {
            if (consumePendingRelayout()) return;
            // Only a FavoriteNode parent triggers a layout outside a batch.
            if (parent instanceof FavoriteNode) requestLayout();
        }

        /**
         * Returns true and marks a relayout as pending while a batch is open; otherwise it returns
         * false so the caller handles the event itself.
         */
        private boolean consumePendingRelayout() {
            pendingRelayout |= batching;
            return batching;
        }

        @Override
        public void onDataChanged() {
            batching = true;
        }

        @Override
        public void onInvalidated2() {
            batching = false;
            // A batch that received no events ends without a layout.
            if (pendingRelayout) {
                pendingRelayout = false;
                requestLayout();
            }
        }
    }
}
