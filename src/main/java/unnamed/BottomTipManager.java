/*
 * Shows at most one tip view at a time in a shared bottom container and queues the rest by
 * priority. show replaces the displayed tip unless that tip has strictly higher priority, in which
 * case the new tip waits in the pending list; a displaced tip also goes to the pending list.
 * dismiss drops a tip, and if it was the displayed one, shows the highest-priority pending tip.
 * All state is static and lazily bound to the activity's container by ensureInit, which also moves
 * the displayed view when that container instance changes. A hidden flag keeps the container
 * invisible without dropping the tip, and bar and placement events keep its bottom margin clear of
 * the navigation bar.
 */
package unnamed;

import android.view.View;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;

public class BottomTipManager {
    /**
     * Tip types with their display priority; a tip of higher priority
     * replaces the one currently shown.
     */
    public enum TipType {
        NONE(0),
        LOCAL_DOWNLOAD_FILE_COMPLETED(0),
        LOCAL_DOWNLOAD_FILES_COMPLETED(0),
        FLOW(0),
        AD_FILTER_NOTICE(0),
        PRIVACY_EULA_TIP(0),
        /**
         * SESSION_RESTORE is the only type with priority 1 and all others are 0, so it is the only
         * tip that can hold its place against a newer tip; between two priority-0 tips the newer
         * one replaces the older.
         */
        SESSION_RESTORE(1);

        TipType(int priority) {
            this.priority = priority;
        }

        private final int priority;
    }

    ;

    /**
     * Pairs a tip view with its type and pixel height; the manager sets shown, and onShow and
     * onHide are empty hooks that subclasses can override.
     */
    public static class BottomTip {
        protected TipType config;
        protected View view;
        protected int height;
        protected boolean shown;

        /**
         * Takes the height from the bottom_tip_height dimension, so SystemUtil's context must be
         * available when the tip is built.
         */
        public BottomTip(TipType config, View view) {
            this(config, view,
                 SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_tip_height));
        }

        public BottomTip(TipType config, View view, int height) {
            this.config = config;
            this.view = view;
            this.height = height;
            shown = false;
        }

        public void onShow() {
        }

        public void onHide() {
        }

        public boolean isShown() {
            return shown;
        }

        void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    private static FrameLayout container;
    private static BottomTip currentTip; // Current show this tip
    private static ArrayList<BottomTip> pendingTips; // Tips to be show or postponed by another high priority tip
    /**
     * Kept apart from any tip, so a tip shown while hidden is still added but its container is
     * left INVISIBLE.
     */
    private static boolean hidden = false;

    /**
     * Runs only while container is null: looks up the container in the current activity, creates
     * the pending list and registers the event listener on the main group.
     */
    private static void init() {
        container = (FrameLayout) SystemUtil.getActivity().findViewById(R.id.bottom_tip_view_container);

        pendingTips = new ArrayList<>();

        EventDispatcher.register(new TipEventListener(), EventDispatcher.Group.Main);
    }

    /**
     * Keeps the container's bottom margin in step with the navigation bar; ensureInit runs first
     * so the margin is applied to the current activity's container.
     */
    static class TipEventListener {
        private TipEventListener() {
        }

        @Subscribe
        public void onEvent(final BarVisibilityEvent event) {
            ensureInit();

            // View.isShown also requires every ancestor to be visible, whereas the placement
            // handler below checks only the container's own visibility.
            if (container.isShown()) {
                updateBottomMargin();
            }
        }

        @Subscribe
        public void onEvent(final PlacementChangedEvent event) {
            ensureInit();

            if (container.getVisibility() == View.VISIBLE)
                updateBottomMargin();
        }
    }

