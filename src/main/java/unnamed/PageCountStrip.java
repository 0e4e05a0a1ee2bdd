/*
 * Title strip for the start page pager that draws a count badge beside the titles of neighbouring
 * pages. onAttachedToWindow takes the adapter from the parent pager. onPageScrolled and
 * onPageSelected track the centred page, and when it changes, updatePadding reserves right padding
 * on each child title for its badge; onDraw then paints the badge into that space. Each child i
 * maps to page currentPosition + i - 1, so the first child stands for the previous page. A badge
 * shows only when showCounts is set and its text is neither empty nor "0".
 */
package unnamed;

import android.support.v4.view.ViewPager;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeTextView;

/**
 * Custom view to display the current page in a {@link ViewPager}
 * and the number of tabs.
 */
public class PageCountStrip extends NightModeTitleStrip {

    /**
     * Badge views keyed by page position; a missing entry means that page gets no badge.
     */
    private SparseArray<TextView> titles = new SparseArray<TextView>();

    private StartPageAdapter pagerAdapter;
    private boolean showCounts;

    private int currentPosition;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires the parent to be a ViewPager with a StartPageAdapter; otherwise these casts
        // throw.
        pagerAdapter = (StartPageAdapter) ((ViewPager) getParent()).getAdapter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the tab count text on top of the strips
        for (int i = 0; i < getChildCount(); i++) {
            View titleView = getChildAt(i);
            // Child 0 is the page left of centre: with currentPosition 3, children 0, 1 and 2 map
            // to pages 2, 3 and 4.
            int position = currentPosition + i - 1;
            if (titleView instanceof TextView) {
                if (pagerAdapter != null) {
                    // Positions outside the adapter are skipped, e.g. -1 for the child left of
                    // page 0.
                    if (position >= 0 && position < pagerAdapter.getCount()) {
                        TextView title = titles.get(position);
                        if (hasBadge(title)) {
                            // Centres the badge vertically on its title and puts its left edge at
                            // the title's padding boundary, inside the space updatePadding
                            // reserved.
                            int top = titleView.getTop()
                                    + (titleView.getHeight() - title.getHeight()) / 2;
                            int right = titleView.getRight() - titleView.getPaddingRight();
                            canvas.save();
                            canvas.translate(right, top);
                            title.draw(canvas);
                            canvas.restore();
                        }
                    }
                }
            }
        }
    }

    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        // Adjust the right padding to let space for the text view
        if (positionOffset > 0.5f) {
            position++;
        }
        // Padding is recomputed only when the rounded page changes, not on every scroll frame.
        if (currentPosition != position) {
            updatePadding(position);
            currentPosition = position;
        }
    }

    public void onPageSelected(int position) {
        if (currentPosition != position) {
            updatePadding(position);
            currentPosition = position;
        }
    }

    private void updatePadding(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View titleView = getChildAt(i);
            int childPosition = position + i - 1;
            if (titleView instanceof TextView) {
                if (pagerAdapter != null) {
                    if (childPosition >= 0 && childPosition < pagerAdapter.getCount()) {
                        TextView title = titles.get(childPosition);
                        // Padding equals the badge width so title text and badge don't overlap;
                        // without a badge it is reset to 0.
                        int right = hasBadge(title) ? title.getWidth() : 0;
                        ((TextView) titleView).setPadding(0, 0, right, 0);
                    }
                }
            }
        }
    }

    private boolean hasBadge(TextView title) {
        return showCounts && title != null && hasText(title.getText());
    }

    private boolean hasText(CharSequence text) {
        // A count of "0" is treated like no text, so zero counts draw no badge.
        return !TextUtils.isEmpty(text) && !"0".equals(text);
    }

    @Override
    public void setNightMode(boolean enable) {
        // Compared against nightMode before the super call, so the badge views are restyled and
        // redrawn only on an actual switch.
        boolean changed = enable != nightMode;
        super.setNightMode(enable);
        if (changed) {
            for (int i = 0; i < titles.size(); i++) {
                NightModeTextView title = (NightModeTextView) titles.get(i);
                title.setNightMode(enable);
            }
            invalidate();
        }
    }
}
