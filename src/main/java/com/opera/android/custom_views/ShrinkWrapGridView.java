/*
 * A GridView that reports its full content height instead of scrolling. After the normal measure,
 * it replaces the height with the row count times the sum of the first item's height and the
 * vertical spacing. The column count and spacing are cached from their setters. Layout and adapter
 * changes compare the item count with the last seen count and request a new layout when it
 * differs.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * An extension to GridView that supports wrapping height content
 * to fit in a vertical scrollview.
 */
public class ShrinkWrapGridView extends GridView {

    /**
     * Set only through setNumColumns, and onMeasure divides by it.
     */
    protected int numColumns;
    private int verticalSpacing;

    private int lastCount;

    public ShrinkWrapGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShrinkWrapGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        onItemCountChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }

        // Set the correct height.
        View v;
        if (getChildCount() == 0) {
            // Before any child exists, the first item is built from the adapter and measured with
            // unspecified specs just to read its height.
            v = getAdapter().getView(0, null, this);
            v.measure(0, 0);
        } else {
            v = getChildAt(0);
        }

        // Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows, and with 100 px items and 10
        // px spacing the height is 330.
        int rows = (getAdapter().getCount() + numColumns - 1) / numColumns;
        int totalHeight = rows * (v.getMeasuredHeight() + verticalSpacing);
        setMeasuredDimension(getMeasuredWidth(), totalHeight);
    }

    private void onItemCountChanged() {
        int count;
        if (getAdapter() != null) {
            count = getAdapter().getCount();
        } else {
            count = 0;
        }
        if (count != lastCount) {
            lastCount = count;
            requestLayout();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        onItemCountChanged();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
    }

    @Override
    public void setVerticalSpacing(int verticalSpacing) {
        super.setVerticalSpacing(verticalSpacing);
        this.verticalSpacing = verticalSpacing;
    }
}
