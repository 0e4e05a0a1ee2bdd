/*
 * Builds a pop-up menu on top of Popup: once the content layout is inflated, the menu_items view
 * becomes the item container, setItems fills it with item views, and each item click reports the
 * item's tag before the menu removes itself. setContentLayout must run before setItems or
 * getContainer, because the container is only looked up in onContentInflated; both factory methods
 * do this.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarino.browser.R;

import java.util.Iterator;
import java.util.List;

import unnamed.PopupMenuItemListener;

/**
 * A pop-up menu.
 */
public class PopupMenu extends Popup implements View.OnClickListener {

    /**
     * The layout inflated between two consecutive items, returned by getItemLayoutId.
     */
    private int itemLayoutId = 2130903283;
    protected PopupMenuItemListener itemClickListener;
    protected LinearLayout container;

    public PopupMenu(Context context) {
        super(context);
    }

    public PopupMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static PopupMenu createWithLayout(Context context, int contentLayoutId) {
        PopupMenu menu = new PopupMenu(context);
        menu.setContentLayout(contentLayoutId);
        return menu;
    }

    public static PopupMenu inflateMenu(Context context, int menuLayoutId) {
        // The root of menuLayoutId must be a PopupMenu or this cast throws.
        PopupMenu menu = (PopupMenu) LayoutInflater.from(context).inflate(menuLayoutId, null);
        menu.setContentLayout(2130903277);
        return menu;
    }

    public final void setItemClickListener(PopupMenuItemListener listener) {
        itemClickListener = listener;
    }

    /**
     * Sets the menu items for the pop-up menu.
     *
     * @param items the items to display in the menu
     */
    public final void setItems(List<View> items) {
        Iterator<View> it = items.iterator();
        // An empty list returns here and leaves any items already in the container in place.
        if (!it.hasNext()) {
            return;
        }

        container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        addItem(it.next());

        // Each later item is preceded by one in-between layout attached straight to the container,
        // so three items give five children: item, layout, item, layout, item.
        while (it.hasNext()) {
            inflater.inflate(getItemLayoutId(), container, true);
            addItem(it.next());
        }
    }

    private void addItem(View item) {
        item.setOnClickListener(this);
        container.addView(item);
    }

    /*
     * @see com.opera.android.custom_views.Popup#onContentInflated()
     */
    @Override
    protected void onContentInflated() {
        container = (LinearLayout) findViewById(R.id.menu_items);
    }

    /**
     * Returns the container of the menu items.
     */
    public final LinearLayout getContainer() {
        return container;
    }

    /*
     * Returns the layout inflated between two menu items. Subclasses may override it.
     */
    protected int getItemLayoutId() {
        return itemLayoutId;
    }

    @Override
    public void onClick(View v) {
        if (itemClickListener != null) {
            itemClickListener.onItemClicked(v.getTag());
        }
        // Only detaches; the PopupListener's onDismissed is not called on this path.
        detach();
    }

}
