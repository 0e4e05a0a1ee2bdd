/*
 * Owns the single start-page view tree, its pager and adapter, and creates a StartPageTab for each
 * start-page URI; every such tab shares that tree and keeps its own saved pager state. Snapshot
 * requests from tabs go through enqueueTab into a FIFO where only the head runs: runTransition
 * posts work that either hands back the cached start-page bitmap or forces layout and captures the
 * main frame, then processNextRequest moves on. When the queue empties, the tab saved at the start
 * is released again. SnapshotCallback keeps the cached bitmap and several events invalidate it.
 * SelectableIcon events also drive a placeholder with a heartbeat and hide animation before the
 * start page appears.
 */
package unnamed;

import com.opera.android.CachableBitmap;
import android.support.v4.view.ViewPager;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import com.opera.android.EventDispatcher;
import com.opera.android.TabContainer;
import com.opera.android.browser.webview.WebviewBrowserManager;
import com.opera.android.custom_views.PagableHorizontalScrollView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.LinkedList;
import java.util.List;

public class StartPageController implements BrowserViewFactory {
    /**
     * Static, so each construction overwrites it and every StartPageTab reads the same value
     * through getTouchSlop.
     */
    private static int touchSlop = 0;

    /**
     * Shared by all instances: filled once on the first StartPageShownEvent and used by
     * StartPageTab.release when a tab has no state of its own.
     */
    private static SparseArray<Parcelable> savedHierarchyState;
    /**
     * FIFO of snapshot requests; the head is the one being processed, and later entries wait until
     * processNextRequest removes it.
     */
    private final List<PendingTabRequest> pendingRequests = new LinkedList<>();
    protected final TabManager host;
    protected final View root;
    private final ImageView placeholderImage;

    protected final HeaderViewPager viewPager;
    protected final StartPageAdapter adapter;

    /**
     * Set when SnapshotCallback caches a bitmap; cleared by the hide, search-engine and favorite
     * events, forcing a fresh capture next time.
     */
    private boolean snapshotValid;
    private boolean active;

    /**
     * Tab whose pager state was saved when a transition began; it is released again once the
     * request queue drains.
     */
    protected StartPageTab activeTab;
    /**
     * Set when another tab's show() happens during a transition, deferring adapter.onShow until
     * the queue drains.
     */
    protected boolean hasPendingTab;

    private View headerImage;
    private StartPageContainerView startPageView;
    private PageScrollListener scrollListener;
    private Animator heartBeatAnimator, hideAnimator;

    private CachableBitmap snapshot;
    /**
     * Records that the root was switched from GONE to INVISIBLE for capture, so it can be put back
     * afterwards.
     */
    private boolean placeholderHidden;

    public StartPageController(TabManager host, Context context) {
        this.host = host;

        root = LayoutInflater.from(context).inflate(R.layout.drarino_start_page_view, null);
        placeholderImage = (ImageView) root.findViewById(R.id.waiting_place_holder_image);

        headerImage = root.findViewById(R.id.start_page_header_image);
        viewPager = (HeaderViewPager) root.findViewById(R.id.start_page_view_pager);

        setActive(false);

        adapter = createAdapter(context, host);
        viewPager.setAdapter(adapter);

        adapter.setScrollListener(new PageScrollListener() {
            @Override
            public void onScrollChanged(int offset, boolean immediate, boolean fromUser) {
                // Header image and weather view move up by the scroll offset; an offset of 120
                // gives a translationY of -120.
                headerImage.setTranslationY(-offset);

                View view = currentPageView();
                if (view != null)
                    view.setTranslationY(-offset);

                if (scrollListener != null) {
                    scrollListener.onScrollChanged(offset, immediate, fromUser);
                }
            }
        });

        // Computed once here from the current item count, so every page present now stays alive;
        // ViewPager raises a limit below 1 to 1.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);

        EventDispatcher.register(new StartPageEventHandler(), EventDispatcher.Group.Main);

        View defaultView = root.findViewById(R.id.startpage);
        if (defaultView instanceof StartPageContainerView) {
            startPageView = ((StartPageContainerView) defaultView);
            startPageView.setPagerAdapter(adapter);
        }

        ViewConfiguration config = ViewConfiguration.get(context);
        int gesture_min_movement = context.getResources().getDimensionPixelSize(R.dimen.webview_swipe_gesture_min_movement);
        // The smaller of the swipe-gesture dimension and the lesser of the two system slops minus
        // 2: with 24, 16 and 32 px this is min(24, min(16, 32) - 2) = 14. Written through this but
        // stored in the static field.
        this.touchSlop = Math.min(gesture_min_movement, Math.min(config.getScaledTouchSlop(), config.getScaledPagingTouchSlop()) - 2);

    }

