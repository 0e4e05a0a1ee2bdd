/*
 * View pager for the start page that relays page scroll and selection to its header, which must be
 * a page count strip. createListener hands the pager a relay that first runs the inherited
 * handling and then forwards the same call to that strip. The pager also guards touch interception
 * against two exceptions from the inherited implementation.
 */
package com.opera.android.startpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import unnamed.HeaderViewPager;
import unnamed.PageCountStrip;

public class DrarinoStartPageViewPager extends HeaderViewPager {

    public DrarinoStartPageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The returned relay forwards page events to the header strip in addition to the inherited
     * handling.
     */
    @Override
    public HeaderViewPager.PageChangeRelay createListener() {
        return new PageChangeListener();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the inherited interception throws either exception, the event is not intercepted
        // and dispatch continues to the child views.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            return false;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            return false;
        }
    }

    /**
     * A header of any other type than PageCountStrip makes the casts below fail.
     */
    class PageChangeListener extends HeaderViewPager.PageChangeRelay {
        PageChangeListener() {
            super();
        }

        @Override
        public void onPageScrolled(final int position,
                                   final float positionOffset,
                                   final int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // No header means only the inherited handling runs.
            if (headerView != null) {
                ((PageCountStrip) headerView).onPageScrolled(position, positionOffset,
                        positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(final int position) {
            super.onPageSelected(position);
            if (headerView != null) {
                ((PageCountStrip) headerView).onPageSelected(position);
            }
        }
    }
}
