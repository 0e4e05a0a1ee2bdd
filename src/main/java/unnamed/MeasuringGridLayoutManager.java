package unnamed;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Grid layout manager that measures its children to size itself.
 */
class MeasuringGridLayoutManager extends GridLayoutManager {

    /**
     * Used for calculating the total size.
     */
    private int[] childSize = new int[2];

    public MeasuringGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Along the orientation, sums the first child of each row; across it, takes the size of child
     * 0. E.g. vertical, 5 items, span 2: items 0, 2 and 4 are measured, and height is the sum of
     * those three heights.
     */
    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec,
            int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        // With no items nothing is measured, so any non-exact dimension becomes 0.
        for (int indexItem = 0; indexItem < getItemCount(); indexItem += getSpanCount()) {
            // Measure the first child of every row.
            measureChild(recycler, indexItem, View.MeasureSpec.makeMeasureSpec(indexItem,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(indexItem,
                    View.MeasureSpec.UNSPECIFIED), childSize);
            if (getOrientation() == HORIZONTAL) {
                // Every grid child add to total view width.
                width += childSize[0];
                // All grid child's height has same value.
                if (indexItem == 0) {
                    height = childSize[1];
                }
            } else {
                // Every grid child add to total view heights.
                height += childSize[1];
                if (indexItem == 0) {
                    // All grid child's width has same value.
                    width = childSize[0];
                }
            }
        }

        // Use the measured size unless the spec is exact.
        if (widthMode != View.MeasureSpec.EXACTLY || widthMode == View.MeasureSpec.AT_MOST) {
            widthSize = width;
        }
        if (heightMode != View.MeasureSpec.EXACTLY || heightMode == View.MeasureSpec.AT_MOST) {
            heightSize = height;
        }
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Measure child view to store the width and height size.
     */
    private void measureChild(RecyclerView.Recycler recycler,
            int position,
            int widthSpec,
            int heightSpec,
            int[] dimensions) {
        // On any exception the dimensions array keeps its previous values, and onMeasure adds
        // those again.
        try {
            View view = recycler.getViewForPosition(position);
            super.measureChildWithMargins(view, 0, 0);
            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                final int cellWidth = getPaddingLeft() + getPaddingRight()
                        + getDecoratedLeft(view)
                        + getDecoratedRight(view);
                final int cellHeight = getPaddingTop() + getPaddingBottom()
                        + getPaddingBottom()
                        + getDecoratedBottom(view);
                final int widthUsed = ViewGroup.getChildMeasureSpec(widthSpec,
                        cellWidth,
                        p.width);
                final int heightUsed = ViewGroup.getChildMeasureSpec(heightSpec,
                        cellHeight,
                        p.height);
                view.measure(widthUsed, heightUsed);

                // Measure cell view size with margins.
                dimensions[0] = getDecoratedMeasuredWidth(view) + p.leftMargin + p.rightMargin;
                dimensions[1] = getDecoratedMeasuredHeight(view) + p.bottomMargin + p.topMargin;
                // Returns the view to the recycler once measured, so layout can reuse it.
                recycler.recycleView(view);
            }
        } catch (Exception e) {
        }
    }
}
