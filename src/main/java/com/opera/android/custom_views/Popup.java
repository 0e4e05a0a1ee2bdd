package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;

import unnamed.PopupAlignment;
import unnamed.PopupPlacement;
import unnamed.PopupAttachTask;
import unnamed.PopupClickListener;
import unnamed.PopupDismissEvent;
import unnamed.PopupLayoutListener;
import unnamed.PlacementHelper;
import unnamed.PopupListener;

/**
 * A view for popup elements.
 *
 * This view positions its content above, below or over an anchor rect. The actual pop-up content
 * is contained in this view's child.
 */
public abstract class Popup extends ViewGroup {

    /** Tells the pop-up the screen rect that it attaches to. */
    public interface Spawner {
        Rect getSpawnRect();
    }

    /** See {@link PopupAlignment} */
    private PopupAlignment alignment = PopupAlignment.ALIGN_TO_CENTER;

    /**
     * Child order is fixed: contentView sits at index 0 and the top and bottom views are inserted
     * at index 1, so they draw over the content.
     */
    public View contentView;
    public View topView;
    public View bottomView;

    protected Rect anchorRect;

    protected View currentView;

    /**
     * Resolved in setContentLayout. The horizontal values keep the top or bottom view away from
     * the content edges. The vertical values are how far that view overlaps the content.
     */
    private int leftPadding;
    private int topPadding;
    private int rightPadding;
    private int bottomPadding;

    private PopupPlacement placement = PopupPlacement.NONE;

    protected Rect bounds = new Rect();

    protected PlacementHelper placementHelper = new PlacementHelper(this);

    /** The listener to notify of popup actions. */
    public PopupListener listener;

    /** The anchor rect provider. */
    public Spawner anchorProvider;

    /** Whether the pop-up is currently visible. */
    public boolean visible = true;

    /** Whether the top and bottom views may be shown. */
    private boolean touchEnabled = true;

    /** Whether to attempt to keep the pop-up within the available bounds. */
    public boolean fitInside = true;

    public Popup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public Popup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Popup(Context context) {
        super(context);
        init();
    }

    /**
     * Initializes common things that both constructors would normally take care of.
     */
    public void init() {
        setOnClickListener(new PopupClickListener(this));
    }

    /**
     * Sets the layout for the pop-up content.
     *
     * Children may define their top and bottom views in the layout parameters, which will be picked up automatically.
     *
     * @param layoutId the layout to inflate
     */
    public final void setContentLayout(int layoutId) {
        // Inflating against this view without attaching makes this view's generateLayoutParams
        // build the params. The cast to PopupLayoutParams below depends on that.
        contentView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(contentView, 0);

        PopupLayoutParams layoutParams = (PopupLayoutParams) contentView.getLayoutParams();

        // Both extra views are inserted at index 1, so the bottom view ends up before the top view
        // in child order.
        topView = inflateChild(layoutParams.aboveLayoutId);
        bottomView = inflateChild(layoutParams.belowLayoutId);

        // Example: with no offset given and inheritPadding true, a content padding of 8 gives 8.
        // With inheritPadding false it gives 0. An explicit offset of 4 gives 4 either way.
        leftPadding = pickDimension(layoutParams.leftOffset, contentView.getPaddingLeft(), layoutParams.inheritPadding);
        topPadding = pickDimension(layoutParams.topOffset, contentView.getPaddingTop(), layoutParams.inheritPadding);
        rightPadding = pickDimension(layoutParams.rightOffset, contentView.getPaddingRight(), layoutParams.inheritPadding);
        bottomPadding = pickDimension(layoutParams.bottomOffset, contentView.getPaddingBottom(), layoutParams.inheritPadding);

        // Runs only after the children and paddings are set, so overrides can already find views
        // inside the content.
        onContentInflated();
    }

