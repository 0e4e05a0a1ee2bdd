/*
 * Shows the items of a FolderAdapter as a grid of horizontal pages, each rowCount by columnCount
 * cells, and drives press, drag, drop and hover feedback for them. onMeasure measures one item to
 * learn the cell height and sizes the view to pageWidth times the page count. onLayout pools every
 * child and rebuilds the grid row by row through getItemView, which takes views from the
 * ViewRecycler pool and tags each with a hover animator. Drag callbacks map a touch point to a
 * DropTarget with findDropTarget, reorder through the adapter and animate children to the slots
 * computed by getItemPosition. Item state changes come back through onStateChanged, and
 * applyItemState turns them into visibility and hover animations.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.PagableHorizontalScrollView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Serves as the state listener of its items, the action listener of the drag controller and a
 * night-mode listener; the AdapterView selection API is left unused.
 */
public class FavoritesGridView extends AdapterView implements BaseGridItem.StateListener, FavoritesGridAdapter.ItemActionListener, NightModeListener {
    /**
     * Static, so every instance shares it; onLayout calls it at most once and then clears it, so a
     * listener set with setHeightListener fires for the first qualifying layout only.
     */
    private static HeightListener heightListener;
    /**
     * Each instance reads this from resources in init, but the field is static and shared;
     * animateToPosition uses it as the duration of every slot animation.
     */
    protected static int gridItemAnimDuration;
    /**
     * Set by setEditMode; while true, onItemPressed does not post FlagHolder3.
     */
    private boolean dragActive;
    protected FolderAdapter adapter;
    /**
     * Installed as the adapter's view factory; it also maps views to their items and states and
     * applies styles and delete-button animations.
     */
    public FavoritesGridAdapter dragController;
    private AdapterChangeListener adapterListener;
    private AdapterDataObserver dataObserver;
    private EventHandler eventHandler;
    private ItemListener itemListener;
    /**
     * Chooses between the tablet and phone row, column and width settings in applyLayoutMode; init
     * sets it from DeviceInfoUtils.isPortrait and checkLayoutMode flips it when that result
     * changes.
     */
    private boolean useTabletLayout;
    private int tabletColumns = 3;
    private int phoneColumns = 4;
    private int tabletRows = 3;
    private int phoneRows = 2;
    /**
     * Zero until setAvailableWidths is called; while it is zero, applyLayoutMode keeps the current
     * columnWidth.
     */
    private int portraitWidth;
    private int landscapeWidth;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int itemColor;
    /**
     * Pixel width of each cell; every child is measured to exactly this width, and columns are
     * placed columnWidth plus horizontalSpacing apart.
     */
    private int columnWidth = 200;
    private int columnCount;
    private int rowCount;
    /**
     * Cached top of the first row on every page; -1 marks it stale so the next onLayout recomputes
     * it from the current height.
     */
    private int firstRowTop = -1;
    /**
     * Measured height of item 0 from the last onMeasure; getTopOffset uses it to centre the rows
     * vertically.
     */
    private int cellHeight;
    /**
     * Height for which firstRowTop was computed; a different height at layout time forces a
     * recompute.
     */
    private int lastHeight;
    private int pageCount;
    /**
     * Filled by getLocalVisibleRect during onLayout and read by getItemPosition and by the height
     * report.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Width of one page; findDropTarget divides x by it to find the touched page, and onLayout
     * shifts each page right by it.
     */
    private int pageWidth;
    /**
     * Adapter position of the dragged item; -1 when no drag is running or when indexOfItem found
     * no position for the dragged item.
     */
    private int draggedPosition = -1;
    private final ViewRecycler viewRecycler = new ViewRecycler();
    protected final Context context;

    /**
     * Reacts to folder changes from the adapter by animating children or relaying out; between
     * onDataChanged and onInvalidated2 it is paused and only records that a relayout is owed.
     */
    class AdapterChangeListener implements FolderAdapter.FolderAdapterListener {
        private boolean pendingRelayout;
        private boolean paused;

        @Override
        public void onFolderChanged(FavoriteFolder paramFavoriteFolder, int paramInt) {
            // When isRecentlyClicked returns 1, the grid rebuilds at once instead of animating
            // children to new slots.
            if (paramFavoriteFolder.isRecentlyClicked() == 1)
            {
                requestLayout();
                return;
            }
            scheduleRelayout();
        }

        @Override
        public void onFavoriteAdded(FavoriteFolder paramFavoriteFolder, BaseGridItem paramBaseGridItem, int paramInt) {
            // Detaches the grid as the new item's state listener; getItemView sets it again when
            // it builds the item's view.
            paramBaseGridItem.setStateListener(null);
            scheduleRelayout();
            // Locked folders are skipped; removeItem keeps a pinned item locked while it handles
            // it, so this and the next callback do not call dropOnFolder for that folder then.
            if (!paramFavoriteFolder.isLocked())
                adapter.dropOnFolder(paramFavoriteFolder);
        }

        @Override
        public void onFavoriteStateChanged(FavoriteFolder paramFavoriteFolder, BaseGridItem paramBaseGridItem, BaseGridItem.ChangeType paramChangeType) {
            // Only a removed pinned item is handled here, and it is cast to FavoriteFolder, so
            // pinned items must be folders.
            if ((paramChangeType == BaseGridItem.ChangeType.FAVORITE_REMOVED) && (paramBaseGridItem.isPinned()))
            {
                FavoriteFolder localFavoriteFolder = (FavoriteFolder)paramBaseGridItem;
                if (!localFavoriteFolder.isLocked())
                {
                    adapter.dropOnFolder(localFavoriteFolder);
                    return;
                }
            }
            BaseGridItem.ChangeType localChangeType = BaseGridItem.ChangeType.FAVORITE_MOVED;
        }

        @Override
        public void onFavoriteMoved(FavoriteFolder paramFavoriteFolder, BaseGridItem paramBaseGridItem, int paramInt) {
            scheduleRelayout();
        }

