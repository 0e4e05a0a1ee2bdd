/*
 * A ViewPager that saves the current page by its stable item id rather than its position. On
 * restore it looks that id up in the adapter, so the same item is reselected even if positions
 * have shifted. Both directions act only when the adapter is a StableIdPagerAdapter.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.AbsSavedState;

import unnamed.PagerSavedState;
import unnamed.StableIdPagerAdapter;

public class MirroredViewPager extends ViewPager {
    public MirroredViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not of this type, including those saved without a stable-id adapter, go to
        // ViewPager unchanged.
        if (!(state instanceof PagerSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        PagerSavedState savedState = (PagerSavedState)state;

        super.onRestoreInstanceState(savedState.getSuperState());

        PagerAdapter adapter = getAdapter();

        if (adapter instanceof StableIdPagerAdapter) {
            StableIdPagerAdapter stableAdapter = (StableIdPagerAdapter)adapter;
            final int count = stableAdapter.getCount();

            // A linear scan in which the first position with a matching id wins. If no id matches,
            // the current item stays as restored by the superclass.
            for (int i = 0; i < count; ++i) {
                if (stableAdapter.getItemId(i) == savedState.itemId) {
                    setCurrentItem(i);
                    return;
                }
            }
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        super.onSaveInstanceState();
        // Only the item id is carried. Without a stable-id adapter, this empty state is returned
        // as is.
        Parcelable newState = AbsSavedState.EMPTY_STATE;

        PagerAdapter adapter = getAdapter();

        if (adapter instanceof StableIdPagerAdapter) {
            PagerSavedState savedState = new PagerSavedState(newState);

            int current = getCurrentItem();
            StableIdPagerAdapter stableAdapter = (StableIdPagerAdapter)adapter;
            savedState.itemId = stableAdapter.getItemId(current);

            newState = savedState;
        }

        return newState;
    }
}
