/*
 * Extends the start-page tab strip with an optional text label per category, drawn beside each tab
 * title. updateTabText creates and stores a NightModeTextView per category on its first non-empty
 * text; updatePadding gives each visible tab a right padding as wide as its label, and onDraw
 * paints the label into that space. The adapter comes from the parent pager on attach, and
 * night-mode changes reach every stored label.
 */
package com.opera.android.startpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.CustomViewPager;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.settings.SettingsManager;

import unnamed.PagerEventListener;
import unnamed.StartPagePagerAdapter;

/**
 * Start page pager tab strip. Used to display the tab text.
 */
public class DrarinoStartPagePagerTabStrip extends StartPagePagerTabStrip {
    /**
     * Built during field initialisation with a reference to this; the constructor then registers
     * it with the main EventDispatcher group.
     */
    private final PagerEventListener eventListener =
            new PagerEventListener(this);

    private Handler handler;
    private StartPagePagerAdapter pagerAdapter;
    /** Tab views */
    private final SparseArray<TextView> tabViews = new SparseArray<TextView>();
    /**
     * Checked by shouldShowText; while false, no label is drawn and updatePadding resets padding
     * to 0.
     */
    private boolean textEnabled = true;

    /** Position of the current page. */
    public int currentPosition;

    private TextView placeholderView = tabTextView;

    private int defaultIndex = tabPadding;

    public DrarinoStartPagePagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        EventDispatcher.register(eventListener, EventDispatcher.Group.Main);
    }

    public static Handler setTabHandler(DrarinoStartPagePagerTabStrip pagerTabStrip, Handler handler) {
        pagerTabStrip.handler = handler;
        return handler;
    }

    public static StartPagePagerAdapter getPagerAdapter(DrarinoStartPagePagerTabStrip pagerTabStrip) {
        return pagerTabStrip.pagerAdapter;
    }

    public static void updatePaddingOf(DrarinoStartPagePagerTabStrip pagerTabStrip, int itemPosition) {
        pagerTabStrip.updatePadding(itemPosition);
    }

    public static Handler getTabHandler(DrarinoStartPagePagerTabStrip pagerTabStrip) {
        return pagerTabStrip.handler;
    }

    public static int getCurrentPosition(DrarinoStartPagePagerTabStrip pagerTabStrip) {
        return pagerTabStrip.currentPosition;
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        // Compared before super.setNightMode, which updates this.nightMode; afterwards the two
        // would always match.
        final boolean invalidate = nightMode != this.nightMode;
        super.setNightMode(nightMode);
        if (invalidate) {
            for (int i = 0; i < tabViews.size(); ++i)
                ((NightModeTextView) tabViews.valueAt(i)).setNightMode(nightMode);
            invalidate();
        }
    }

    public final void updatePadding(int itemPosition) {
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            // Child i shows page itemPosition + i - 1: for itemPosition 3, children 0, 1, 2 map to
            // pages 2, 3, 4; at position 0 the first child maps to -1 and the range check skips
            // it.
            int position = itemPosition + i - 1;
            if (v instanceof TextView && pagerAdapter != null
                    && position >= 0 && position < pagerAdapter.getCount()) {
                TextView text = tabViews.get(position);
                // Padding equals the label's width so onDraw has room for it; 0 clears space left
                // by an earlier label.
                int padding = shouldShowText(text) ? text.getWidth() : 0;
                ((TextView) v).setPadding(0, 0, padding, 0);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires the parent to be a CustomViewPager whose adapter is a StartPagePagerAdapter,
        // otherwise the casts throw.
        pagerAdapter = (StartPagePagerAdapter) ((CustomViewPager) getParent()).adapter;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); ++i) {
            View v = getChildAt(i);
            int position = currentPosition + i - 1;
            if (v instanceof TextView && pagerAdapter != null
                    && position >= 0 && position < pagerAdapter.getCount()) {
                TextView text = tabViews.get(position);
                if (shouldShowText(text)) {
                    // Centres the label vertically in the tab: a 48px tab and a 20px label give
                    // top = tab top + 14.
                    int top = v.getTop()
                            + (v.getHeight() - text.getHeight()) / 2;
                    int left = v.getRight() - v.getPaddingRight();
                    canvas.save();
                    canvas.translate(left, top);
                    text.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    /**
     * Helper function, return true if the given TextView should be used as a
     * tab label. 
     */
    private boolean shouldShowText(TextView textView) {
        return textEnabled && textView != null && hasText(textView.getText());
    }

    /**
     * Helper predicate, true unless the given text is null, empty or "0".
     */
    private static boolean hasText(CharSequence text) {
        return !TextUtils.isEmpty(text) && !"0".equals(text);
    }

    /**
     * Update the tab text for the category with the given index to the given
     * text. 
     * 
     * @return true if the text changed, false otherwise
     */
    public static boolean updateTabText(DrarinoStartPagePagerTabStrip pagerTabStrip, int category, String text) {
        TextView text_container = pagerTabStrip.tabViews.get(category);
        // A label view is created only for non-empty text; clearing a category that has no label
        // yet creates nothing and returns false.
        if (text_container == null && hasText(text)) {
            LayoutInflater inflater = (LayoutInflater) pagerTabStrip.getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false, so the label is not a child of the strip; it gets
            // no layout pass and appears only through onDraw.
            View page = inflater.inflate(2130903265, pagerTabStrip, false);
            text_container = (TextView) page.findViewById(2131559294);
            ((NightModeTextView) text_container).setNightMode(SettingsManager
                    .getInstance().getBoolean("night_mode"));

            pagerTabStrip.tabViews.put(category, text_container);
        }
        if (text_container != null) {
            // Changed means visibility flips, or both texts show but differ: "0" to "" is
            // unchanged (both hidden), "3" to "5" is changed.
            final boolean textChanged =
                    hasText(text_container.getText()) != hasText(text)
                            || (hasText(text_container.getText()) &&
                                    hasText(text) && !text_container.getText()
                                    .equals(text));
            if (textChanged) {
                text_container.setText(text);
                if (hasText(text)) {
                    // Zero measure specs are UNSPECIFIED, giving the text's natural size; the
                    // manual layout sets the width and height that updatePadding and onDraw read.
                    text_container.measure(0, 0);
                    text_container.layout(0, 0, text_container.getMeasuredWidth(),
                            text_container.getMeasuredHeight());
                }
                return true;
            }
        }
        return false;
    }

}
