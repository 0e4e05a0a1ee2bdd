/*
 * Shows at most one bottom tip view at a time inside a frame container looked up from the current
 * activity. All state is static: show swaps in a new view and records its type, and hide removes
 * the view and resets the type to NONE. hide posts a BottomTipHiddenEvent only when a view was
 * actually showing.
 */
package com.opera.android.tip;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public class BottomTipManager {

    public enum Type {
        NONE,
        LOCAL_DOWNLOAD_FILE_COMPLETED,
        LOCAL_DOWNLOAD_FILES_COMPLETED,
        FLOW,
        AD_FILTER_NOTICE
    }

    /**
     * NONE whenever no tip view is attached; it is set together with view.
     */
    private static Type currentType = Type.NONE;

    private static FrameLayout container;

    private static View view;

    public static Type getCurrentType() {
        return currentType;
    }

    public static void show(Type type, View view) {
        if (container == null) { findContainer(); }
        // A replaced view is removed without posting a hidden event; only hide posts one.
        if (BottomTipManager.view != null) {
            container.removeView(BottomTipManager.view);
        }

        currentType = type;
        BottomTipManager.view = view;
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_tip_height)));

        container.addView(view);
        container.setVisibility(View.VISIBLE);
    }

    public static void hide() {
        if (container == null) { findContainer(); }
        container.setVisibility(View.GONE);
        if (view != null) {
            container.removeView(view);
            EventDispatcher.post(new BottomTipHiddenEvent(currentType));
        }
        view = null;
        currentType = Type.NONE;
    }

    private static void findContainer() {
        container = (FrameLayout)SystemUtil.getActivity().findViewById(R.id.bottom_tip_view_container);
    }
}
