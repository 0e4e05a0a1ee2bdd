/*
 * A GridView that measures itself at the full height of all its rows rather than at a scrolling
 * viewport.
 */
package com.opera.android.motivationusercenter.ui.ExchangePage;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExchangeGridView extends GridView {

    public ExchangeGridView(Context context) {
        super(context);
    }

    public ExchangeGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExchangeGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExchangeGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Let the grid take the full height of its content instead of scrolling
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);

        // The size is shifted right by two because a MeasureSpec keeps its mode in the top two
        // bits. Paired with AT_MOST, this nearly unbounded limit makes GridView report the summed
        // height of every row instead of clipping to the parent.
        super.onMeasure(widthMeasureSpec, expandSpec);


    }
}
