/*
 * Stacks a SmartHeaderView over a scrollable content view and turns the HeaderPullController's
 * numbered state changes into Listener and ScrollCallback events. Setup order matters: initHeader
 * must run before bindHost, which builds the controller around that header and creates the pending
 * queue. Callers move the header through performOrQueue, setRefreshing, startPull and
 * finishRefresh. Work that needs a state not yet reached waits in pendingActions and runs from the
 * state listener when that state arrives. A separate strip at the top shows one tip view at a time
 * and hides it after tipDurationMs.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.newsflow.custom_views.SmartHeaderView;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class NewsFlowContainer extends FrameLayout {
    private PullRefresh.Config metrics;
    /**
     * The bound content widget. A second bindHost removes this widget's view before adding the new
     * one.
     */
    private ScrollableWidget headerController;
    private SmartHeaderView headerView;
    private HeaderPullController controller;
    /**
     * Actions waiting for a state number. The list is created in bindHost, so performOrQueue and
     * finishRefresh need bindHost to have run.
     */
    private List<PendingAction> pendingActions;
    private Listener listener;
    private FrameLayout tipContainer;
    private boolean tipShowing;
    /**
     * Tips hide after 10,000 ms, that is 10 seconds, unless hideTip runs first.
     */
    private int tipDurationMs = 10000;
    private Handler handler;
    private ScrollCallback scrollCallback;

    /**
     * A transition from 0 to 5 means refresh starts, while 7 to 0 or any arrival at 1 means
     * release. Arriving at 0 from 1 or 4 reports pull changed to true, and arriving at 1 from 0 or
     * 11 reports false. Otherwise state 8 reports reset and state 10 reports refresh done.
     */
    private StateChangeListener stateListener = new StateChangeListener() {
        @Override
        public void onStateChanged(PullRefreshSource screen, int oldState, int newState) {
            if (listener != null) {
                if (oldState == 0 && newState == 5) {
                    listener.onRefresh();
                } else if ((oldState == 7 && newState == 0) || (newState == 1)) {
                    listener.onRelease();
                }
                // This chain runs apart from the one above, so a move from 0 to 1 fires both
                // onRelease and onPullChanged(false).
                if ((oldState == 1 || oldState == 4) && newState == 0) {
                    listener.onPullChanged(true);
                } else if ((oldState == 0 || oldState == 11) && newState == 1) {
                    listener.onPullChanged(false);
                } else if (newState == 8) {
                    listener.onReset();
                } else if (newState == 10) {
                    listener.onRefreshDone();
                }
            }
            // The header stays hidden in states 11, 1, 2, 3 and 4; reset runs only on
            // reaching 0.
            if (newState == 11 || newState == 1 || newState == 2 || newState == 3 || newState == 4) {
                headerView.hide();
            } else {
                headerView.show();
                if (newState == 0) {
                    headerView.reset();
                }
            }
            // Run the actions that were waiting for the state just reached
            for (Iterator<PendingAction> pending = pendingActions.iterator(); pending.hasNext(); ) {
                PendingAction action = pending.next();
                // Each matching action runs once and is removed through the iterator; actions
                // queued for other states stay in order.
                if (action.matches(newState)) {
                    action.execute();
                    pending.remove();
                }
            }
        }
    };
    /**
     * Forwards offsets to scrollCallback. During release-to-home (11), the first position seen is
     * cached as the start and sent with every update. Any other state clears that cache, and
     * states 0 to 4 report a pull against homeOffset and refreshTriggerOffset.
     */
    private PullRefresh.ProgressListener progressListener = new PullRefresh.ProgressListener() {
        private int cachedOffset = -1;

        @Override
        public void onProgress(PullRefreshSource screen, int state, float position) {
            if (scrollCallback != null) {
                if (state == 11) {
                    // Updates of 300, 250 and 200 in state 11 all send a start of 300, because
                    // only the first one sets cachedOffset.
                    if (cachedOffset < 0) {
                        cachedOffset = (int) position;
                    }
                    scrollCallback.onRelease((int) position, cachedOffset, (int) metrics.homeOffset);
                } else {
                    cachedOffset = -1;
                    if (state == 3 || state == 4 || state == 2 || state == 1 || state == 0) {
                        scrollCallback.onPull((int) position, (int) metrics.homeOffset, (int) metrics.refreshTriggerOffset);
                    }
                }
            }
        }
    };
    private Runnable hideTipTask = new Runnable() {
        @Override
        public void run() {
            hideTip();
        }
    };

    /**
     * Only the context is set here; the header, controller and pending queue stay null until
     * initHeader and bindHost run.
     */
    public NewsFlowContainer(Context context) {
        super(context);
    }

    public void initHeader() {
        headerView = SmartHeaderView.inflateFrom(getContext());
        addView(headerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The content is added after the header, so bringChildToFront puts the header back on top. The
     * header starts hidden, and the new list drops any actions queued for an earlier host.
     */
    public void bindHost(ScrollableWidget host, Builder builder) {
        if (headerController != null) {
            removeView(headerController.getView());
            headerController = null;
        }
        headerController = host;
        // Building here makes an invalid Builder throw before the new content view is added.
        metrics = builder.build();
        View contentView = host.getView();
        addView(contentView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        controller = new HeaderPullController(host, metrics, headerView);
        controller.setProgressListener(progressListener);
        controller.setStateListener(stateListener);
        headerView.hide();
        bringChildToFront(headerView);
        pendingActions = new LinkedList<>();
    }

    public void initTipView() {
        tipContainer = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        addView(tipContainer, params);
        tipContainer.setVisibility(View.GONE);
    }

    /**
     * Does nothing before initTipView or while a tip is already showing. Otherwise it cancels any
     * stale hide task, shows the view and schedules hideTip after tipDurationMs. The Handler is
     * created on the first call and bound to that thread's looper.
     */
    public void showTip(View view) {
        if (tipContainer != null && !tipShowing) {
            tipContainer.removeAllViews();
            if (handler == null) {
                handler = new Handler();
            } else {
                handler.removeCallbacks(hideTipTask);
            }
            tipContainer.setVisibility(View.VISIBLE);
            tipContainer.addView(view);
            handler.postDelayed(hideTipTask, tipDurationMs);
            tipShowing = true;
        }
    }

    /**
     * Does nothing unless a tip is showing. Removing the pending task keeps an early hide from
     * firing again later against a newer tip.
     */
    public void hideTip() {
        if (tipShowing) {
            if (handler != null) {
                handler.removeCallbacks(hideTipTask);
            }
            if (tipContainer != null) {
                tipContainer.removeAllViews();
                tipContainer.setVisibility(View.GONE);
            }
            tipShowing = false;
        }
    }

    // Runs the action at once if the header is already in the target state, else queues it until the state is reached
    public void performOrQueue(boolean immediate, Runnable action) {
        if (action == null) {
            // A null action becomes a no-op, so the call still moves the header and queues a
            // marker.
            action = new NoopRunnable();
        }
        // True targets open (0), reached through opening (4); false targets closed (1), reached
        // through release-to-home (11). If state is 1 and immediate is true, the action is queued
        // for 0, the controller switches to 4, and the action runs when the listener sees 0.
        if (immediate) {
            if (controller.getState() != 0) {
                pendingActions.add(new PendingAction(0, action));
                controller.switchState(4);
            } else {
                action.run();
            }
        } else {
            if (controller.getState() != 1) {
                pendingActions.add(new PendingAction(1, action));
                controller.switchState(11);
            } else {
                action.run();
            }
        }
    }

    /**
     * Switches straight to open (0) or closed (1) without an animated state. When the header is
     * already there, it only shows or hides the header, because no state change will reach the
     * listener to do it.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (controller.getState() != 0) {
                controller.switchState(0);
            } else {
                headerView.show();
            }
        } else {
            if (controller.getState() != 1) {
                controller.switchState(1);
            } else {
                headerView.hide();
            }
        }
    }

    public void setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts the pull animation (9) unless the header is releasing home (11), opening (4),
     * resetting (8) or already pulling (9), so repeated calls do not restart it.
     */
    public void startPull() {
        if (controller.getState() != 11 &&
                controller.getState() != 4 &&
                (controller.getState() != 8
                        && controller.getState() != 9)) {
            controller.switchState(9);
        }
    }

    /**
     * In reset (8), this stores the result and enters refreshing (10). During pull (9), the call
     * is queued and retried once reset is reached. In any other state it is dropped.
     */
    public void finishRefresh(final boolean success, final String message) {
        if (controller.getState() == 8) {
            controller.setRefreshResult(success, message);
            controller.switchState(10);
        } else if (controller.getState() == 9) {
            pendingActions.add(new PendingAction(8, new Runnable() {
                @Override
                public void run() {
                    finishRefresh(success, message);
                }
            }));
        }
    }

    public HeaderPullController getController() {
        return controller;
    }

    public interface Listener {
        void onRefresh();

        void onPullChanged(boolean to);

        void onRelease();

        void onReset();

        void onRefreshDone();
    }

    public interface ScrollCallback {
        void onPull(int position, int triggerPosition, int refreshPosition);

        void onRelease(int releasePosition, int startPosition, int finishPosition);
    }

    /**
     * Collects the offsets for PullRefresh.Config. releaseOffset, duration, both scales and
     * startOffset have no setter and keep their defaults.
     */
    public static class Builder {
        private float headerHeight;
        private float refreshHeight;
        private float releaseOffset;
        private float stopOffset;
        private float maxOffset;
        private int duration = 300;
        private float startScale = 1, endScale = 1;
        private float startOffset = -2;

        public Builder setHeaderHeight(float height) {
            headerHeight = height;
            return this;
        }

        public Builder setRefreshHeight(float refreshHeight) {
            this.refreshHeight = refreshHeight;
            return this;
        }

        public Builder setStopOffset(float stopOffset) {
            this.stopOffset = stopOffset;
            return this;
        }

        public Builder setMaxOffset(float maxOffset) {
            this.maxOffset = maxOffset;
            return this;
        }

        protected PullRefresh.Config build() {
            // Header and refresh heights must be positive, so a Builder given only
            // setHeaderHeight(100) throws because refreshHeight is still 0.
            if (headerHeight <= 0 || refreshHeight <= 0 || releaseOffset < 0) {
                throw new IllegalArgumentException();
            }
            return new PullRefresh.Config(startScale, endScale, startOffset, duration, headerHeight, refreshHeight, releaseOffset, stopOffset, maxOffset);
        }
    }

    static class NoopRunnable implements Runnable {
        private NoopRunnable() {
        }

        @Override
        public void run() {
        }
    }

    /**
     * Pairs a state number with an action to run once, when the listener sees that state entered.
     */
    static class PendingAction {
        private final int type;
        private final Runnable action;

        private PendingAction(int type, Runnable action) {
            this.type = type;
            this.action = action;
        }

        boolean matches(int type) {
            return this.type == type;
        }

        void execute() {
            action.run();
        }
    }
}
