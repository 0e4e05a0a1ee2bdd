/*
 * Positions an inflated content view next to an anchor rectangle given in screen coordinates,
 * optionally joined by one of two arrow views that sit above or below it. setAnchorLayout inflates
 * the content and the arrow layouts named in its layout params, and must run before the first
 * measure. setRectProvider or setAnchorView supplies the anchor rectangle; each global layout
 * re-reads it and calls requestLayout when it changes. onMeasure fills the parent, lets the inner
 * Measurement convert the anchor into local coordinates and choose a placement and contentRect,
 * then measures the content to fit; onLayout reuses contentRect and activeView to place the arrow
 * and the content. Clicking the popup or calling dismiss detaches it, unregisters its layout
 * listeners and posts a PopupDismissEvent.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import com.opera.android.EventDispatcher;
import com.opera.android.R;

public abstract class AnchoredPopup extends ViewGroup {

    /**
     * Screen-space bounds built from getLocationOnScreen plus the view's current size, so a view
     * not yet laid out yields an empty rectangle at its position. Measurement.updateAnchorBounds
     * uses it for the parent, and setAnchorView uses it for the anchor.
     */
    public static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    //---------------------------------------------------------------------------------------------
    // Types ...
    //---------------------------------------------------------------------------------------------

    public static class PopupLayoutParams extends LayoutParams {
        /**
         * Layout ids of the arrow views that setAnchorLayout inflates, where 0 means none.
         * checkLayoutParams admits only this params type, and setAnchorLayout relies on that when
         * it casts the content's params.
         */
        public int aboveLayoutId;
        public int belowLayoutId;
        /**
         * setAnchorLayout reads these four as the content offsets: maxWidth becomes offsetLeft,
         * maxHeight offsetTop, minWidth offsetRight and minHeight offsetBottom. Integer.MAX_VALUE,
         * the default here and in the constructor, means unset.
         */
        public int maxWidth  = Integer.MAX_VALUE;
        public int maxHeight = Integer.MAX_VALUE;
        public int minWidth  = Integer.MAX_VALUE;
        public int minHeight = Integer.MAX_VALUE;
        /**
         * When set, unset offsets fall back to the content view's own padding instead of 0.
         */
        public boolean matchAnchor;

        public PopupLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Attributes are read by index from the Popup_LayoutParams styleable, and the array is
            // recycled after all seven values are read.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.Popup_LayoutParams);
            aboveLayoutId = a.getResourceId(6, 0);
            belowLayoutId = a.getResourceId(0, 0);
            maxWidth      = a.getDimensionPixelSize(3, Integer.MAX_VALUE);
            maxHeight     = a.getDimensionPixelSize(5, Integer.MAX_VALUE);
            minWidth      = a.getDimensionPixelSize(4, Integer.MAX_VALUE);
            minHeight     = a.getDimensionPixelSize(1, Integer.MAX_VALUE);
            matchAnchor   = a.getBoolean(2, false);
            a.recycle();
        }
    }

    public interface PopupListener {
        /**
         * onDismiss comes from dismiss after the popup has left its parent; onClick2 follows a
         * click on the popup itself and arrives after onDismiss.
         */
        void onDismiss(AnchoredPopup popup);
        void onClick2(AnchoredPopup popup);
    }

    public interface AnchorRectProvider {
        /**
         * Returns the anchor in screen coordinates and is queried on each global layout while
         * registered. The result is compared with equals, so a new instance with the same values
         * does not trigger a layout.
         */
        Rect getRect();
    }

    // Where the arrow view sits relative to the popup's content.
    public enum Placement { NONE, ABOVE, BELOW }

    /**
     * Horizontal rule that Measurement uses to place the content relative to the anchor; the
     * alignment field defaults to ALIGN_TO_CENTER.
     */
    public enum Alignment {
        ALIGN_TO_LEFT,
        ALIGN_TO_RIGHT,
        ALIGN_TO_CENTER,
    }
    //---------------------------------------------------------------------------------------------
    // Member Variables ...
    //---------------------------------------------------------------------------------------------

    protected View anchorView;
    /**
     * anchorView is the inflated popup content. The two arrow views are each null when their
     * layout id is 0. activeView is whichever arrow onMeasure chose for this pass, or null, and
     * onLayout positions it.
     */
    protected View aboveView;
    protected View belowView;
    protected View activeView;

    private PopupListener listener;
    /**
     * One entry per setRectProvider call, kept so that removeFromParent can unregister each of
     * them.
     */
    private final List<ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new ArrayList<ViewTreeObserver.OnGlobalLayoutListener>();
    // The rectangle of the anchor in screen coordinates.
    protected Rect anchorRect;
    /**
     * While it is non-null, each global layout asks it for a fresh anchorRect; removeFromParent
     * clears it.
     */
    protected AnchorRectProvider rectProvider;

    /**
     * When false, the arrows are hidden and left out of the size and placement calculations.
     */
    protected boolean active = true;
    /**
     * Set by layoutPopup through setPlacementBounds; onMeasure and onLayout read it to decide
     * which arrow to use.
     */
    private Placement placement = Placement.NONE;
    /**
     * Space for the content plus its arrow, in this view's coordinates without padding; onLayout
     * adds getPaddingLeft and getPaddingTop back.
     */
    protected Rect contentRect = new Rect();

    /**
     * Top and bottom give how far the arrow overlaps the content vertically. Left and right give
     * how far the arrow is kept from the content's side edges. setAnchorLayout fills all four.
     */
    private int offsetLeft;
    private int offsetTop;
    private int offsetRight;
    private int offsetBottom;

    /**
     * Shared scratch state, reused on every measure and layout pass.
     */
    protected Measurement measurement = new Measurement();
    private boolean showAnchorViews = true;
    /**
     * Decides whether content that would run past the top or bottom edge is cut to fit (true) or
     * shifted back inside so that it overlaps the anchor (false).
     */
    private boolean clampToBounds = true;
    private Alignment alignment = Alignment.ALIGN_TO_CENTER;

    //---------------------------------------------------------------------------------------------
    // Construction ...
    //---------------------------------------------------------------------------------------------

    public AnchoredPopup(Context c) {
        super(c);
        initClickListener();
    }

    public AnchoredPopup(Context c, AttributeSet attrs) {
        super(c, attrs);
        initClickListener();
    }

    public AnchoredPopup(Context c, AttributeSet attrs, int styleAttr) {
        super(c, attrs, styleAttr);
        initClickListener();
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Every child must carry PopupLayoutParams because setAnchorLayout casts the content's
        // params to it.
        return p instanceof PopupLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new PopupLayoutParams(getContext(), null);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PopupLayoutParams(getContext(), attrs);
    }

    //---------------------------------------------------------------------------------------------
    // Initialization ...
    //---------------------------------------------------------------------------------------------

    protected void initClickListener() {
        // Registered from each constructor: a click on the popup view dismisses it and then
        // reports onClick2.
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { onPopupClicked(); }
        });
    }

    //---------------------------------------------------------------------------------------------
    // Public API ...
    //---------------------------------------------------------------------------------------------

    public void setClampToBounds(boolean clampToBounds) { this.clampToBounds = clampToBounds; }

    /**
     * Inflates the content with this view as the root for its params, so they become
     * PopupLayoutParams, but leaves it unattached. It is then inserted at index 0 so that arrows
     * added later draw over it. Arrow views come from the content's params, and unset offsets
     * resolve through resolveAutoValue; for example, minHeight unset with matchAnchor true gives
     * offsetBottom equal to the content's bottom padding. onViewsInflated runs last, once all
     * children exist.
     */
    public void setAnchorLayout(int layoutId) {
        anchorView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(anchorView, 0);

        PopupLayoutParams p = (PopupLayoutParams) anchorView.getLayoutParams();
        aboveView              = createHiddenView(p.aboveLayoutId);
        belowView              = createHiddenView(p.belowLayoutId);
        offsetLeft   = resolveAutoValue(p.maxWidth,  anchorView.getPaddingLeft(),   p.matchAnchor);
        offsetTop    = resolveAutoValue(p.maxHeight, anchorView.getPaddingTop(),    p.matchAnchor);
        offsetRight  = resolveAutoValue(p.minWidth,  anchorView.getPaddingRight(),  p.matchAnchor);
        offsetBottom = resolveAutoValue(p.minHeight, anchorView.getPaddingBottom(), p.matchAnchor);
        onViewsInflated();
    }

    public View getAnchorView() { return anchorView; }

    /**
     * Updates arrow visibility at once; placement and sizes pick up the change on the next
     * measure.
     */
    public void setActive(boolean active) {
        if( this.active == active ) return;
        this.active = active;
        updateVisibility();
    }

    public void setListener(PopupListener listener) { this.listener = listener; }

    /**
     * requestLayout fires only when a rectangle was already present, so the first rectangle is
     * picked up by whichever layout comes next.
     */
    public void setAnchorRect(Rect anchorRect) {
        if( this.anchorRect != null ) { requestLayout(); }
        this.anchorRect = anchorRect;
    }

    protected Rect getAnchorRect() { return anchorRect; }

    /**
     * Each call adds another global layout listener. removeFromParent unregisters them all, and a
     * listener also removes itself once rectProvider becomes null. The immediate refresh means
     * anchorRect is set before the first measure.
     */
    public void setRectProvider(AnchorRectProvider rectProvider) {
        this.rectProvider = rectProvider;

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if( AnchoredPopup.this.rectProvider == null ) getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else refreshAnchorRect();
            }
        };
        layoutListeners.add(layoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        refreshAnchorRect();
    }

    /**
     * Follows a live view: its screen bounds are re-read on each global layout seen by this
     * popup's tree observer.
     */
    public void setAnchorView(final View anchor) {
        setRectProvider(new AnchorRectProvider() {
            @Override public Rect getRect() { return getScreenRect(anchor); }
        });
    }

    /**
     * Detaches first, so onDismiss observers see the popup already out of the hierarchy.
     */
    public void dismiss() {
        removeFromParent();
        if( listener != null ) listener.onDismiss(this);
    }

    //---------------------------------------------------------------------------------------------
    // Private API ...
    //---------------------------------------------------------------------------------------------

    private View createHiddenView(int layoutId) {
        // Layout id 0 means the params named no arrow.
        if( layoutId == 0 ) return null;
        View hiddenView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        // Index 1 places the arrow right after the content at index 0; when both arrows exist, the
        // below view is added later and ends up before the above view.
        addView(hiddenView, 1);
        // Starts INVISIBLE, so it is measured but not drawn until updateVisibility picks VISIBLE
        // or GONE.
        hiddenView.setVisibility(View.INVISIBLE);
        return hiddenView;
    }

    private void updateVisibility() {
        // An arrow is shown only when it is the one chosen for the current placement and the popup
        // is active; otherwise it becomes GONE.
        if( aboveView != null ) aboveView.setVisibility(showAnchorViews && activeView == aboveView && active ? View.VISIBLE : View.GONE);
        if( belowView != null ) belowView.setVisibility(showAnchorViews && activeView == belowView && active ? View.VISIBLE : View.GONE);
    }

    // Integer.MAX_VALUE marks an unset value: use the anchor's padding if matchAnchor is set, else 0.
    private int resolveAutoValue(int value, int defaultValue, boolean matchAnchor) {
        if( value == Integer.MAX_VALUE ) return matchAnchor ? defaultValue : 0;
        return value;
    }

    /**
     * dismiss runs before onClick2, so listeners see onDismiss first.
     */
    private void onPopupClicked() {
        dismiss();
        if( listener != null ) listener.onClick2(this);
    }

    /**
     * The global layout listeners are unregistered while the view is still attached.
     * The dismiss event is posted only if the popup actually had a parent.
     */
    protected void removeFromParent() {
        ViewParent v = getParent();
        rectProvider = null;
        for( ViewTreeObserver.OnGlobalLayoutListener l : layoutListeners ) getViewTreeObserver().removeGlobalOnLayoutListener(l);
        layoutListeners.clear();
        if( v == null ) return;
        ((ViewGroup) v).removeView(this);
        EventDispatcher.post(new PopupDismissEvent(this));
    }

    private void refreshAnchorRect() {
        // Requires a provider. It is called only from setRectProvider and from listeners that have
        // already checked for null.
        Rect rect = rectProvider.getRect();
        // equals compares values, so an unchanged anchor costs no layout pass; when anchorRect is
        // still null, the first result counts as a change.
        if( !rect.equals(anchorRect) ) {
            anchorRect = rect;
            requestLayout();
        }
    }



    //---------------------------------------------------------------------------------------------
    // Layout Management ...
    //---------------------------------------------------------------------------------------------

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with 0 takes the spec size for EXACTLY and AT_MOST and 0 for UNSPECIFIED,
        // so the popup fills the space its parent offers.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int availableWidth  = getMeasuredWidth()  - getPaddingLeft() - getPaddingRight();
        int availableHeight = getMeasuredHeight() - getPaddingTop()  - getPaddingBottom();

        // Re-derives the local anchor bounds and measures the content and arrows at their natural
        // sizes before layoutPopup picks a placement.
        measurement.setAvailableSize(availableWidth, availableHeight);
        layoutPopup(measurement);
        int offsetY = 0;
        // offsetY is the vertical overlap between the chosen arrow and the content.
        if( placement == Placement.ABOVE && active ) { activeView = aboveView; offsetY = offsetTop;    }
        else if( placement == Placement.BELOW && active ) { activeView = belowView; offsetY = offsetBottom; }
        else activeView = null;

        int anchorMaxHeight = contentRect.height();
        // The arrow's height, less its overlap, is taken from contentRect. For example, a
        // contentRect height of 215, an arrow of 20 and offsetBottom 5 leave 200 for the content.
        if( activeView != null ) anchorMaxHeight -= activeView.getMeasuredHeight() - offsetY;

        updateVisibility();
        // The content is forced to exactly the chosen width and remaining height, even when that
        // is smaller than its natural size.
        anchorView.measure(MeasureSpec.makeMeasureSpec(contentRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(anchorMaxHeight, MeasureSpec.EXACTLY));
        if( activeView != null ) {
            // Remeasures the arrow within the content width less the horizontal offsets; with a
            // width of 300 and offsets of 16 each, the arrow may be up to 268 wide.
            int width = anchorView.getMeasuredWidth() - offsetLeft - offsetRight;
            measureChild(activeView, MeasureSpec.AT_MOST, width, anchorView.getMeasuredHeight());
        }
    }

    /**
     * Tries four cases in order. First, content above the anchor with the arrow below it
     * (placement BELOW). Second, content below with the arrow above (ABOVE). Third, content
     * centred over the anchor with no arrow. Otherwise it takes whichever side has more space,
     * with ties going above. For example, anchor top 300, content 200 tall, arrow 20 and
     * offsetBottom 5 need 215, which fits within 300, so the first case wins.
     */
    protected void layoutPopup(Measurement m) {
        Rect r = new Rect();
        if( m.fitsBelow() ) setPlacement(Placement.BELOW, m.layoutAbove(r, clampToBounds));
        else if( m.fitsAbove() ) setPlacement(Placement.ABOVE, m.layoutBelow(r, clampToBounds));
        else if( m.fitsInline() ) setPlacement(Placement.NONE, m.layoutBeside(r, Placement.NONE));
        else if( m.getSpaceAbove() >= m.getSpaceBelow() ) setPlacement(Placement.BELOW, m.layoutAbove(r, clampToBounds));
        else setPlacement(Placement.ABOVE, m.layoutBelow(r, clampToBounds));
    }

    /**
     * Copies the chosen bounds into contentRect in place, so the Rect passed to setPlacement is
     * not retained.
     */
    protected void setPlacementBounds(Placement p, int left, int top, int right, int bottom) {
        placement = p;
        contentRect.left   = left;
        contentRect.top    = top;
        contentRect.right  = right;
        contentRect.bottom = bottom;
    }

    protected void setPlacement(Placement p, Rect rect) { setPlacementBounds(p, rect.left, rect.top, rect.right, rect.bottom); }

    /**
     * Builds the spec for each dimension from the given mode and size and the child's own width or
     * height param.
     */
    private void measureChild(View child, int mode, int width, int height) {
        LayoutParams params = child.getLayoutParams();
        child.measure(makeChildMeasureSpec(mode, width, params.width), makeChildMeasureSpec(mode, height, params.height));
    }

    private int makeChildMeasureSpec(int mode, int size, int contentSize) {
        // MATCH_PARENT gets exactly the given size whatever the mode. Other params go through
        // getChildMeasureSpec with no padding, so a fixed size is exact and WRAP_CONTENT is
        // bounded by size under AT_MOST.
        if( contentSize == LayoutParams.MATCH_PARENT ) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        return getChildMeasureSpec(MeasureSpec.makeMeasureSpec(size, mode), 0, contentSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent may have moved since measure. If the local anchor bounds changed, placement
        // is recomputed from the sizes measured earlier, without remeasuring.
        if( measurement.updateAnchorBounds() ) layoutPopup(measurement);

        int popupTop, popupBottom, activeTop = 0, activeBottom = 0;
        // With the arrow above, the content starts offsetTop above the arrow's bottom, so the two
        // overlap; the below case mirrors this using offsetBottom.
        if( placement == Placement.ABOVE && active ) {
            activeTop    = contentRect.top;
            activeBottom = activeTop + getActiveViewHeight();
            popupTop     = activeBottom - offsetTop;
            popupBottom  = contentRect.bottom;
        } else if( placement == Placement.BELOW && active ) {
            activeBottom = contentRect.bottom;
            activeTop    = activeBottom - getActiveViewHeight();
            popupTop     = contentRect.top;
            popupBottom  = activeTop + offsetBottom;
        } else {
            popupTop    = contentRect.top;
            popupBottom = contentRect.bottom;
        }

        int popupLeft  = contentRect.left;
        int popupRight = contentRect.right;

        if( activeView != null ) {
            // The arrow is centred on the anchor, then clamped between the content's edges inset
            // by the horizontal offsets. The max is applied first, so the right limit wins when
            // the two conflict. For example, an anchor at 100 with width 40 and an arrow 20 wide
            // give 110, which stays put inside a content span of 0 to 300 with offsets of 16.
            int centered = measurement.anchorBounds.left + (measurement.anchorBounds.width() - getActiveViewWidth()) / 2;
            int activeLeft  = Math.min(Math.max(centered, popupLeft + offsetLeft), popupRight - offsetRight - getActiveViewWidth());
            int activeRight = activeLeft + getActiveViewWidth();
            // Child coordinates add this view's padding, since contentRect and anchorBounds
            // exclude it.
            activeView.layout(activeLeft  + getPaddingLeft(), activeTop    + getPaddingTop(), activeRight + getPaddingLeft(), activeBottom + getPaddingTop());
        }
        anchorView.layout(popupLeft + getPaddingLeft(), popupTop + getPaddingTop(), popupRight + getPaddingLeft(), popupBottom + getPaddingTop());
    }

    private int getActiveViewWidth() { return activeView != null ? activeView.getMeasuredWidth() : 0; }

    private int getActiveViewHeight() { return activeView != null ? activeView.getMeasuredHeight() : 0; }

    /**
     * Hook that runs at the end of setAnchorLayout, after the content and arrow views exist.
     */
    protected void onViewsInflated() {}

    /**
     * Inner class that shares the popup's views, offsets, active flag and alignment. It holds the
     * sizes and local anchor bounds from the latest measure pass.
     */
    public class Measurement {
        public int availableWidth, availableHeight;
        public int anchorWidth, anchorHeight;
        public int aboveHeight;
        public int belowHeight;
        public Rect anchorBounds = new Rect();

        protected Measurement() {}

        /**
         * Must run before any fits or layout method, because it sets the clamp limits for
         * anchorBounds and the sizes those methods compare.
         */
        void setAvailableSize(int width, int height) {
            availableWidth  = width;
            availableHeight = height;
            updateAnchorBounds();
            measureViews();
        }

        boolean updateAnchorBounds() {
            Rect bounds = new Rect();
            // Anchor bounds are made relative to the parent's screen origin and this view's
            // padding, then clamped to the available area. For example, an anchor at
            // (100,500)-(140,540) in a parent at screen (0,80) with no padding becomes
            // (100,420)-(140,460). The parent must be a View, and anchorRect must already be set.
            Rect parentRect = getScreenRect((View) getParent());
            bounds.set(getAnchorRect());
            bounds.offset(-parentRect.left - getPaddingLeft(),-parentRect.top - getPaddingTop());
            bounds.left   = Math.max(0, bounds.left);
            bounds.top    = Math.max(0, bounds.top);
            bounds.right  = Math.min(availableWidth,  bounds.right);
            bounds.bottom = Math.min(availableHeight, bounds.bottom);
            // Reports whether the bounds moved, so that onLayout can skip recomputing the
            // placement.
            boolean changed = !bounds.equals(anchorBounds);
            if( changed ) anchorBounds = bounds;
            return changed;
        }

        public void measureViews() {
            // The content is measured with no upper bound for WRAP_CONTENT and at full size for
            // MATCH_PARENT; the arrows are capped at the content's width.
            measureChild(anchorView, MeasureSpec.UNSPECIFIED, availableWidth, availableHeight);
            anchorWidth  = anchorView.getMeasuredWidth();
            anchorHeight = anchorView.getMeasuredHeight();
            if( aboveView != null ) {
                measureChild(aboveView, MeasureSpec.AT_MOST, anchorWidth, availableHeight);
                aboveHeight = aboveView.getMeasuredHeight();
            }
            if( belowView != null ) {
                measureChild(belowView, MeasureSpec.AT_MOST, anchorWidth, availableHeight);
                belowHeight = belowView.getMeasuredHeight();
            }
        }

        public int getRequiredSize(Placement p) {
            // Content height plus the arrow's height, less the overlap between them; an inactive
            // popup, or placement NONE, counts the content alone.
            if( p == Placement.ABOVE && active ) return anchorHeight + aboveHeight - offsetTop;
            if( p == Placement.BELOW && active ) return anchorHeight + belowHeight - offsetBottom;
            return anchorHeight;
        }

        /**
         * Space above and below the anchor within the available area, taken from the clamped local
         * bounds.
         */
        public int getSpaceAbove() { return anchorBounds.top; }

        public int getSpaceBelow() { return availableHeight - anchorBounds.bottom; }

        /**
         * BELOW means the arrow hangs under the content, so this checks whether the content plus
         * arrow fit in the space above the anchor; fitsAbove mirrors it for the space below.
         */
        public boolean fitsBelow() { return getRequiredSize(Placement.BELOW) <= getSpaceAbove(); }

        public boolean fitsAbove() { return getRequiredSize(Placement.ABOVE) <= getSpaceBelow(); }

        /**
         * True when the content alone fits within the anchor's own height, which is the centred
         * case with no arrow.
         */
        boolean fitsInline() { return getRequiredSize(Placement.NONE) <= anchorBounds.height(); }

        /**
         * Sets only left and right; the caller fills in top and bottom.
         */
        private void alignHorizontally(Rect pos) {
            switch (alignment) {
                case ALIGN_TO_LEFT:
                    alignLeft(pos);
                    break;
                case ALIGN_TO_RIGHT:
                    alignRight(pos);
                    break;
                case ALIGN_TO_CENTER:
                    alignCenter(pos);
                    break;
            }
        }

        /**
         * Lines up the content's left padding edge with the anchor's left edge, then shifts the
         * content back inside the area if needed.
         */
        private void alignLeft(Rect pos) {
            if ( anchorWidth >= availableWidth ) {
                pos.left = 0;
                pos.right = availableWidth;
            } else {
                pos.left  = anchorBounds.left - anchorView.getPaddingLeft();
                pos.right = pos.left + anchorWidth;
                if ( pos.left < 0 ) pos.offset(-pos.left, 0);
                else if ( pos.right > availableWidth ) pos.offset(availableWidth - pos.right, 0);
            }
        }

        private void alignRight(Rect pos) {
            if ( anchorWidth >= availableWidth ) {
                pos.left = 0;
                pos.right = availableWidth;
            } else {
                // Places the right edge so that the content's right padding edge meets the
                // anchor's right edge.
                pos.right = anchorBounds.left + anchorBounds.width() - anchorView.getPaddingRight();
                pos.left  = pos.right + anchorWidth;
                if ( pos.left < 0 ) pos.offset(-pos.left, 0);
                else if ( pos.right > availableWidth ) pos.offset(availableWidth - pos.right, 0);
            }
        }

        /**
         * Content at least as wide as the area spans all of it. Otherwise it is centred on the
         * anchor and shifted to stay inside. For example, anchor left 100 with width 40 and
         * content 200 wide give 20 to 220, while anchor left 0 gives -80, which is shifted to 0 to
         * 200.
         */
        private void alignCenter(Rect pos) {
            if( anchorWidth >= availableWidth ) {
                pos.left  = 0;
                pos.right = availableWidth;
            } else {
                pos.left  = anchorBounds.left + (anchorBounds.width() - anchorWidth) / 2;
                pos.right = pos.left + anchorWidth;
                if( pos.left < 0 ) pos.offset(-pos.left, 0);
                else if( pos.right > availableWidth ) pos.offset(availableWidth - pos.right, 0);
            }
        }

        /**
         * Centres a block of height getRequiredSize(p) vertically on the anchor. With NONE and an
         * anchor at top 400 with height 100, content 60 tall spans 420 to 480.
         */
        public Rect layoutBeside(Rect pos, Placement p) {
            alignHorizontally(pos);
            int availableWidth = getRequiredSize(p);
            pos.top = anchorBounds.top + (anchorBounds.height() - availableWidth) / 2;
            pos.bottom = pos.top + availableWidth;
            return pos;
        }

        /**
         * Places the block so it ends at the anchor's top. If it would start above 0, clamping
         * cuts it to start at 0, while shifting moves it down by the overflow so that it covers
         * part of the anchor.
         */
        public Rect layoutAbove(Rect pos, boolean clamp) {
            alignHorizontally(pos);
            pos.bottom = anchorBounds.top;
            pos.top    = pos.bottom - getRequiredSize(Placement.BELOW);
            if( pos.top < 0 ) {
                if( clamp ) pos.top = 0;
                else pos.offset(0, -pos.top);
            }
            return pos;
        }

        /**
         * Mirror of layoutAbove: the block starts at the anchor's bottom, and any overflow past
         * availableHeight is either cut or shifted up.
         */
        public Rect layoutBelow(Rect pos, boolean clamp) {
            alignHorizontally(pos);
            pos.top    = anchorBounds.bottom;
            pos.bottom = pos.top + getRequiredSize(Placement.ABOVE);
            if( pos.bottom > availableHeight ) {
                if( clamp ) pos.bottom = availableHeight;
                else pos.offset(0, availableHeight - pos.bottom);
            }
            return pos;
        }
    }
}
