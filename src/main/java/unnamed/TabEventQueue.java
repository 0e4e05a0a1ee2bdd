/*
 * Throttles thumbnail refresh requests for tabs on their way to the tab menu. Requests come from
 * enqueue or from the event handler registered in the constructor, pass through insert, which
 * keeps one request per tab, and are sent by drain to TabMenu.updateThumbnail. The suspended flag,
 * pendingCount and a one-second timeout, shared by these methods, limit dispatching; while
 * suspended, requests only collect in the queue.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.TabMenu;
import com.opera.base.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

public class TabEventQueue {
    enum Priority {
        Force,   // dispatched even while the tab menu is not shown
        None     // dispatched only while the tab menu is shown
    }

    /**
     * Read only by onSuspendChanged, so setTabModel must run before the first suspend event
     * arrives.
     */
    private TabManager tabModel;
    private List<TabRequest> queue = new LinkedList<TabRequest>();
    /**
     * Requests dispatched since the last timeout; within this class only timeoutRunnable resets it
     * to zero.
     */
    private int pendingCount;
    private boolean suspended;
    private TabMenu tabMenu;
    private boolean timeoutScheduled;
    private Runnable timeoutRunnable;

    public TabEventQueue(TabMenu tabMenu) {
        this.tabMenu = tabMenu;
        EventDispatcher.register(new TabEventHandler(), EventDispatcher.Group.Main);
    }

    public void setTabModel(TabManager tabModel) {
        this.tabModel = tabModel;
    }

    public void enqueue(Tab tab, TabThumbnailProvider.TabCallback listener, TabThumbnailProvider.RefreshMode reason) {
        insert(new TabRequest(tab, listener, reason, Priority.Force), true);
        drain();
    }

    private void insert(TabRequest request, boolean force) {
        // a non-forced request is dropped if its tab is already queued;
        // a forced one replaces the queued request and goes to the front
        int index = -1;
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).tab == request.tab) {
                index = i;
                break;
            }
        }
        // Tabs match by reference. Example: with queue [A, B], a forced B gives [B, A], a
        // non-forced B changes nothing and a non-forced C gives [A, B, C].
        if (force || index == -1) {
            if (index != -1) {
                queue.remove(index);
            }
            queue.add(force ? 0 : queue.size(), request);
        }
    }

    // dispatches at most 10 requests, then retries after a second while any are pending
    private void drain() {
        // Example: with 12 forced requests and nothing pending, ten are sent; after 1000 ms the
        // timeout resets the count and sends the last two, posts again, and the next run finds
        // none pending and cancels.
        while (!suspended && pendingCount < 10 && !queue.isEmpty()) {
            dispatch(queue.remove(0));
        }

        if (!suspended && pendingCount != 0) {
            if (pendingCount != 0 && !timeoutScheduled) {
                if (timeoutRunnable == null) {
                    timeoutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            pendingCount = 0;
                            timeoutScheduled = false;
                            drain();
                        }
                    };
                }

                timeoutScheduled = true;
                ThreadUtils.postDelayed(timeoutRunnable, 1000);
            }
        } else {
            // Reached while suspended or with nothing pending; nulling the runnable makes the next
            // drain build a fresh one.
            cancelTimeout();
        }
    }

    private void dispatch(TabRequest request) {
        // drain has already removed a request that fails this check, so it is dropped rather than
        // retried.
        if (isDispatchable(request)) {
            pendingCount++;
            tabMenu.updateThumbnail(request.tab, request.listener, request.reason);
        }
    }

    private boolean isDispatchable(TabRequest request) {
        return tabMenu.isShown() || request.priority == Priority.Force;
    }

    private void cancelTimeout() {
        ThreadUtils.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        timeoutScheduled = false;
    }

    static class TabRequest {
        final Tab tab;
        final TabThumbnailProvider.TabCallback listener;
        final TabThumbnailProvider.RefreshMode reason;
        final Priority priority;

        public TabRequest(Tab tab, TabThumbnailProvider.TabCallback listener,
                TabThumbnailProvider.RefreshMode reason, Priority priority) {
            this.tab = tab;
            this.listener = listener;
            this.reason = reason;
            this.priority = priority;
        }
    }

    class TabEventHandler {
        private TabEventHandler() {}

        @Subscribe
        public void onTabLoadChanged(TabResourceEvent event) {
            // Only a finished load is forced past the shown check; insertion is not forced, so a
            // tab already queued keeps its place and its earlier request.
            insert(new TabRequest(event.tab, null, TabThumbnailProvider.RefreshMode.TabContentChange,
                    event.eventType == TabResourceEvent.ResourceEventType.LoadingFinished ?
                            Priority.Force : Priority.None), false);
            drain();
        }

        @Subscribe
        public void onSuspendChanged(EnabledState state) {
            if (suspended != state.enabled) {
                suspended = state.enabled;
                // No drain on this branch, since drain dispatches nothing while suspended; the
                // requests queued below go out on resume.
                if (suspended) {
                    // queue a forced refresh for every tab that has a content view
                    for (Tab tab : tabModel.getTabs()) {
                        if (tab.getContentView() != null) {
                            insert(new TabRequest(tab, null, TabThumbnailProvider.RefreshMode.TabContentChange,
                                    Priority.Force), true);
                        }
                    }
                } else {
                    // restart dispatching tab menu icon updates after tab menu unsuspended
                    drain();
                }
            }
        }
    }
}
