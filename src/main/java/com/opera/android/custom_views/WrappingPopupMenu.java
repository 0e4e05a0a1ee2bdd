/*
 * Popup menu that builds one TextView per MenuItem2 and switches its item container between a
 * horizontal row and a vertical column. setItems2 stores the items and builds views for the
 * container's current orientation. Before each layoutPopup, updateOrientation compares a recorded
 * width with the space available. When the orientation must flip, it clears the container,
 * rebuilds every item view and remeasures before the superclass lays the popup out. Item layouts,
 * separators and corner backgrounds all follow the orientation the container holds at that moment.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.R;

import java.util.LinkedList;
import java.util.List;

import unnamed.AnchoredPopup;
import unnamed.MenuPopup;

/**
 * A {@link MenuPopup} that lays its items out horizontally or vertically,
 * depending on the width available to it.
 */
public class WrappingPopupMenu extends MenuPopup {

    /**
     * -1 means no width recorded yet. After the first layout it holds that measurement's anchor
     * width and is not updated again.
     */
    private int lastWidth = -1;
    private List<MenuItem2> items;

    public WrappingPopupMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WrappingPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingPopupMenu(Context context) {
        super(context);
    }

    private boolean onPopupClicked() {
        return itemContainer.getOrientation() == LinearLayout.HORIZONTAL;
    }

    @Override
    public void onViewsInflated() {
        super.onViewsInflated();
    }

    public void setItems2(List<MenuItem2> items) {
        this.items = items;

        getActiveViewWidth();
    }

    private void getActiveViewWidth() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        List<View> views = new LinkedList<>();

        // A null list throws here, so setItems2 must be called before any orientation flip can
        // rebuild the views.
        for (int i = 0; i < items.size(); i++) {
            View button = createItemView(inflater, items.get(i), onPopupClicked());
            button.setBackgroundResource(resolveAutoValue(i, items.size(), onPopupClicked()));

            views.add(button);
        }

        setItems(views);
    }

    protected View createItemView(LayoutInflater inflater, MenuItem2 item, boolean orientationHorizontal) {
        // Inflated against itemContainer without attaching, so the container supplies the layout
        // parameters. The MenuItem2 is kept as the view's tag.
        TextView btn = (TextView) inflater.inflate(
                orientationHorizontal ? R.layout.popup_menu_item_horizontal : R.layout.popup_menu_item,
                itemContainer,
                false);
        btn.setText(item.getTitle());
        btn.setEnabled(item.isEnabled());

        btn.setTag(item);

        return btn;
    }

    @Override
    public int getSeparatorLayout() {
        return onPopupClicked() ? R.layout.popup_menu_separator_horizontal : R.layout.popup_menu_separator;
    }

    private void createHiddenView(int orientation) {
        // The orientation is set before the rebuild because createItemView, resolveAutoValue and
        // getSeparatorLayout all read it through onPopupClicked.
        itemContainer.setOrientation(orientation);
        itemContainer.removeAllViews();

        getActiveViewWidth();
    }

    protected void updateOrientation(AnchoredPopup.Measurement measurement) {
        if (lastWidth == -1) {
            lastWidth = measurement.anchorWidth;
        }

        // force to orient vertically
        if (itemContainer.getOrientation() == LinearLayout.HORIZONTAL && lastWidth > measurement.availableWidth) {
            // Example: with lastWidth 500 and availableWidth 400, the row becomes a column. If the
            // space later grows to 500 or more, the next branch restores the row. Each rebuild is
            // followed by measureViews so the superclass lays out the new views.
            createHiddenView(LinearLayout.VERTICAL);
            measurement.measureViews();
            return;
        }

        // force back to orient horizontally
        if (itemContainer.getOrientation() == LinearLayout.VERTICAL && lastWidth <= measurement.availableWidth) {
            createHiddenView(LinearLayout.HORIZONTAL);
            measurement.measureViews();
            return;
        }
    }

    @Override
    public void layoutPopup(AnchoredPopup.Measurement measurement) {
        updateOrientation(measurement);
        super.layoutPopup(measurement);
    }

    protected int resolveAutoValue(int value, int size, boolean orientationHorizontal) {
        // Example with three items: index 0 gets the left (or top) rounded background, index 2 the
        // right (or bottom) one, and index 1 the plain one. With a single item, index 0 also
        // equals size - 1, but only this first branch runs.
        if (value == 0) {
            return orientationHorizontal ? R.drawable.context_menu_rounded_left : R.drawable.context_menu_rounded_top;
        } else if (value == size - 1) {
            return orientationHorizontal ? R.drawable.context_menu_rounded_right : R.drawable.context_menu_rounded_bottom;
        }
        return R.drawable.button_background;
    }

    public interface MenuItem2 {

        /**
         * @return the String resource to set as the text caption in the popup menu item.
         */
        public int getTitle();

        /**
         * @return whether or not the menu item should be displayed as enabled.
         */
        public boolean isEnabled();

    }

}
