/*
 * Pager adapter for a two-page menu whose page views are inflated once by the constructor and
 * reused. instantiateItem attaches those same view objects each time instead of creating new ones.
 */
package com.opera.android;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarino.browser.R;

import java.util.List;
import java.util.Vector;

public class OperaMenuPagerAdapter extends PagerAdapter {
    protected final Context context;
    /**
     * Inflated pages indexed by pager position; subclasses may fill it differently by overriding
     * initViews, which the constructor calls.
     */
    protected List views;

    public OperaMenuPagerAdapter(final Context context) {
        this.context = context;
        this.initViews();
    }

    protected void initViews() {
        views = new Vector(2);
        views.add(LayoutInflater.from(context).inflate(R.layout.opera_function_menu_view_1, null, false));
        views.add(LayoutInflater.from(context).inflate(R.layout.opera_function_menu_view_2, null, false));
    }

    @Override
    public int getCount() {
        // Fixed at two to match the pages initViews adds; a subclass adding pages has to change
        // this as well.
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = (View) views.get(position);
        assert v != null;
        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Items are the page views themselves, so an identity comparison is enough.
        return object == view;
    }
}