        /**
         * Animates every child toward the slot of its current adapter position. The first animator
         * that actually starts gets a listener that calls requestLayout when it ends, so the full
         * rebuild waits for the motion. If children exist but none started an animator, layout is
         * requested at once; with no children nothing happens.
         */
        private void scheduleRelayout() {
            if (paused)
            {
                pendingRelayout = true;
                return;
            }
            AnimatorListenerAdapter localAnimatorListenerAdapter = null;
            // The loop has no condition; it ends through the returns inside once every child has
            // been visited.
            for (int i = 0; ; i++) {
                if (i >= getChildCount()) {
                    if ((localAnimatorListenerAdapter != null) || (getChildCount() <= 0)) {
                        return;
                    }
                    requestLayout();
                    return;
                }
                View localView = getChildAt(i);
                ViewPropertyAnimator localViewPropertyAnimator = animateToPosition(localView, false);
                if ((localViewPropertyAnimator != null) && (localAnimatorListenerAdapter == null)) {
                    localAnimatorListenerAdapter = new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator paramAnimator) {
                            requestLayout();
                        }
                    };
                    localViewPropertyAnimator.setListener(localAnimatorListenerAdapter);
                }
            }
        }

        @Override
        public void onDataChanged() {
            // Starts a pause: scheduleRelayout calls made before onInvalidated2 only set
            // pendingRelayout.
            paused = true;
        }

        @Override
        public void onInvalidated2() {
            // Ends the pause and makes at most one requestLayout for all relayouts asked for while
            // paused.
            paused = false;
            if (pendingRelayout)
            {
                pendingRelayout = false;
                requestLayout();
            }
        }
    }

    /**
     * Any plain data set change or invalidation of the adapter triggers a full layout pass.
     */
    class AdapterDataObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    }

    /**
     * Result of findDropTarget: the adapter position under the touch point and which fifth of that
     * cell, or which side beside it, holds the point. Position -1 with OUTSIDE_RIGHT means the
     * point lies past the last item.
     */
    public static class DropTarget
    {
        private final int position;
        private final DropTarget.Zone zone;

        public DropTarget(int position, DropTarget.Zone zone) {
            this.position = position;
            this.zone = zone;
        }

        public int getPosition() {
            return this.position;
        }

        public DropTarget.Zone getZone()
        {
            return this.zone;
        }

        /**
         * True for the three zones inside the cell's horizontal bounds; drops there target the
         * item itself rather than a gap.
         */
        public boolean isInside()
        {
            return (this.zone == DropTarget.Zone.INSIDE_LEFT) || (this.zone == DropTarget.Zone.INSIDE_CENTER) || (this.zone == DropTarget.Zone.INSIDE_RIGHT);
        }

        /**
         * Each cell is cut into fifths: the left fifth is INSIDE_LEFT, the middle three fifths
         * INSIDE_CENTER and the right fifth INSIDE_RIGHT; the OUTSIDE zones lie beside the cell.
         */
        public enum Zone
        {
            OUTSIDE_LEFT,
            INSIDE_LEFT,
            INSIDE_CENTER,
            INSIDE_RIGHT,
            OUTSIDE_RIGHT
        }
    }

    /**
     * Hover animator for non-pinned items: expanding animates the image and the folder background
     * and then calls onHoverStart; collapsing animates both back and calls onHoverEnd.
     */
    class ItemHoverAnimator
            implements FavoritesGridView.HoverAnimator {
        private boolean expanded = false;

        private ItemHoverAnimator() {
        }

        @Override
        public boolean isActive() {
            return expanded;
        }

        @Override
        public void animate(View view, boolean expand, boolean animated) {
            if (expand)
                expand(view);
            else
                collapse(view, animated);
        }

        private void expand(View view) {
            expanded = true;
            // Animators are inflated from resources on every call, so each expand or collapse gets
            // fresh Animator instances.
            Animator localAnimator1 = AnimatorInflater.loadAnimator(FavoritesGridView.this.context, R.animator.grid_item_hover_collapse);
            localAnimator1.setTarget(findImageView(view));
            localAnimator1.start();
            Animator localAnimator2 = AnimatorInflater.loadAnimator(FavoritesGridView.this.context, R.animator.grid_item_bg_hover_collapse);
            final View background = findFolderImage(view);
            localAnimator2.setTarget(findFolderBackground(view));
            // Shows the view from findFolderImage when the background animation starts, and
            // invalidates the grid when it ends so the result is drawn.
            localAnimator2.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    background.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    invalidate();
                }
            });
            localAnimator2.start();
            onHoverStart(view);
        }

        private void collapse(View view, boolean animated) {
            // Collapse does nothing unless an earlier expand set expanded, so repeated DEFAULT
            // states do not replay it.
            if (!expanded)
                return;
            expanded = false;
            Animator localAnimator1 = AnimatorInflater.loadAnimator(FavoritesGridView.this.context, R.animator.grid_item_hover_expand);
            localAnimator1.setTarget(findImageView(view));
            localAnimator1.start();
            // When animated is false, the animation is started and ended at once, which jumps the
            // target straight to its final values.
            if (!animated)
                localAnimator1.end();
            Animator localAnimator2 = AnimatorInflater.loadAnimator(FavoritesGridView.this.context, R.animator.grid_item_bg_hover_expand);
            localAnimator2.setTarget(findFolderBackground(view));
            localAnimator2.start();
            if (!animated)
                localAnimator2.end();
            onHoverEnd(view, animated);
        }
    }

    /**
     * Hover animator for pinned items; it animates only the folder background and, unlike
     * ItemHoverAnimator, calls neither hover hook.
     */
    class FolderHoverAnimator implements HoverAnimator {
        private boolean expanded = false;

        private FolderHoverAnimator() {
        }

        @Override
        public boolean isActive() {
            return expanded;
        }

        @Override
        public void animate(View item, boolean expand, boolean animated) {
            if (expand)
                expand(item);
            else
                collapse(item, animated);
        }

        private void expand(View item) {
            expanded = true;
            Animator localAnimator = AnimatorInflater.loadAnimator(context, R.animator.grid_folder_hover_expand);
            localAnimator.setTarget(findFolderBackground(item));
            localAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    invalidate();
                }
            });

            localAnimator.start();
        }

        private void collapse(View item, boolean animated) {
            if (!expanded)
                return;
            expanded = false;
            Animator localAnimator = AnimatorInflater.loadAnimator(context, R.animator.grid_folder_hover_collapse);
            localAnimator.setTarget(findFolderBackground(item));
            localAnimator.start();
            if (!animated)
                localAnimator.end();
        }
    }

    /**
     * Stored on each item view as a tag by getItemView. animate expands when the second argument
     * is true and collapses otherwise; the third argument sets whether a collapse is animated.
     * isActive reports whether the last call expanded.
     */
    interface HoverAnimator
    {
        void animate(View paramView, boolean paramBoolean1, boolean paramBoolean2);

        boolean isActive();
    }

    public static abstract interface HeightListener
    {
        /**
         * Receives a cell count, visible rows times columns, from onLayout.
         */
        public abstract void onHeightChanged(int paramInt);
    }

    /**
     * Receives the click, long-click and drag actions routed by onItemAction.
     */
    public static abstract interface ItemListener
    {
        public abstract void onItemClick(View view, BaseGridItem item);

        public abstract void onItemLongClick(View view, BaseGridItem item);

        public abstract void onItemDrag(View view, BaseGridItem item);
    }

    class EventHandler {
        private EventHandler() {
        }

        @Subscribe
        public void onMetricsChanged(FullscreenEvent event) {
            // Marks the cached first-row top stale so the next onLayout recomputes it.
            firstRowTop = -1;
        }

        @Subscribe
        public void onTabChanged(TabEvent event) {
            // Re-runs the orientation check and relays out if the mode changed.
            checkLayoutMode();
        }
    }

    /**
     * Pool of detached item views per view type, so onLayout can rebuild all children without
     * inflating new views each time.
     */
    static class ViewRecycler
    {
        private final Map<FavoritesGridAdapter.ViewType, LinkedList<View>> itemPool = new HashMap();

        public ViewRecycler() {
            // Puts one empty list per ViewType, so a pool lookup never returns null for a known
            // type.
            for (int i = 0;  ; i++) {
                if (i >= FavoritesGridAdapter.ViewType.values().length)
                    return;
                itemPool.put(FavoritesGridAdapter.ViewType.values()[i], new LinkedList());
            }
        }

        public void recycleView(FavoritesGridAdapter.ViewType type, View view) {
            itemPool.get(type).add(view);
            // Resets clipping and translation, which press and drag animations may have changed,
            // before the view is reused.
            ViewUtils.setClipping(view, true);
            view.setTranslationX(0.0F);
            view.setTranslationY(0.0F);
        }

        /**
         * Removes and returns the oldest pooled view of the type, or returns null when none is
         * pooled, leaving the adapter to create one.
         */
        public View obtainView(FavoritesGridAdapter.ViewType type) {
            LinkedList localLinkedList = itemPool.get(type);
            if (localLinkedList.isEmpty()) {
                return null;
            }
            return (View)localLinkedList.remove(0);
        }

        /**
         * Keeps only the first size views of each list; onLayout passes 1, so at most one spare
         * view per type survives a layout.
         */
        public void trimPool(int size)
        {
            for (LinkedList localLinkedList : itemPool.values()) {
                if (localLinkedList.size() > size)
                    localLinkedList.subList(size, localLinkedList.size()).clear();
            }
        }
    }

    @Override
    public Adapter getAdapter() {
        return getGridAdapter();
    }

    /**
     * Only FolderAdapter instances are accepted; any other Adapter fails the cast.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        setGridAdapter((FolderAdapter) adapter);
    }

    /**
     * The grid has no selection: it reports no selected view and setSelection does nothing.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int i) {

    }

    public FavoritesGridView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public FavoritesGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attributes are read before init so that the drag controller gets the itemColor from XML;
        // the one-argument constructor leaves itemColor at 0.
        readAttributes(context, attrs);
        init();
    }

    public FavoritesGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        readAttributes(context, attrs);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Styles the existing children for the current night mode before registering for events.
        setNightMode(SettingsManager.getInstance().isNightMode());
        eventHandler = new EventHandler();
        EventDispatcher.register(eventHandler);
        // The orientation may have changed while the view was detached, so the layout mode is
        // checked again on attach.
        checkLayoutMode();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the handler instance that onAttachedToWindow registered; a new one is
        // created on the next attach.
        EventDispatcher.unregister(eventHandler);
        eventHandler = null;
        super.onDetachedFromWindow();
    }

    private void init() {
        // When isPortrait is true the tablet rows, columns and portraitWidth are used; otherwise
        // the phone set and landscapeWidth.
        useTabletLayout = DeviceInfoUtils.isPortrait(context);
        applyLayoutMode();
        gridItemAnimDuration = this.getResources().getInteger(R.integer.grid_item_anim_duration);
        dragController = createDragController(itemColor);
        // The grid receives the drag controller's item actions through onItemAction.
        dragController.setListener2(this);
    }

    /**
     * Overridable factory for the controller that builds and styles item views; the default passes
     * only the item color.
     */
    protected FavoritesGridAdapter createDragController(final int itemColor) {
        return new FavoritesGridAdapter(itemColor);
    }

    @Override
    public int getPositionForView(View childView) {
        return this.adapter.getPositionOf(childView);
    }

    /**
     * Both widths must be positive or an IllegalArgumentException is thrown; applyLayoutMode then
     * derives columnWidth from the width for the current mode.
     */
    public void setAvailableWidths(final int analogWidthPortrait, final int analogWidthLandscape) {
        if ((analogWidthPortrait <= 0) || (analogWidthLandscape <= 0)) {
            throw new IllegalArgumentException("Invalid availableWidthPortrait : " + analogWidthPortrait + ", availableWidthLandscape :" + analogWidthLandscape);
        }
        this.portraitWidth = analogWidthPortrait;
        this.landscapeWidth = analogWidthLandscape;
        applyLayoutMode();
        requestLayout();
    }

    public void setColumnWidth(int width) {
        if (width <= 0)
            throw new IllegalArgumentException("Invalid columnWidth : " + width);
        this.columnWidth = width;
    }

    /**
     * Splits the smaller point coordinate, minus horizontal padding and the gaps between columns,
     * evenly across the columns and drops the remainder. Example: width 1080, no padding, 4
     * columns, spacing 12 gives (1080 - 36) / 4 = 261. A result of zero or less makes
     * setColumnWidth throw.
     */
    public void computeColumnWidth(final int columns, final Point totalWidth) {
        int columnWidth = (Math.min(totalWidth.x, totalWidth.y) - getPaddingLeft() - getPaddingRight() - (columns - 1) * horizontalSpacing) / columns;
        setColumnWidth(columnWidth);
    }

    public void setItemListener(ItemListener paramItemListener) {
        this.itemListener = paramItemListener;
    }

    /**
     * Finds the child under (x, y). Children are laid out in adapter order, rowCount times
     * columnCount per page, so the scan starts at the first child of the page that x falls on;
     * pageWidth must come from an earlier measure. Returns null when no child on that page or
     * later spans y.
     */
    private DropTarget findDropTarget(float x, float y) {
        int page = (int) x / pageWidth;
        int startChild = page * columnCount * rowCount;
        for (int i = startChild; i < getChildCount(); i++) {
            View view = getChildAt(i);
            float viewLeft = view.getLeft();
            float viewTop = view.getTop();
            float viewWidth = view.getWidth();
            float viewHeight = view.getHeight();
            // Example: a 100-pixel cell has 20-pixel side zones, so x at left + 10 is INSIDE_LEFT,
            // left + 50 INSIDE_CENTER and left + 85 INSIDE_RIGHT.
            float zoneWidth = viewWidth / 5;
            // Children in other rows are skipped; a point below the very last child counts as past
            // the end.
            if (y < viewTop || y > viewTop + viewHeight)
                if (i == getChildCount() - 1 && y > viewTop + viewHeight)
                    return new DropTarget(-1, DropTarget.Zone.OUTSIDE_RIGHT);
                else
                    continue;
            float viewRight = viewLeft + viewWidth;
            if ((x > viewRight) && (i % columnCount) != columnCount - 1) { //if x is right of the item and the item is not last in its row
                if (i == getChildCount() - 1) //if it's the last child
                    return new DropTarget(-1, DropTarget.Zone.OUTSIDE_RIGHT);
                continue;
            }
            // The default covers a point to the right of a last-column cell, which the check above
            // lets through, so that cell's position is returned with OUTSIDE_RIGHT.
            DropTarget.Zone localZone = DropTarget.Zone.OUTSIDE_RIGHT;
            if (x < viewLeft) //if x is left of the view
                localZone = DropTarget.Zone.OUTSIDE_LEFT;
            else if (x < viewLeft + zoneWidth)
                localZone = DropTarget.Zone.INSIDE_LEFT;
            else if (x < viewRight - zoneWidth)
                localZone = DropTarget.Zone.INSIDE_CENTER;
            else if (x < viewRight)
                localZone = DropTarget.Zone.INSIDE_RIGHT;
            return new DropTarget(getPositionForView(view), localZone);
        }
        return null;
    }

    /**
     * True when the position is in the rightmost column, for example positions 3 and 7 with four
     * columns.
     */
    private boolean isLastColumn(int paramInt) {
        return paramInt % columnCount == columnCount - 1;
    }

    /**
     * Only attributes set in XML are visited; indices follow the FavoriteGridView styleable, and
     * any index outside 0 to 6 calls Check.fail. The defaults match the field initializers.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray localTypedArray = context.obtainStyledAttributes(attrs, com.opera.android.R.styleable.FavoriteGridView);
        int count = localTypedArray.getIndexCount();
        for (int i = 0; i < count; i++) {
            int indexValue = localTypedArray.getIndex(i);
            switch (indexValue) {
                case 0:
                    tabletColumns = localTypedArray.getInt(indexValue, 3);
                    break;
                case 1:
                    phoneColumns = localTypedArray.getInt(indexValue, 4);
                    break;
                case 2:
                    horizontalSpacing = localTypedArray.getDimensionPixelSize(indexValue, 0);
                    break;
                case 3:
                    itemColor = localTypedArray.getColor(indexValue, 0);
                    break;
                case 4:
                    tabletRows = localTypedArray.getInt(indexValue, 3);
                    break;
                case 5:
                    phoneRows = localTypedArray.getInt(indexValue, 2);
                    break;
                case 6:
                    verticalSpacing = localTypedArray.getDimensionPixelSize(indexValue, 0);
                    break;
                default:
                    Check.fail();
                    break;
             }
        }
        localTypedArray.recycle();
    }

    // Width measure spec of the enclosing pager, or -1 if there is none
    private int getPagerWidth() {
        // Walks up the parent chain until a PagableHorizontalScrollView is found or the chain
        // ends.
        ViewParent viewParent = getParent();
        boolean isParentInstance;
        while (true) {
            isParentInstance = viewParent instanceof PagableHorizontalScrollView;
            if (isParentInstance)
                break;
            if (viewParent == null)
                return -1;
            viewParent = viewParent.getParent();
        }
        Check.isTrue(isParentInstance);
        return ((PagableHorizontalScrollView)viewParent).setupTouchListener();
    }

    @Override
    protected void onMeasure(int widthSpecs, int heightSpecs) {
        int itemHeight;
        int hSpecsMode = MeasureSpec.getMode(widthSpecs);
        int heightSpecsMode = MeasureSpec.getMode(heightSpecs);
        int heightSpecSize = MeasureSpec.getSize(heightSpecs);
        int pagerWidth = getPagerWidth();
        int pageWidth = this.pageWidth;
        int pagerMode;
        // Without a pager, the stored pageWidth is kept and treated as exact.
        if (pagerWidth != -1) {
            pagerMode = MeasureSpec.getMode(pagerWidth);
            pageWidth = MeasureSpec.getSize(pagerWidth);
        } else {
            pagerMode = MeasureSpec.EXACTLY;
        }
        int itemCount = getItemCount();
        if (itemCount > 0) {
            View localView = getItemView(0);
            ViewGroup.LayoutParams localLayoutParams = localView.getLayoutParams();
            if (localLayoutParams == null) {
                localLayoutParams = generateDefaultLayoutParams();
                localView.setLayoutParams(localLayoutParams);
            }
            int heightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    0, localLayoutParams.height);
            localView.measure(ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(this.columnWidth, MeasureSpec.EXACTLY),
                            0, localLayoutParams.width),
                    heightSpec);
            itemHeight = localView.getMeasuredHeight();
            FavoritesGridAdapter.ViewType viewType = ((BaseGridItem) adapter.getItem(0)).getViewType();
            // The view was only borrowed to read its height, so it is scrolled out and pooled for
            // onLayout to reuse.
            adapter.onScrolledOut(localView, FolderAdapter.ScrollState.UNKNOWN);
            viewRecycler.recycleView(viewType, localView);
            cellHeight = itemHeight;
        } else {
            itemHeight = 0;
        }
        Check.isTrue(this.verticalSpacing > 0);
        // A page holds rowCount times columnCount items, rounded up. Example: 10 items on a 2 by 4
        // grid need 2 pages; with no items pageCount is 0 and the measured width is 0.
        pageCount = (int)Math.ceil((float) itemCount / (rowCount * columnCount));
        if (pagerMode == MeasureSpec.EXACTLY) {
            this.pageWidth = pageWidth;
        } else {
            int columns = Math.min(getItemCount(), columnCount);
            int contentWidth = getPaddingLeft() + getPaddingRight() + columns * (this.columnWidth + horizontalSpacing) - horizontalSpacing;
            this.pageWidth = Math.min(pageWidth, contentWidth);
        }
        if ((heightSpecsMode == MeasureSpec.UNSPECIFIED) || (heightSpecsMode == MeasureSpec.AT_MOST)) {
            int rows = rowCount;
            // A single page needs only as many rows as its items fill. Example: 5 items in 4
            // columns give (5 - 1) / 4 + 1 = 2 rows.
            if (pageCount == 1) {
                rows = (itemCount - 1) / columnCount + 1;
            }
            heightSpecSize = getPaddingTop() + getPaddingBottom() + rows * (itemHeight + verticalSpacing) - verticalSpacing;
        }
        setMeasuredDimension(this.pageWidth * pageCount, heightSpecSize);


    }

    @Override
    protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        // firstRowTop is recomputed only when stale or when the height changed, so rows keep their
        // place across layouts at the same height.
        if ((firstRowTop < 0) || (lastHeight != getHeight()))
        {
            lastHeight = getHeight();
            int topOffset = getTopOffset(lastHeight);
            firstRowTop = topOffset;
        }
        int firstRowTop = getFirstRowTop();
        int leftOffset = getLeftOffset(pageWidth);
        getLocalVisibleRect(visibleRect);
        recycleChildViews();
        paramInt4 = 0;
        paramInt3 = 0;
        paramInt2 = firstRowTop;
        paramInt1 = 0;
        while (paramInt1 < getItemCount()) {
            // Each row's top is the bottom of the previous row's last view plus verticalSpacing.
            // Example with 2 rows of 4 and 10 items: positions 0 and 4 go on page 0, and position
            // 8 starts page 1 again at firstRowTop.
            View localView = fillRow(-1, paramInt1, paramInt2, paramInt4 * pageWidth + leftOffset, true);
            paramInt1 += this.columnCount;
            paramInt3++;
            paramInt2 = localView.getBottom() + verticalSpacing;
            if (paramInt3 >= this.rowCount)
            {
                paramInt4++;
                paramInt2 = firstRowTop;
                paramInt3 = 0;

            }

        }
        // Keeps at most one spare view of each type after the rebuild.
        viewRecycler.trimPool(1);
        // Runs only with a registered listener, a non-empty grid and a HeaderViewPager ancestor.
        // Rows that fit the visible height are counted with spacing, rounded up and raised to at
        // least 7. Example: height 900, padding 0, spacing 20, child height 200 gives ceil(920 /
        // 220) = 5, raised to 7, so 28 cells for 4 columns. The listener is then cleared.
        if ((heightListener != null) && (this.getItemCount() > 0) && (ViewUtils.hasAncestorOfType(this, HeaderViewPager.class))) {
            int rows = MathUtils.ceilDiv(visibleRect.bottom - visibleRect.top - getPaddingTop() + verticalSpacing,
                    getChildAt(0).getHeight() + verticalSpacing);
            rows = Math.max(rows, 7);
            heightListener.onHeightChanged(rows * this.columnCount);
            heightListener = null;
        }
    }

    /**
     * Flips the mode only when the orientation check disagrees with the current mode, then applies
     * the new sizes and relays out.
     */
    private void checkLayoutMode() {
        if (useTabletLayout != DeviceInfoUtils.isPortrait(context)) {
            useTabletLayout = !useTabletLayout;
            applyLayoutMode();
            requestLayout();
        }
    }


    /**
     * Only the row counts change; applyLayoutMode picks the one for the current mode and the next
     * layout uses it.
     */
    public void setGridSize(final int rowTablet, final int rowPhone) {
        tabletRows = rowTablet;
        phoneRows = rowPhone;
        applyLayoutMode();
        requestLayout();
    }

    /**
     * Marks firstRowTop stale and loads rows and columns for the mode; columnWidth is recomputed
     * only once a width for that mode has been supplied, otherwise it stays as it was.
     */
    private void applyLayoutMode() {
        firstRowTop = -1;
        if (useTabletLayout) {
            rowCount = tabletRows;
            columnCount = tabletColumns;
            if (this.portraitWidth > 0) {
                computeColumnWidth(columnCount, new Point(portraitWidth, portraitWidth));
            }
        } else {
            rowCount = phoneRows;
            columnCount = phoneColumns;
            if (this.landscapeWidth > 0) {
                computeColumnWidth(columnCount, new Point(landscapeWidth, landscapeWidth));
            }
        }
    }

    /**
     * Each child is pooled under its item's view type and the adapter is told it scrolled out;
     * then all children are detached in one step.
     */
    private void recycleChildViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            BaseGridItem localBaseGridItem = dragController.getItem(view);
            viewRecycler.recycleView(localBaseGridItem.getViewType(), view);
            adapter.onScrolledOut(view, FolderAdapter.ScrollState.UNKNOWN);
        }
        removeAllViewsInLayout();
    }

    /**
     * Returns the start offset that centres viewCount cells of viewSize, with spacing between
     * them, inside cellsWidth, or just the start padding when they do not fit. Example: width
     * 1000, padding 20 per side, 4 cells of 200, spacing 10 leave 1000 - 40 - 840 + 10 = 130, so
     * the offset is 20 + 65 = 85.
     */
    private static int computeOffset(int cellsWidth, int paddingStart, int paddingEnd, int viewSize, int viewCount, int spacing) {
        int l = cellsWidth - paddingStart - paddingEnd - (viewCount * (viewSize + spacing)) + spacing;
        if (l > 0) {
            return paddingStart + l / 2;
        }
        return paddingStart;
    }

    private int getLeftOffset(int cellsWidth) {
        return computeOffset(cellsWidth, getPaddingLeft(), getPaddingRight(), columnWidth, columnCount, horizontalSpacing);
    }

    /**
     * Centres rowCount rows of cellHeight vertically, then lifts them by half of the
     * drarino_grid_margin_top dimension.
     */
    private int getTopOffset(int cellsHeight) {
        int offset = getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_top);
        return computeOffset(cellsHeight, getPaddingTop(), getPaddingBottom(), cellHeight, rowCount, verticalSpacing) - offset / 2;
    }

    private int getFirstRowTop()
    {
        return firstRowTop;
    }

    /**
     * Lays out positions from paramInt2 to the end of that row or the last item, starting at x
     * paramInt4 and top paramInt3, and returns the last view placed. paramInt1 is the child index
     * to insert at; -1 appends each view, while a non-negative index is advanced so the row keeps
     * its order.
     */
    private View fillRow(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
        int i = paramInt4;
        paramInt4 = paramInt2;
        int j = Math.min(paramInt2 + columnCount, getItemCount());
        View localView = null;
        while (paramInt4 < j) {
            localView = layoutItem(paramInt1, paramInt4, paramInt3, i, paramBoolean);
            if (paramInt1 >= 0) {
                paramInt1++;
            }
            paramInt4++;
            i += columnWidth + horizontalSpacing;
        }
        return localView;
    }

    /**
     * Gets the view through getItemView, so state, hover animator and listener are set before the
     * view is placed.
     */
    private View layoutItem(int previousSiblingIndex, int position, int top, int left, boolean fromTop) {
        View itemView = getItemView(position);
        addAndMeasureChild(itemView, previousSiblingIndex, top, left, fromTop);
        return itemView;
    }

    /**
     * Adds the child without starting a new layout pass, measures it to exactly columnWidth and to
     * the height it asks for, then places its top at top when fromTop is true or its bottom at top
     * otherwise.
     */
    private void addAndMeasureChild(View child, int index, int top, int left, boolean fromTop) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null)
            params = generateDefaultLayoutParams();
        addViewInLayout(child, index, params);
        int heightSpec = ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height);
        child.measure(ViewGroup.getChildMeasureSpec(MeasureSpec.makeMeasureSpec(this.columnWidth, MeasureSpec.EXACTLY), 0, params.width),
                heightSpec);
        if (fromTop)
            child.layout(left, top, left + columnWidth, top + child.getMeasuredHeight());
        else
            child.layout(left, top - child.getMeasuredHeight(), left + columnWidth, top);
    }

    /**
     * Zero when no adapter is set, which makes measure and layout produce an empty grid.
     */
    private int getItemCount() {
        return this.adapter != null ? this.adapter.getCount() : 0;
    }

    /**
     * Offers the adapter a pooled view of the item's type; if the adapter returns a different
     * view, the unused pooled view goes back to the pool.
     */
    private View getItemView(int position) {
        FavoritesGridAdapter.ViewType viewType = ((BaseGridItem) adapter.getItem(position)).getViewType();
        View convertView = viewRecycler.obtainView(viewType);
        View view = adapter.getView(position, convertView, FavoritesGridView.this);
        if ((convertView != null) && (view != convertView)) {
            viewRecycler.recycleView(viewType, convertView);
        }
        BaseGridItem gridItem = dragController.getItem(view);
        HoverAnimator hoverAnimator = getHoverAnimator(view);
        // A fresh view gets a FolderHoverAnimator when its item is pinned and an ItemHoverAnimator
        // otherwise; a reused view must already carry the matching kind.
        if (hoverAnimator == null) {
            if (gridItem.isPinned())
                view.setTag(R.id.grid_view_hover_animator_tag, new FolderHoverAnimator());
            else
                view.setTag(R.id.grid_view_hover_animator_tag, new ItemHoverAnimator());
        } else {
            Check.isTrue((gridItem.isPinned()) && (hoverAnimator instanceof FolderHoverAnimator) || (!gridItem.isPinned()) && (hoverAnimator instanceof ItemHoverAnimator));
        }
        // The grid listens for the item's state changes and applies the current state at once
        // without animation, so a reused view shows the right visibility.
        gridItem.setStateListener(this);
        applyItemState(gridItem.getState(), gridItem, view, false);
        return view;
    }

    private HoverAnimator getHoverAnimator(View view) {
        return (HoverAnimator)view.getTag(R.id.grid_view_hover_animator_tag);
    }

    private void animateHover(View view, boolean animated, boolean expand) {
        getHoverAnimator(view).animate(view, expand, animated);
    }

    /**
     * Finds, by linear scan, the adapter position whose id equals the item's id, or returns -1
     * when no position matches.
     */
    private int indexOfItem(BaseGridItem item) {
        int i = 0;
        long l = item.getId();
        while ((i < getItemCount()) && (l != this.adapter.getItemId(i))) {
            i++;
        }
        if (i >= getItemCount()) {
            return -1;
        }
        return i;
    }


    /**
     * Sets the item to DRAGGED (a state applyItemState hides), remembers its position for
     * moveItemTo and removes the add item from the root pager; the root folder is cast to
     * FavoritesPager.
     */
    public void onDragStart(Object object) {
        BaseGridItem currentItem = (BaseGridItem) object;
        currentItem.setState(BaseGridItem.ItemState.DRAGGED);
        draggedPosition = indexOfItem(currentItem);
        FavoritesPager favoritesPager = (FavoritesPager) FavoriteManager.getInstance().getRootFolder();
        favoritesPager.removeAddItem();
    }

    /**
     * Feedback happens only outside search suggestions and for non-editable items; FlagHolder3 is
     * posted only while edit mode is off.
     */
    public void onItemPressed(View view, BaseGridItem item, PressEvent pressEvent) {
        if ((!SystemUtil.getActivity().isInSearchSuggestion()) && (!item.isEditable())) {
            if (!dragActive)
                EventDispatcher.post(new FlagHolder3(true));
            animatePress(view, item, pressEvent);
        }
    }

    /**
     * Scales the view up by 10 percent around its centre. When the animation ends it shows the
     * delete button of visible items, forwards the press and lets the parent intercept touches
     * again.
     */
    private void animatePress(final View view, final BaseGridItem item, final PressEvent paramPressEvent) {
        ViewUtils.setClipping(view, false);
        // Keeps the parent from taking over the gesture while the press animation runs.
        getParent().requestDisallowInterceptTouchEvent(true);
        view.setPivotX(view.getWidth() / 2);
        view.setPivotY(view.getHeight() / 2);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        viewPropertyAnimator.scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(view.getResources().getInteger(R.integer.favorites_anim_duration))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        View deleteButton = view.findViewById(R.id.delete_button);
                        if ((deleteButton != null) && (item.isVisible())) {
                            deleteButton.setVisibility(View.VISIBLE);
                            deleteButton.setAlpha(1.0f);
                        }
                        paramPressEvent.onPressed(view, item);
                        getParent().requestDisallowInterceptTouchEvent(false);
                        viewPropertyAnimator.setListener(null);
                    }
                }).start();
    }

    /**
     * Stores the flag, passes it to the drag controller and animates the delete button of every
     * current child.
     */
    public void setEditMode(boolean dragAnimated) {
        dragActive = dragAnimated;
        dragController.setEditMode(dragAnimated);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            dragController.animateDeleteButton(view);
        }
    }

    /**
     * Resets to DEFAULT the first child in FOLDER_TRANSFORM that is not the cell hovered inside,
     * so a folder preview ends once the pointer leaves that cell. Nothing happens when the point
     * maps to no target.
     */
    public void onDragMove(Object paramObject, float x, float y) {
        DropTarget target = findDropTarget(x, y);
        if (target == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            int position = getPositionForView(view);
            if ((dragController.getItemState(view) != BaseGridItem.ItemState.FOLDER_TRANSFORM) ||
                    ((position == target.getPosition()) && (target.getZone() != DropTarget.Zone.OUTSIDE_LEFT) && (target.getZone() != DropTarget.Zone.OUTSIDE_RIGHT))) {
                continue;
            }
            dragController.setItemState(view, BaseGridItem.ItemState.DEFAULT);
            break;
        }
    }


    /**
     * Handles a drop. Onto another item: folder on folder reorders, onto an expanded folder moves
     * the item into it, onto a hovered item reorders. Past the end, an item for which isSameFolder
     * is false moves to a null folder. All other cases place the dragged view centred on the drop
     * point and animate it back to its slot, with a relayout when that animation ends.
     */
    public void onDragDrop(Object object, float x, float y) {
        BaseGridItem draggedItem;
        DropTarget target = findDropTarget(x, y);
        draggedItem = (BaseGridItem) object;
        if ((target != null) && (target.isInside())) {
            BaseGridItem item = (BaseGridItem) adapter.getItem(target.getPosition());
            if (draggedItem != item) {
                // Nothing happens unless the target is current and the dragged item is draggable.
                if (!item.isCurrent() || !draggedItem.isDraggable()) {
                    return;
                }
                if (draggedItem.isPinned() && item.isPinned()) { //dragged item is folder and hovered item is folder too
                    adapter.moveFavoriteBefore(item, draggedItem);
                    return;
                }
                if (item.isPinned()) {
                    if (draggedItem.getParentNode() == item) {
                        return;
                    }
                    HoverAnimator hoverAnimator = getHoverAnimator(findItemView(item));
                    if (hoverAnimator.isActive()) {
                        // A relayout is requested only when isSameFolder is false for both the
                        // dragged item's parent and the target folder.
                        boolean isSameFolder = adapter.isSameFolder(draggedItem.getParentNode()) || adapter.isSameFolder((FavoriteFolder) item);
                        FavoriteFolder folder = (FavoriteFolder) item;
                        adapter.moveFavoriteTo(draggedItem, folder);
                        if (!isSameFolder) {
                            requestLayout();
                        }
                        return;
                    }
                } else if (getHoverAnimator(findItemView(item)).isActive()) {
                    adapter.moveFavoriteBefore(item, draggedItem);
                    // After reordering onto a hovered non-pinned item, the drop ends unless the
                    // dragged item is pinned, which falls through to the snap-back below.
                    if ((!draggedItem.isPinned()) || (item.isPinned()))
                        return;
                }
            }
        } else {
            if ((target != null) && (target.getPosition() == -1)) {
                if (!adapter.isSameFolder(draggedItem.getParentNode())) {
                    if (draggedItem.isDraggable()) {
                        adapter.moveFavoriteTo(draggedItem, (FavoriteFolder) null);
                    }
                    return;
                }
            }
        }

        View currentItem = findItemView(draggedItem);
        if (currentItem != null) {
            // Half the view's width and height, used to centre it on the drop point before it
            // animates back. Example: a 200 by 240 view dropped at (500, 300) is laid out from
            // (400, 180).
            int width = (currentItem.getRight() - currentItem.getLeft()) / 2;
            int height = (currentItem.getBottom() - currentItem.getTop()) / 2;
            int left = (int) x - width;
            int top = (int) y - height;
            currentItem.layout(left, top, left + currentItem.getRight() - currentItem.getLeft(), top + currentItem.getBottom() - currentItem.getTop());
            currentItem.bringToFront();
            // The true flag animates the view even though its item is still in the DRAGGED state.
            ViewPropertyAnimator listener = animateToPosition(currentItem, true);
            AnimatorListenerAdapter requestLayoutListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator localAnimator) {
                    requestLayout();
                }
            };
            if (listener != null) {
                listener.setListener(requestLayoutListener);

            }
        }
    }

    /**
     * Returns the dragged item and every child to DEFAULT, except those in REMOVED, and clears
     * draggedPosition.
     */
    public void onDragEnd(Object object) {
        BaseGridItem draggedItem = (BaseGridItem) object;
        if (draggedItem.getState() != BaseGridItem.ItemState.REMOVED)
            draggedItem.setState(BaseGridItem.ItemState.DEFAULT);
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (dragController.getItemState(view) != BaseGridItem.ItemState.REMOVED) {
                dragController.setItemState(view, BaseGridItem.ItemState.DEFAULT);
            }
        }
        draggedPosition = -1;
    }

    /**
     * Sets the item to REMOVED, logs a remove event for non-internal URLs and calls navigateTo on
     * it. A pinned item is locked as a folder meanwhile, so this class's adapter callbacks skip
     * dropOnFolder for it. A relayout follows only when isSameFolder is false for the item's
     * parent.
     */
    public void removeItem(Object paramObject) {
        FavoriteFolder localFavoriteFolder = null;
        BaseGridItem localBaseGridItem = (BaseGridItem) paramObject;
        localBaseGridItem.setState(BaseGridItem.ItemState.REMOVED);
        if (localBaseGridItem.isPinned()) {
            localFavoriteFolder = (FavoriteFolder)localBaseGridItem;
            localFavoriteFolder.lock();
        }
        boolean i = !adapter.isSameFolder(localBaseGridItem.getParentNode());

        if (!UrlUtils.isInternalUrl(localBaseGridItem.getUrl())) {
            DrarinoStatsReporter.logEvent(new SpeedDialEvent(localBaseGridItem.getTitle(), localBaseGridItem.getUrl(), SpeedDialEvent.SpeedDialAction.ACTION_REMOVE));
        }
        localBaseGridItem.navigateTo();
        if (i) {
            requestLayout();
        }
        if (localFavoriteFolder != null)
            localFavoriteFolder.unlock();
    }

    /**
     * Called while dragging over the grid. INSIDE_CENTER over a suitable cell turns it into a
     * folder drop preview; any other zone moves the dragged item through the adapter to the slot
     * that the zone implies and records its new position.
     */
    public void moveItemTo(float x, float y, Object o) {
        BaseGridItem item = (BaseGridItem) o;
        // An item that is not draggable and for whose parent isSameFolder is false is ignored.
        if ((!item.isDraggable()) && (!this.adapter.isSameFolder(item.getParentNode())))
            return;
        DropTarget localDropTarget = findDropTarget(x, y);
        if (localDropTarget == null)
            return;
        // The target index defaults to the item count, which is used when the point is past the
        // last item.
        int itemsCount = getItemCount();
        if (localDropTarget.getPosition() >= 0)
            itemsCount = localDropTarget.getPosition();
        if (localDropTarget.getZone() == DropTarget.Zone.INSIDE_CENTER) {
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if ((getPositionForView(view) == localDropTarget.getPosition()) && (dragController.getItemState(view) != BaseGridItem.ItemState.DRAGGED)) {
                    BaseGridItem baseGridItem = dragController.getItem(view);
                    // Only the current folder, or a pinned item that is current, can show the
                    // preview, and only for a draggable dragged item.
                    if (!(baseGridItem.isCurrentFolder()) && ((!baseGridItem.isPinned()) || (!baseGridItem.isCurrent())))
                        break;
                    if (!item.isDraggable())
                        break;
                    dragController.setItemState(view, BaseGridItem.ItemState.FOLDER_TRANSFORM);
                    break;
                }
            }
        } else {
            // The right fifth of a cell before the dragged item moves the insertion one slot
            // later, unless that cell is in the last column. Example: from 5 onto the right fifth
            // of position 2 with 4 columns gives 3. Left zones of a cell after the dragged item
            // move it one slot earlier: from 1 onto the left fifth of 4 gives 3.
            if ((localDropTarget.getZone() == DropTarget.Zone.INSIDE_RIGHT) && (draggedPosition > itemsCount) && (!isLastColumn(itemsCount))) {
                itemsCount++;
            } else if ((localDropTarget.getZone() == DropTarget.Zone.INSIDE_LEFT) || (localDropTarget.getZone() == DropTarget.Zone.OUTSIDE_LEFT)) {
                if ((draggedPosition < itemsCount) && (draggedPosition >= 0)) {
                    itemsCount--;
                }
            }
            // An item without a position in this adapter is inserted by reference instead of by
            // index.
            if (draggedPosition >= 0) {
                adapter.moveItem(draggedPosition, itemsCount);
            } else {
                adapter.moveItemTo(item, itemsCount);
            }
            // A past-the-end move records the item as sitting in the last slot.
            if (localDropTarget.getPosition() < 0) {
                itemsCount = getItemCount() - 1;
            }
            draggedPosition = itemsCount;
        }
    }

    /**
     * Maps a position to its pixel slot from its column, its row within the page and the page
     * offset. Example with 4 columns and 2 rows: position 10 is column 2, row index 2, page 1, row
     * 0, so left = pageWidth + left offset + 2 * (columnWidth + horizontalSpacing). Row height
     * comes from child 0, so a child must exist, and visibleRect from the last layout must be one
     * page wide.
     */
    private Point getItemPosition(int position) {
        int column = position % columnCount;
        int rowIndex = position / columnCount;
        int page = rowIndex / rowCount;
        int row = rowIndex % rowCount;
        Check.isTrue(visibleRect.right - visibleRect.left == pageWidth);
        int left = page * pageWidth;
        int offsetLeft = getLeftOffset(visibleRect.right - visibleRect.left);
        int top = getFirstRowTop();
        left += offsetLeft + column * (columnWidth + horizontalSpacing);
        top += row * (getChildAt(0).getHeight() + verticalSpacing);
        return new Point(left, top);
    }

    /**
     * Animates the view to the slot of its current adapter position and returns the animator, or
     * null when skipped. Dragged views move only when notDragged is true, and a FOLDER_TRANSFORM
     * view is reset to DEFAULT once its move starts. A view whose item has no position is hidden
     * instead.
     */
    private ViewPropertyAnimator animateToPosition(View view, boolean notDragged) {
        ViewPropertyAnimator animator = null;
        int position = getPositionForView(view);
        if (position >= 0) {
            if ((dragController.getItemState(view) != BaseGridItem.ItemState.DRAGGED) || (notDragged)) {
                Point point = getItemPosition(position);
                // setListener(null) drops any listener left from an earlier animation of this
                // view; callers attach their own to the returned animator.
                animator = view.animate()
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .x(point.x)
                        .y(point.y)
                        .setDuration(gridItemAnimDuration)
                        .setListener(null);
                if (dragController.getItemState(view) == BaseGridItem.ItemState.FOLDER_TRANSFORM) {
                    dragController.setItemState(view, BaseGridItem.ItemState.DEFAULT);
                }
            }
        } else {
            view.clearAnimation();
            view.setVisibility(View.INVISIBLE);
        }
        return animator;
    }

    public FolderAdapter getGridAdapter() {
        return this.adapter;
    }

    /**
     * Detaches the previous adapter's listener and observer before attaching new ones, so only the
     * current adapter drives relayouts. The drag controller becomes the adapter's view factory.
     * Passing null leaves the grid empty.
     */
    public void setGridAdapter(FolderAdapter folderAdapter) {
        if (adapter != null) {
            if (adapterListener != null) {
                adapter.removeListener(adapterListener);
                adapterListener = null;
            }
            if (dataObserver != null) {
                adapter.unregisterDataSetObserver(dataObserver);
                dataObserver = null;
            }
        }
        adapter = folderAdapter;
        if (adapter != null) {
            adapter.setViewFactory(dragController);
            adapterListener = new AdapterChangeListener();
            adapter.addListener(adapterListener);
            dataObserver = new AdapterDataObserver();
            adapter.registerDataSetObserver(dataObserver);
        }
        invalidate();
        requestLayout();
    }


    @Override
    public void onItemAction(FavoritesGridAdapter.ActionType action, View view, BaseGridItem item) {
        if (itemListener == null) return;
        switch (action) {
            case CLICK:
                itemListener.onItemClick(view, item);
                if (!item.isPinned()) {
                    DrarinoStatsReporter.logEvent(new SpeedDialEvent(item.getTitle(), item.getUrl(), SpeedDialEvent.SpeedDialAction.ACTION_CLICK));
                }
                break;
            case LONG_CLICK:
                ProxyBrowserView content = SystemUtil.getActivity().getTabManager().getCurrentTab().getTabController();
                if (content != null && !content.getCurrentView().isLoading())
                    itemListener.onItemLongClick(view, item);
                break;
            case DRAG:
                itemListener.onItemDrag(view, item);
                break;
            default:
                return;
        }
    }

    @Override
    public void onStateChanged(BaseGridItem item, BaseGridItem.ItemState itemState) {
        applyItemState(itemState, item, findItemView(item), true);
    }

    /**
     * DEFAULT shows the view and collapses its hover; DRAGGED and REMOVED reset the press scale,
     * clear the pressed state and hide the view; FOLDER_TRANSFORM always expands the hover with
     * animation.
     */
    private void applyItemState(BaseGridItem.ItemState itemState, BaseGridItem item, View view, boolean animated) {
        if (view == null)
            return;
        switch (itemState) {
            case DEFAULT:
                view.setVisibility(View.VISIBLE);
                animateHover(view, animated, false);
                return;
            case DRAGGED:
            case REMOVED:
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setPressed(false);
                ViewUtils.setVisibility(view, View.INVISIBLE);
                return;
            case FOLDER_TRANSFORM:
                animateHover(view, true, true);
                return;
            default:
                return;
        }
    }

    /**
     * Linear scan of the current children; returns null when the item has no laid-out view.
     */
    public View findItemView(BaseGridItem baseGridItem) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (dragController.isItem(view, baseGridItem)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Stored statically, so it serves whichever grid next lays out under the conditions checked in
     * onLayout.
     */
    public static void setHeightListener(HeightListener heightListener2) {
        heightListener = heightListener2;
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            dragController.applyStyle(view, dragController.getItem(view).getViewType(), isNightMode);
        }
    }

    /**
     * Looks for folder_bg_image first and falls back to grid_image_folder; the result may be null.
     */
    protected Object findFolderBackground(View view) {
        Object background = view.findViewById(R.id.folder_bg_image);
        if (background == null) {
            background = view.findViewById(R.id.grid_image_folder);
        }
        return background;
    }

    protected Object findImageView(View paramView) {
        return paramView.findViewById(R.id.grid_image);
    }

    protected View findFolderImage(View paramView) {
        return paramView.findViewById(R.id.grid_image_folder);
    }

    /**
     * Hooks for subclasses; ItemHoverAnimator calls them after starting its expand and collapse
     * animations.
     */
    protected void onHoverStart(View view) {
    }

    protected void onHoverEnd(View paramView, boolean force) {
    }
}