    /**
     * Inflates the child with the given layout resource ID, or null if a child is not desired.
     */
    private View inflateChild(int layoutId) {
        View view = null;

        // A resource ID of 0 means no view is wanted, and null is returned.
        if (layoutId != 0) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
            addView(view, 1);
            // Kept hidden until onMeasure picks the top or bottom view and updateChildVisibility
            // runs.
            view.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Integer.MAX_VALUE means the offset was not given in the layout attributes. Any other value,
     * including 0, is used as given.
     */
    private static int pickDimension(int definition, int defaultValue, boolean nonZeroDefault) {
        // Pick a default depending on whether the parent's padding is inherited
        if (definition == Integer.MAX_VALUE) {
            definition = nonZeroDefault ? defaultValue : 0;
        }
        return definition;
    }

    /**
     * Returns the measure spec for a child dimension, filling the given size when the child
     * matches its parent.
     */
    private static int getChildSpec(int mode, int size, int childDimension) {
        // MATCH_PARENT gets exactly the given size. Other dimensions go through
        // getChildMeasureSpec with no padding, so WRAP_CONTENT under AT_MOST stays AT_MOST at that
        // size.
        return childDimension == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                : getChildMeasureSpec(MeasureSpec.makeMeasureSpec(size, mode), 0, childDimension);
    }

    /**
     * Returns the rect the given view covers on the screen.
     */
    public static Rect getViewBounds(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /**
     * Measures the view within the given size, using its layout parameters.
     */
    public static void measureView(View view, int mode, int width, int height) {
        measureWithLayoutParams(view, mode, width, height);
    }

    private static void measureWithLayoutParams(View view, int mode, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        view.measure(getChildSpec(mode, width, layoutParams.width), getChildSpec(mode, height, layoutParams.height));
    }

    /** Called when the content view is inflated. Can be overridden to e.g. find views by ID. */
    protected void onContentInflated() {
        // Nothing
    }

    /**
     * Attaches this pop-up to the given view.
     *
     * The pop-up will position itself around it.
     */
    public final void setSpawnerView(View anchorView) {
        setSpawner(new PopupAttachTask(this, anchorView));
    }

    /**
     * Sets the task that will tell the pop-up where to attach to.
     *
     * For performance, cache old and new rects. Only request layout when they change.
     */
    public final void setSpawner(Spawner anchorProvider) {
        this.anchorProvider = anchorProvider;
        getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(this));
        // Reads the first rect right away, so the first layout already has an anchor.
        updateAnchorRect();
    }

    /**
     * Sets the anchor rect directly. Requests layout if an anchor rect was already set.
     */
    public final void setAnchorRect(Rect anchorRect) {
        // Only replacing an existing rect requests layout. The first rect is stored without one.
        if (this.anchorRect != null) {
            requestLayout();
        }
        this.anchorRect = anchorRect;
    }

    /**
     * Requests the task that will tell the pop-up where to attach to for the new rect.
     *
     * Only request layout when rects change.
     */
    private void updateAnchorRect() {
        // Needs anchorProvider to be non-null and to return a non-null rect. detach() clears
        // anchorProvider.
        Rect newRect = anchorProvider.getSpawnRect();

        // Rect.equals(null) is false, so the first call always stores the rect and requests
        // layout.
        if (!newRect.equals(anchorRect)) {
            anchorRect = newRect;
            requestLayout();
        }
    }

    public static void refreshAnchorRect(Popup popup) {
        popup.updateAnchorRect();
    }

    public static int getTopPadding(Popup popup) {
        return popup.topPadding;
    }

    public static int getBottomPadding(Popup popup) {
        return popup.bottomPadding;
    }

    public static PopupAlignment getAlignment(Popup popup) {
        return popup.alignment;
    }

    /**
     * Sets whether the pop-up is currently visible.
     *
     * This works just like View#setVisibility, but for our child views.
     */
    public final void setVisible(boolean visible) {
        // Does nothing when the value is unchanged.
        if (visible != this.visible) {
            this.visible = visible;
            updateChildVisibility();
            requestLayout();
        }
    }

    /** Detach and notify listener. */
    public final void dismiss() {
        detach();
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * Calls onDismissed through dismiss() first, then onCancelled.
     */
    public static void dismissAndNotify(Popup popup) {
        popup.dismiss();
        if (popup.listener != null) {
            popup.listener.onCancelled();
        }
    }

    /** Detaches from the parent, if any. */
    protected final void detach() {
        ViewParent parent = getParent();
        // Cleared even when not attached. The dismiss event is posted only when there was a
        // parent, so a second detach posts nothing.
        anchorProvider = null;
        if (parent != null) {
            ((ViewGroup) parent).removeView(this);
            EventDispatcher.post(new PopupDismissEvent(this));
        }
    }

    /**
     * Get the internal content view inflated.
     *
     * @return the inflated view, or null if not inflated.
     */
    public final View getContentView() {
        return contentView;
    }

    /**
     * Get the current true anchor rect, aka the thing the pop-up is attaching
     * to.
     *
     * @return the anchor rect
     */
    public final Rect getAnchorRect() {
        return anchorRect;
    }

    /**
     * Returns a set of layout parameters built without attributes.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new PopupLayoutParams(getContext(), null);
    }

    /**
     * Returns a new set of layout parameters based on the supplied attributes set.
     *
     * @param attrs
     *            the attributes to build the layout parameters from
     *
     * @return an instance of {@link android.view.ViewGroup.LayoutParams} or one of its descendants
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PopupLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placement is recomputed only when updateAnchor() reports true. Otherwise the bounds from
        // the last computation are reused.
        if (placementHelper.updateAnchor()) {
            computePlacement(placementHelper);
        }

        int currentTop;
        int currentBottom = 0;
        int contentTop;
        int contentBottom;

        // Above: the top view starts at bounds.top and the content starts topPadding above its
        // bottom edge. Example: top 100, view height 20, topPadding 5 gives a view spanning 100 to
        // 120 and content from 115.
        if (placement == PopupPlacement.ABOVE && visible) {
            currentTop = bounds.top;
            currentBottom = currentTop + getCurrentViewHeight();
            contentTop = currentBottom - topPadding;
            contentBottom = bounds.bottom;
        } else if (placement == PopupPlacement.BELOW && visible) {
            currentBottom = bounds.bottom;
            currentTop = currentBottom - getCurrentViewHeight();
            contentTop = bounds.top;
            contentBottom = currentTop + bottomPadding;
        } else {
            contentTop = bounds.top;
            contentBottom = bounds.bottom;
            currentTop = 0;
        }

        int left = bounds.left;
        int right = bounds.right;

        if (currentView != null) {
            // Centered on the anchor, then clamped between left + leftPadding and right -
            // rightPadding - width. min is applied last, so the right limit wins when the two
            // conflict. Example: anchor left 50, width 40, view width 20 gives 60.
            int currentLeft = Math.min(Math.max(placementHelper.anchor.left + (placementHelper.anchor.width() - getCurrentViewWidth()) / 2, left + leftPadding), right - rightPadding - getCurrentViewWidth());
            int currentRight = currentLeft + getCurrentViewWidth();
            // bounds are measured inside this view's own padding, so the padding is added back
            // when placing children.
            currentView.layout(currentLeft + getPaddingLeft(), currentTop + getPaddingTop(), currentRight + getPaddingLeft(), currentBottom + getPaddingTop());
        }

        contentView.layout(left + getPaddingLeft(), contentTop + getPaddingTop(), right + getPaddingLeft(), contentBottom + getPaddingTop());
    }

    /**
     * Sets the computed placement for the popup using the given absolute rect.
     *
     * @param placement the placement type for the child views
     * @param rect the rectangle the child views should fit into
     */
    protected final void setPlacement(PopupPlacement placement, Rect rect) {
        // Values are copied, so later changes to the passed rect do not affect bounds.
        this.placement = placement;
        bounds.left = rect.left;
        bounds.top = rect.top;
        bounds.right = rect.right;
        bounds.bottom = rect.bottom;
    }

    /**
     * Perform a placement computation with the given {@link PlacementHelper}
     *
     * @param placementHelper the preset placement helper
     */
    protected void computePlacement(PlacementHelper placementHelper) {
        Rect rect = new Rect();

        // Order of choice: below when the height needed below is at most anchor.top. Then, unless
        // above is forced, overlaid when the content fits inside the anchor, below when the anchor
        // top is at or past the vertical center. Otherwise above.
        if (placementHelper.getRequiredHeight(PopupPlacement.BELOW) <= placementHelper.anchor.top) {
            setPlacement(PopupPlacement.BELOW, placementHelper.placeBelow(rect, fitInside));
        } else {
            if (!placementHelper.forcesAbove()) {
                if (placementHelper.getRequiredHeight(PopupPlacement.NONE) <= placementHelper.anchor.height()) {
                    // Center the content vertically over the anchor
                    placementHelper.placeHorizontally(rect);
                    int height = placementHelper.getRequiredHeight(PopupPlacement.NONE);
                    // Example: anchor top 100, height 80, content 40 gives top 120 and bottom 160.
                    rect.top = placementHelper.anchor.top + (placementHelper.anchor.height() - height) / 2;
                    rect.bottom = height + rect.top;
                    setPlacement(PopupPlacement.NONE, rect);
                    return;
                }

                if (placementHelper.anchor.top >= placementHelper.getVerticalCenter()) {
                    setPlacement(PopupPlacement.BELOW, placementHelper.placeBelow(rect, fitInside));
                    return;
                }
            }

            setPlacement(PopupPlacement.ABOVE, placementHelper.placeAbove(rect, fitInside));
        }
    }

    /**
     * Measure each of our child views.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentHeightSpec;
        int maxWidth;
        int measureHeight;
        int verticalPadding;

        // getDefaultSize takes the offered size for AT_MOST and EXACTLY and 0 for UNSPECIFIED, so
        // the popup fills whatever the parent offers.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        maxWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        measureHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // Limits exclude this view's own padding, matching the padding offsets applied in
        // onLayout.
        placementHelper.maxWidth = maxWidth;
        placementHelper.maxHeight = measureHeight;

        // The content is measured before computePlacement because the choice compares required
        // heights.
        placementHelper.updateAnchor();
        placementHelper.measureContent();
        computePlacement(placementHelper);

        if (placement == PopupPlacement.ABOVE && visible) {
            currentView = topView;
            verticalPadding = topPadding;
        } else if (placement == PopupPlacement.BELOW && visible) {
            currentView = bottomView;
            verticalPadding = bottomPadding;
        } else {
            currentView = null;
            verticalPadding = 0;
        }

        contentHeightSpec = bounds.height();
        if (currentView != null) {
            // The content gives up the top or bottom view's height minus the overlap. Example:
            // bounds height 300, view 20, padding 5 gives 285.
            contentHeightSpec = contentHeightSpec - (currentView.getMeasuredHeight() - verticalPadding);
        }

        updateChildVisibility();

        contentView.measure(MeasureSpec.makeMeasureSpec(bounds.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeightSpec, MeasureSpec.EXACTLY));
        if (currentView != null) {
            // Limited to the content width minus the horizontal paddings, so the view fits the
            // clamp used in onLayout.
            measureWithLayoutParams(currentView, MeasureSpec.AT_MOST, contentView.getMeasuredWidth() - leftPadding - rightPadding, contentView.getMeasuredHeight());
        }
    }

    /**
     * Returns the width of the currently displayed View, or 0 if no View is displayed.
     */
    private int getCurrentViewWidth() {
        return currentView != null ? currentView.getMeasuredWidth() : 0;
    }

    /**
     * Returns the height of the currently displayed View, or 0 if no View is displayed.
     */
    private int getCurrentViewHeight() {
        return currentView != null ? currentView.getMeasuredHeight() : 0;
    }

    private void updateChildVisibility() {
        if (topView != null) {
            // Visible only when touch is enabled, the popup is visible and this is the current
            // view. Otherwise GONE, which takes no space.
            topView.setVisibility(touchEnabled && currentView == topView && visible ? View.VISIBLE : View.GONE);
        }

        if (bottomView != null) {
            bottomView.setVisibility(touchEnabled && currentView == bottomView && visible ? View.VISIBLE : View.GONE);
        }
    }

    /*
     * @see android.view.ViewGroup#checkLayoutParams(android.view.ViewGroup.LayoutParams)
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only PopupLayoutParams pass. setContentLayout casts the content's params to this type.
        return p instanceof PopupLayoutParams;
    }

    /**
     * Helper definition for overlaying views for the popup content.
     */
    public static class PopupLayoutParams extends ViewGroup.LayoutParams {

        /** Whether to inherit our parent's padding into the missing padding values. */
        public boolean inheritPadding;

        /** Resource ID for layout to inflate as the view that appears above the main content. */
        public int aboveLayoutId;

        /** Resource ID for layout to inflate as the view that appears below the main content. */
        public int belowLayoutId;

        /** Specific amount of left padding. Will use parent padding unless defined. */
        public int leftOffset = Integer.MAX_VALUE;

        /** Specific amount of top padding. Will use parent padding unless defined. */
        public int topOffset = Integer.MAX_VALUE;

        /** Specific amount of right padding. Will use parent padding unless defined. */
        public int rightOffset = Integer.MAX_VALUE;

        /** Specific amount of bottom padding. Will use parent padding unless defined. */
        public int bottomOffset = Integer.MAX_VALUE;

        public PopupLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Indices 0 to 6 follow the attribute order in R.styleable.Popup_LayoutParams. Offsets
            // that are absent keep the Integer.MAX_VALUE marker.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Popup_LayoutParams);
            aboveLayoutId = a.getResourceId(0, 0);
            belowLayoutId = a.getResourceId(1, 0);

            leftOffset = a.getDimensionPixelSize(2, Integer.MAX_VALUE);
            topOffset = a.getDimensionPixelSize(3, Integer.MAX_VALUE);
            rightOffset = a.getDimensionPixelSize(4, Integer.MAX_VALUE);
            bottomOffset = a.getDimensionPixelSize(5, Integer.MAX_VALUE);

            inheritPadding = a.getBoolean(6, false);

            a.recycle();
        }
    }

}