    public void setScrollListener(PageScrollListener listener) {
        this.scrollListener = listener;
    }

    private View currentPageView() {
        return startPageView != null ? startPageView.getWeatherView() : null;
    }

    private void setActive(boolean active) {
        this.active = active;
        this.viewPager.setPagingEnabled(active);
    }

    private View getRootView() {
        return root;
    }

    protected StartPageAdapter createAdapter(Context context, TabManager host) {
        return new StartPageAdapter(context, host);
    }

    @Override
    public BrowserView create(Uri uri) {
        // -1 marks a URI whose idx cannot be read; it and any out-of-range result fall back to the
        // position of page id 1.
        int position = -1;
        try {
            position = adapter.positionForUri(uri);
        } catch (NumberFormatException | UnsupportedOperationException e) {
        }
        if (position < 0 || position >= adapter.getCount()) {
            position = adapter.findPositionById(1);
        }
        return new StartPageTab(this, position, viewPager, adapter);
    }

    public void selectPage(int id) {
        // When a start-page tab is showing and paging is enabled, the pager animates to the page;
        // otherwise the current tab opens that page's URL.
        if (host.getCurrentTab().getNavigationState() instanceof StartPageTab && active) {

            adapter.refreshAt(viewPager.getCurrentItem());

            ObservableHorizontalScrollView current = adapter.getScrollViewAt(viewPager.getCurrentItem());
            // A running scroll is stopped only when the pager is about to move to a different
            // page.
            if (current != null && current.isScrolling() && viewPager.getCurrentItem() != adapter.findPositionById(id)) {
                current.stopScrolling();
            }
            viewPager.setCurrentItem(adapter.findPositionById(id), true);

            if (current instanceof PagableHorizontalScrollView) {
                ((PagableHorizontalScrollView) current).abortFling();
            }
        } else {
            host.getCurrentTab().openUrl(buildPageUrl(id), BrowserController.OpenSource.UiLink);
        }
    }

    public static String buildPageUrl(int pageId) {
        return "operaui://startpage?idx=" + pageId;
    }

    public static String buildNewsflowUrl(int pageId) {
        return buildPageUrl(pageId) + "&m=newsflow";
    }

    public String pageTitleAt(int position) {
        // The argument is treated as a page id and mapped to its position before the title lookup.
        return adapter.getPageTitleAt(adapter.findPositionById(position));
    }

    public int currentPageIndex() {
        return adapter.getItemIdAt(viewPager.getCurrentItem());
    }