    /**
     * Visibility changes right away only while a tip is displayed; otherwise the flag is just
     * stored and the next showTip applies it. INVISIBLE keeps the layout space, unlike the GONE
     * used on dismiss.
     */
    public static void setHidden(boolean hidden) {
        BottomTipManager.hidden = hidden;
        if (container != null && currentTip != null) {
            container.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public static void show(BottomTip tip) {
        ensureInit();
        // The margin is refreshed before every show so the container sits above the navigation bar
        // once it becomes visible.
        updateBottomMargin();
        if (currentTip != null) {
            // Strict comparison, so equal priority lets the new tip replace the current one.
            // Example: with SESSION_RESTORE (1) displayed, a FLOW (0) tip is queued; in the
            // reverse order SESSION_RESTORE displaces FLOW, which moves to pending.
            if (currentTip.config.priority > tip.config.priority) {
                pendingTips.add(tip);
                return;
            } else {
                container.removeView(currentTip.view);
                // Move current tip to pending tips
                pendingTips.add(currentTip);
                // The displaced tip gets no onHide call, only its flag cleared; its view is
                // re-added when it later comes back from the pending list.
                currentTip.setShown(false);
                currentTip = null;
            }
        }
        showTip(tip);
    }

    /**
     * Handles displayed and pending tips alike, and onHide runs in both cases; a tip that is in
     * neither place just gets onHide and its flag cleared.
     */
    public static void dismiss(BottomTip tip) {
        ensureInit();
        tip.onHide();
        tip.setShown(false);
        if (tip != currentTip) {
            pendingTips.remove(tip);
        } else {
            container.removeView(tip.view);
            // The container goes GONE before the next tip is looked up; showTip makes it visible
            // again if one exists.
            container.setVisibility(View.GONE);
            currentTip = null;
            // Find next tip to show
            showNextPending();
        }
    }

    /**
     * Picks the first tip of the highest priority, since the strict less-than keeps the earliest
     * queued among equals. Example: pending [FLOW, SESSION_RESTORE, AD_FILTER_NOTICE] yields
     * SESSION_RESTORE and leaves [FLOW, AD_FILTER_NOTICE].
     */
    private static void showNextPending() {
        if (pendingTips.isEmpty()) {
            return;
        }
        BottomTip nextTip = pendingTips.get(0);
        for (int i = 1; i < pendingTips.size(); i++) {
            if (nextTip.config.priority < pendingTips.get(i).config.priority) {
                nextTip = pendingTips.get(i);
            }
        }
        pendingTips.remove(nextTip);

        showTip(nextTip);
    }

    /**
     * Expects an empty container, since every caller has cleared currentTip first. Layout params
     * are reset each time to full width and the tip's own height; onShow runs after the view is
     * attached and marked shown.
     */
    private static void showTip(BottomTip tip) {
        currentTip = tip;
        tip.view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, tip.height));
        container.addView(tip.view);
        tip.setShown(true);
        tip.onShow();
        container.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The activity may supply a new container instance; this rebinds to it, moving the displayed
     * tip's view across and reapplying the hidden flag. If the lookup returns null, the old
     * container is kept.
     */
    private static void ensureInit() {
        if (container == null) {
            init();
        } else {
            FrameLayout current = (FrameLayout) SystemUtil.getActivity().findViewById(R.id.bottom_tip_view_container);
            if (current != null && current != container) {
                if (currentTip != null) {
                    container.removeView(currentTip.view);
                    current.addView(currentTip.view);
                    current.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                }
                container = current;
            }
        }
    }

    /**
     * The margin is the portrait navigation bar height while the activity reports that bar shown,
     * otherwise 0; requestLayout runs only when the value actually changes. The container's params
     * must be FrameLayout.LayoutParams for the cast.
     */
    private static void updateBottomMargin() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
        int bottomMargin = 0;
        if (SystemUtil.getActivity().isBottomNavigationBarShown()) {
            bottomMargin = SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        }
        if (lp.bottomMargin != bottomMargin) {
            lp.bottomMargin = bottomMargin;
            container.requestLayout();
        }
    }

}
