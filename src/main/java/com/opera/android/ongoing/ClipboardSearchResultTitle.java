/*
 * Measures a title row so the pronunciation view keeps the width it asks for and the search title
 * gets what is left. Both child views are looked up after inflation, and onMeasure relies on them.
 */
package com.opera.android.ongoing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.drarino.browser.R;

public class ClipboardSearchResultTitle extends LinearLayout {
    private View searchTitle;
    private View translationPronu;

    public ClipboardSearchResultTitle(Context context) {
        super(context);
    }

    public ClipboardSearchResultTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        searchTitle = findViewById(R.id.search_title);
        translationPronu = findViewById(R.id.translation_pronu);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width there is nothing to share, so the LinearLayout measurement
        // from super stands.
        if (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY) {
            return;
        }

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = 0;


        if (translationPronu.getVisibility() != GONE) {
            // The pronunciation view is measured first against the full width; e.g. 80 of 300
            // leaves 220 for the title.
            measureChildWithMargins(translationPronu,
                    widthMeasureSpec, 0, heightMeasureSpec, 0);
            final int pronuWidth = translationPronu.getMeasuredWidth();
            widthSize -= pronuWidth;
            maxHeight = Math.max(maxHeight, translationPronu.getMeasuredHeight());
        }

        // When no width is left, the search title keeps the size it got from super.onMeasure.
        if (widthSize > 0) {
            searchTitle.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED));
            widthSize -= searchTitle.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, searchTitle.getMeasuredHeight());
        }

        // Width takes the spec size; height is the taller child, resolved against the height spec.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }
}