    public synchronized void enqueueTab(final StartPageTab target, BrowserController.TabCallback callback, final int position, final BrowserController.ViewSizeMode sizeMode) {
        // A usable cached snapshot is returned at once without queueing.
        if (isStartPageVisible()) {
            callback.accept(snapshot);
            return;
        }
        // Only the tab and callback are stored, so a queued request later runs with the position
        // and size mode passed along from the request finishing before it.
        final PendingTabRequest request = new PendingTabRequest(target, callback);
        pendingRequests.add(pendingRequests.size(), request);
        // If a request was already queued this one waits, since only the head is started here.
        if (pendingRequests.size() > 1) {
            return;
        }
        // When the target is the pager's current listener, the start is deferred to a posted
        // runnable; otherwise it begins now.
        if (viewPager.getListener() == target) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    startTabTransition(request, position, sizeMode);
                }
            });
        } else {
            startTabTransition(request, position, sizeMode);
        }
    }

    private void startTabTransition(PendingTabRequest request, int transition, BrowserController.ViewSizeMode sizeMode) {
        // Saves the pager state of the current tab's start page so it can be released back once
        // the queue drains.
        BrowserView active = host.getCurrentTab().getNavigationState();
        if (active instanceof StartPageTab) {
            activeTab = ((StartPageTab) active);
            activeTab.saveState();
        }

        // An INVISIBLE view still takes part in layout, unlike GONE, so the root can be measured
        // and captured.
        if (root.getVisibility() == View.GONE) {
            root.setVisibility(View.INVISIBLE);
            placeholderHidden = true;
        }
        runTransition(request, transition, sizeMode);
    }

    public void postTabTransition(final StartPageTab tab, final BrowserController.TabCallback callback, final int position, final BrowserController.ViewSizeMode sizeMode) {
        // Same shortcut as enqueueTab; otherwise enqueueing waits for a posted runnable.
        if (isStartPageVisible()) {
            callback.accept(snapshot);
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                enqueueTab(tab, callback, position, sizeMode);
            }
        });
    }

    /**
     * Synchronized with enqueueTab on this object. Drops the finished head and starts the next
     * request, returning false once the queue is empty.
     */
    private synchronized boolean processNextRequest(int transition, BrowserController.ViewSizeMode sizeMode) {
        pendingRequests.remove(0);
        if (pendingRequests.isEmpty()) return false;
        runTransition(pendingRequests.get(0), transition, sizeMode);
        return true;
    }

    private boolean isStartPageVisible() {
        // The local lookup shadows the field. All six conditions must hold for the cached bitmap
        // to be handed out: snapshot support, a valid cache, the pager on the position found for
        // id 1, caching enabled in settings, and the start page view present and VISIBLE.
        View startPageView = root.findViewById(R.id.startpage);
        return DeviceInfoUtils.isSnapshotSupported(SystemUtil.getActivity())
                && snapshotValid
                && viewPager.getCurrentItem() == adapter.findPositionById(1)
                && !SettingsManager.getInstance().isStartPageCacheDisabled()
                && startPageView != null
                && startPageView.getVisibility() == View.VISIBLE;
    }

    private void runTransition(final PendingTabRequest request, final int position, final BrowserController.ViewSizeMode sizeMode) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Checked again when the runnable runs, since a capture or event may have changed
                // the cache after posting.
                if (isStartPageVisible()) {
                    request.callback.accept(snapshot);
                }
                else {
                    View frame = SystemUtil.getActivity().findViewById(R.id.main_frame);
                    // This local root is the start-page root inside the main frame; when it is
                    // absent nothing is captured for this request.
                    View root = frame.findViewById(R.id.start_page_root);
                    if (root != null) {
                        int visibility = frame.getVisibility();
                        // The frame is made visible for the capture and its earlier visibility is
                        // restored afterwards.
                        if (!frame.isShown()) {
                            frame.setVisibility(View.VISIBLE);
                        }
                        ViewParent parent = root.getParent();
                        // The container has not been laid out yet, so force a layout pass before capturing.
                        if (parent instanceof BottomNavPaddingLayout && ((BottomNavPaddingLayout) parent).getWidth() == 0) {
                            // Remeasures the browser manager at its current size with EXACTLY
                            // specs and lays it out in place, so the container gets real
                            // dimensions.
                            WebviewBrowserManager manager = (WebviewBrowserManager) frame.findViewById(R.id.webview_browser_manager);


                            manager.forceLayout();
                            manager.measure(View.MeasureSpec.makeMeasureSpec(manager.getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(manager.getHeight(), View.MeasureSpec.EXACTLY));
                            manager.layout(manager.getLeft(), manager.getTop(), manager.getRight(), manager.getBottom());
                        }

                        int index = viewPager.getCurrentItem();
                        // Decides whether this capture is cached: beyond most isStartPageVisible
                        // checks it requires the page's scroller to exist and sit at scrollY 0,
                        // but not a valid cache.
                        boolean startPage = index == adapter.findPositionById(1)
                                && StartPageController.this.root.findViewById(R.id.startpage).getVisibility() == View.VISIBLE
                                && !SettingsManager.getInstance().isStartPageCacheDisabled()
                                && adapter.getScrollViewAt(index) != null && adapter.getScrollViewAt(index).getScrollY() == 0
                                && DeviceInfoUtils.isSnapshotSupported(SystemUtil.getActivity());


                        // Tab-menu snapshots use the container's scale for the frame size; other
                        // modes capture at full size.
                        float scale = sizeMode == BrowserController.ViewSizeMode.TabMenuSize ? TabContainer.getSnapshotScale(frame.getWidth(), frame.getHeight()) : 1;
                        // SnapshotCallback caches the result when startPage is true and passes it
                        // on either way; the drawable is the fallback resource given to the
                        // capture.
                        BitmapUtils.captureViewWithResource(frame, new SnapshotCallback(request.callback, startPage),
                                0, scale, Bitmap.Config.ARGB_8888, R.drawable.tab_default_snapshot);
                        frame.setVisibility(visibility);
                    }
                }

                // When the queue has drained, the tab saved at the start restores its pager state,
                // any deferred onShow runs, and a root made INVISIBLE for capture returns to GONE
                // unless something else made it visible.
                if (!processNextRequest(position, sizeMode)) {
                    if (activeTab != null) {
                        activeTab.release();
                        if (hasPendingTab) {
                            activeTab.adapter.onShow();
                            hasPendingTab = false;
                        }
                        activeTab = null;
                    }
                    if (placeholderHidden) {
                        if (root.getVisibility() == View.INVISIBLE) {
                            root.setVisibility(View.GONE);
                        }
                        placeholderHidden = false;
                    }
                }
            }
        };

        // Runs synchronously, before the posted capture, so the pager shows the requesting tab's
        // page when it is captured.
        request.tab.release();

        new Handler().post(runnable);
    }

    public void setCurrentPage(int id) {
        viewPager.setCurrentItem(adapter.findPositionById(id), false);
    }

    /**
     * Selected: shows the icon, or a fallback, in the waiting placeholder and starts the heartbeat
     * unless battery save mode is on. Deselected: cancelling the heartbeat leads into the hide
     * animation through its end listener; with no animation running, the start page is shown at
     * once.
     */
    private void updatePlaceholder(boolean selected, Drawable icon) {
        View container = root.findViewById(R.id.waiting_place_holder);
        if (container == null) return;
        int oldVisibility = container.getVisibility();
        if (selected) {
            // Cancelling the hide resets the image without showing the start page, since its
            // cancel listener clears hideAnimator before onAnimationEnd checks it.
            if (hideAnimator != null) {
                cancelHide();
            }
            if (icon == null) {
                icon = container.getContext().getResources().getDrawable(R.drawable.page_placeholder_fallback);
            }
            placeholderImage.setImageDrawable(icon);
            if (heartBeatAnimator == null && oldVisibility != View.VISIBLE) {
                // false here means the placeholder becomes VISIBLE and the start page INVISIBLE.
                setPlaceholderVisible(false);
                EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.ALIGN_TO_ACTION_BAR));
                if (!SettingsManager.getInstance().getBoolean("battery_save_mode")) {
                    startHeartBeat();
                }
            }
        } else if (heartBeatAnimator != null) {
            // Animator.cancel also calls onAnimationEnd, which starts the hide.
            cancelHeartBeat();
        } else if (hideAnimator == null && oldVisibility == View.VISIBLE) {
            finishPlaceholder();
        }
    }

    private void cancelHeartBeat() {
        heartBeatAnimator.cancel();
    }

    private void cancelHide() {
        hideAnimator.cancel();
    }

    private void startHeartBeat() {
        if (heartBeatAnimator == null) {
            heartBeatAnimator = AnimatorInflater.loadAnimator(SystemUtil.getContext(), R.animator.start_page_waiting_place_holder_heart_beat);
            heartBeatAnimator.setTarget(placeholderImage);
            heartBeatAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared before startHide so updatePlaceholder no longer sees a running
                    // heartbeat; the next heartbeat loads a new animator.
                    heartBeatAnimator = null;
                    startHide();
                }
            });
        }
        heartBeatAnimator.start();
    }

    private void startHide() {
        if (hideAnimator == null) {
            hideAnimator = AnimatorInflater.loadAnimator(SystemUtil.getContext(), R.animator.start_page_waiting_place_holder_hide);
            hideAnimator.setTarget(placeholderImage);
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    hideAnimator = null;
                    resetPlaceholder();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Null here means onAnimationCancel already ran, so a cancelled hide never
                    // shows the start page.
                    if (hideAnimator == null) return;
                    hideAnimator = null;
                    finishPlaceholder();
                }
            });
        }
        hideAnimator.start();
    }

    private void finishPlaceholder() {
        resetPlaceholder();
        setPlaceholderVisible(true);
        EventDispatcher.post(new StartPageUpdateEvent());
        EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.UPDATE));
        if (SettingsManager.getInstance().isFullscreenEnabled()) {
            SystemUtil.getActivity().enterFullscreenModeUI(true, true, false);
        }
    }

    /**
     * The flag refers to the start page: true shows it and removes the placeholder, false shows
     * the placeholder and keeps the start page INVISIBLE.
     */
    private void setPlaceholderVisible(boolean visible) {
        ViewUtils.setVisibility(root.findViewById(R.id.waiting_place_holder), visible ? View.GONE : View.VISIBLE);
        ViewUtils.setVisibility(root.findViewById(R.id.startpage), visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the image to full alpha and scale with no icon, whatever state an animation left it
     * in.
     */
    private void resetPlaceholder() {
        placeholderImage.setImageDrawable(null);
        placeholderImage.setAlpha(1f);
        placeholderImage.setScaleX(1f);
        placeholderImage.setScaleY(1f);
    }

    private void invalidateSnapshot() {
        snapshotValid = false;
    }

    public interface PageScrollListener {
        void onScrollChanged(int offset, boolean immediate, boolean fromUser);
    }

    static class PendingTabRequest {
        public final StartPageTab tab;
        public final BrowserController.TabCallback callback;

        private PendingTabRequest(StartPageTab tab, BrowserController.TabCallback callback) {
            this.tab = tab;
            this.callback = callback;
        }
    }

    /**
     * Every instance shares the controller's single pager and adapter, so each keeps its own page
     * position and saved hierarchy state and reapplies them through release when it takes the
     * pager.
     */
    public static class StartPageTab implements BrowserView, ViewPager.OnPageChangeListener {
        private final StartPageController controller;
        private final HeaderViewPager pager;
        private final StartPageAdapter adapter;
        private int position;
        BrowserView.Listener listener;
        SparseArray<Parcelable> state;
        String title;
        private boolean attached, resumed;
        /**
         * MAX_VALUE makes the first interval negative, so the first recordSwitch logs no record
         * for the previous tab.
         */
        private long lastSharedAt = Long.MAX_VALUE;
        private int lastUsedTab = 1;
        /**
         * Event names for ids 1, 3 and 4; other ids get null names.
         */
        private final SparseArray<String> names = new SparseArray<>();

        public StartPageTab(StartPageController controller, int position, HeaderViewPager pager, StartPageAdapter adapter) {
            this.controller = controller;
            this.position = position;
            this.pager = pager;
            this.adapter = adapter;
            updateTitle();

            names.put(1, EventLogger.EventName.FAVORITE.getString());
            names.put(3, EventLogger.EventName.SEARCH.getString());
            names.put(4, EventLogger.EventName.STARTPAGE_PORTAL.getString());
        }

        private void attachPageListener(boolean enable, ViewPager.OnPageChangeListener listener) {
            // Only sets a listener that differs, and only clears when the given listener is the
            // attached one, so a tab never detaches another's listener.
            if (enable && pager.getListener() != listener) {
                pager.setOnPageChangeListener(listener);
            } else if (!enable && pager.getListener() == listener) {
                pager.setOnPageChangeListener((ViewPager.OnPageChangeListener) null);
            }
        }

        @Override
        public View getView() {
            return controller.getRootView();
        }

        @Override
        public void show() {
            if (resumed) return;

            attachPageListener(true, this);
            adapter.loadItemAt(position);

            // During a transition this tab takes over as the one restored when the queue drains,
            // and onShow is deferred; otherwise its state is applied now.
            if (controller.activeTab != null) {
                controller.activeTab = this;
                controller.hasPendingTab = true;
            } else {
                release();

                adapter.onShow();
            }
            resumed = true;
        }

        @Override
        public void pause() {
            if (!resumed) return;

            // A deferred show is cancelled instead of pausing, since onShow never ran for it.
            if (controller.hasPendingTab && controller.activeTab == this) {
                controller.hasPendingTab = false;
            } else {
                adapter.onPause();
            }

            attachPageListener(false, this);

            if (controller.activeTab != this) {
                saveState();
            }

            resumed = false;
        }

        @Override
        public void resume() {
            if (attached) return;

            adapter.onResume();
            attached = true;
            EventDispatcher.post(new StartPageVisibilityEvent(true));
        }

        @Override
        public void hide() {
            if (!attached) return;

            adapter.hideBottomTip2();
            attached = false;
            EventDispatcher.post(new StartPageVisibilityEvent(false));
        }

        @Override
        public String getUrl() {
            return title;
        }

        public String pageUrl() {
            return StartPageController.buildPageUrl(adapter.getItemId(position));
        }

        @Override
        public int getTabId() {
            return adapter.getItemId(position);
        }

        /** A start page is built in place, so it is always fully loaded. */
        @Override
        public int getProgress() {
            return 100;
        }

        @Override
        public void setListener(BrowserView.Listener listener) {
            this.listener = listener;
        }

        @Override
        public void goBack() {
            adapter.notifyShown();
        }

        @Override
        public void goForward() {
            adapter.notifyHidden();
        }

        @Override
        public void release() {
            // Attaching this tab first lets page changes during the restore reach its
            // onPageSelected; the previous listener is put back at the end.
            ViewPager.OnPageChangeListener restorePageListener = pager.getListener();
            attachPageListener(true, this);
            if (state != null) {
                pager.restorePage(this, state);
            } else {
                if (savedHierarchyState == null) {
                    pager.setCurrentItem(position, false);
                    // ViewPager reports onPageSelected only when the item changes; for position 0
                    // the switch is logged here directly.
                    if (position == 0) {
                        recordSwitch(adapter.getItemId(position));
                    }
                } else {
                    // The target position is taken before restorePage and applied after it, so the
                    // restored hierarchy does not decide the final page.
                    int index = position;
                    pager.restorePage(this, savedHierarchyState);
                    pager.setCurrentItem(index, false);
                }
            }

            attachPageListener(true , restorePageListener);
        }

        void saveState() {
            state = new SparseArray<>();
            pager.saveHierarchyState(state);
        }

        private void updateTitle() {
            title = adapter.getPageTitleAt(position);
            if (this.listener != null) {
                this.listener.onTitleChanged(getUrl());
            }
        }

        private void notifyUrlChanged() {
            if (this.listener != null) {
                this.listener.onUrlChanged(pageUrl());
            }
        }

        private void recordSwitch(int pageId) {
            long now = System.currentTimeMillis();
            // The record for the previous tab is logged only when the interval is non-negative and
            // below the threshold: after tab 3 the threshold is 1000, so 400 ms logs it and 5000
            // ms does not.
            if (!isQuickSwitch(now - lastSharedAt)) {
                EventLogger.logRecord(EventLogger.Scope.UI, true, names.get(lastUsedTab), -1);
            }
            EventLogger.logScoped(EventLogger.Scope.UI, true, names.get(pageId));
            lastUsedTab = pageId;
            lastSharedAt = now;
        }

        private boolean isQuickSwitch(long delay) {
            if (delay < 0) return true;
            int threshold = lastUsedTab == 2 ? 3000 : 1000;
            return delay >= threshold;
        }

        @Override
        public void loadPage(BrowserController.TabCallback callback, int transition,
                             BrowserController.ViewSizeMode sizeMode) {
            controller.enqueueTab(this, callback, transition, sizeMode);
        }

        @Override
        public void loadPageLazy(BrowserController.TabCallback callback, int transition, BrowserController.ViewSizeMode sizeMode) {
            controller.postTabTransition(this, callback, transition, sizeMode);
        }

        @Override
        public void loadUrl(String url) {
            // Only moves the pager; this.position follows through onPageSelected when this tab is
            // the attached listener.
            int position = adapter.positionForUrl(url);
            pager.setCurrentItem(position, false);
        }

        @Override
        public boolean handleBack(boolean nextPage) {
            // True only when the current page is at the edge in that direction and cannot scroll
            // further.
            return adapter.canScrollPage(nextPage);
        }

        @Override
        public void onPageSelected(int position) {
            this.position = position;
            updateTitle();
            notifyUrlChanged();

            int id = adapter.getItemId(position);
            EventDispatcher.post(new IntHolder(id));
            recordSwitch(id);
        }

        @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override public void onPageScrollStateChanged(int arg0) { }

        @Override
        public int getTouchSlop() {
            return touchSlop;
        }
    }

    /**
     * Wraps a tab callback: when captureSnapshot is false or no bitmap came back, the result
     * passes straight through; otherwise it replaces the cached snapshot.
     */
    class SnapshotCallback implements BrowserController.TabCallback {
        private final BrowserController.TabCallback callback;
        private final boolean captureSnapshot;

        public SnapshotCallback(BrowserController.TabCallback callback, boolean captureSnapshot) {
            this.callback = callback;
            this.captureSnapshot = captureSnapshot;
        }

        @Override
        public void accept(CachableBitmap result) {
            if (!captureSnapshot || result == null || result.getPooledBitmap() == null) {
                callback.accept(result);
            } else {
                // The old bitmap is released and the new one acquired, keeping one reference for
                // the cache while it is handed on.
                if (snapshot != null) {
                    snapshot.release();
                }
                snapshot = result;
                if (snapshot != null) {
                    snapshot.acquire();
                    snapshotValid = true;
                }
                callback.accept(snapshot);
            }
        }
    }

    class StartPageEventHandler {

        private StartPageEventHandler() {
        }

        @Subscribe
        public void onStartPageShown(StartPageShownEvent event) {
            // Captured once for all instances; later events leave it untouched.
            if (savedHierarchyState == null) {
                savedHierarchyState = new SparseArray<>();
                viewPager.saveHierarchyState(savedHierarchyState);
            }
            setActive(true);
            if (SettingsManager.getInstance().getDefaultBrowserPromptState() == 2) {
                DefaultBrowserUtil.showDefaultBrowserTip();
            }
        }

        @Subscribe
        public void onSelectableIcon(SelectableIcon event) {
            updatePlaceholder(event.selected, event.icon);
        }

        /**
         * Each of these three events marks the cached snapshot stale, so the next request captures
         * anew.
         */
        @Subscribe
        public void onStartPageHidden(StartPageHiddenEvent event) {
            invalidateSnapshot();
        }

        @Subscribe
        public void onEngineChanged(SearchEngineManager.EngineChangedEvent event) {
            invalidateSnapshot();
        }

        @Subscribe
        public void onFavoriteEvent(FavoriteEvent event) {
            invalidateSnapshot();
        }
    }

}
