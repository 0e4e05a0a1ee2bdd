/*
 * A linear layout that, once inflated, gathers the Orientable views in its subtree into the
 * orientables list for later use by subclasses or callers.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.nightmode.NightModeLinearLayout;

import java.util.LinkedList;
import java.util.List;

import unnamed.Orientable;

public class OrientationLinearLayout extends NightModeLinearLayout implements Orientable {
    protected final List<Orientable> orientables = new LinkedList<Orientable>();
    protected boolean orientationEnabled = true;

    public OrientationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrientationLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Walks the children depth-first in child order. An Orientable child is added but not
     * descended into, so Orientables nested inside another Orientable are skipped, while plain
     * ViewGroups are searched recursively. The layout itself is never added.
     */
    private void collectOrientables(final ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);

            if (v instanceof Orientable) {
                orientables.add((Orientable)v);
            } else if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)v;

                if (vg.getChildCount() > 0) {
                    collectOrientables(vg);
                }
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Runs once after inflation, so children added later are not collected. The list is never
        // cleared, so a second call would add duplicates.
        collectOrientables(this);
    }
}
