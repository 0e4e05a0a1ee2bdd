/*
 * Start-page pager page that holds the favorites grid in a paged horizontal scroll view and, while
 * the "newsflow_enable" setting is on, a news pager with a channel tab strip under it. createView
 * inflates the layout, attaches the grid adapter, registers PageEventSubscriber and applies the
 * newsflow mode. setView then creates the drag controller against the activity's drag layer, and
 * bindView unregisters the subscriber, releases the controller and drops the grid references. Grid
 * edit-mode events switch between beginDrag and endDrag, which block other interaction and hide
 * the news while an item is moved. All drag callbacks go to GridHoverScroller. News swipe progress
 * slides the favorites container up and positions the tab strip.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.InterceptableFrameLayout;
import com.opera.android.custom_views.PagableHorizontalScrollView;
import com.opera.android.custom_views.PageIndicatorView;
import com.opera.android.favorites.FolderPreviewLayout;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.newsflow.custom_views.SlidingTabLayout;
import com.tencent.mtt.R;

public class FavoritesPage implements FavoritesGridView.ItemListener, PagerPage2, PressEvent.DragListener {

    public static int maxTranslation = 400;
    protected FavoritesGridView grid;
    private PressEvent dragController;
    /**
     * These two views exist only while the news layout is on: createNewsView builds both and
     * removeNewsView sets both back to null.
     */
    private View newsChannelTabView;
    private GridHoverScroller gridHoverScroller;

    private PageEventSubscriber busSubscriber;

    private StartPageController.PageScrollListener scrollListener;
    protected ObservableHorizontalScrollView scrollView;

    private FrameLayout rootLayout;
    private InterceptableFrameLayout container;
    private Context context;
    private NewsFlowPager newsMainView;

    /**
     * Height of the favorites container in the news layout, and the value maxOffset is derived
     * from.
     */
    private int containerHeight;
    /**
     * Last value read from SettingsManager.isNightMode(); it is passed to notifyDisplayChanged,
     * and updateNewsflowSetting notifies only when the value changes.
     */
    private boolean newsflowEnabled;

    /**
     * True between beginDrag and endDrag. It makes both idempotent and stops touches from being
     * forwarded to the news controller.
     */
    private boolean favoritesHidden;

	@Override
	public String getTitle(Context context) {
		return context.getResources().getString(R.string.startpage);
	}

    @Override
    public View createView(final LayoutInflater inflater, ViewGroup parent) {
        View favoritesPage = inflater.inflate(R.layout.favorites_view, parent, false);
        context = favoritesPage.getContext();
        rootLayout = (FrameLayout) favoritesPage.findViewById(R.id.favorites_root);
        container = (InterceptableFrameLayout) favoritesPage.findViewById(R.id.favorites_container);
        containerHeight = context.getResources().getDimensionPixelSize(R.dimen.drarino_favorite_container_height);
        grid = (FavoritesGridView) favoritesPage.findViewById(R.id.grid);
        grid.setItemListener(this);
        // In landscape the screen height and width readings are swapped before they reach the
        // grid; in portrait they pass as read.
        int width;
        int height;
        if (DeviceInfoUtils.isPortrait(context)) {
            width = DeviceInfoUtils.getScreenWidth(context);
            height = DeviceInfoUtils.getScreenHeight(context);
        } else {
            width = DeviceInfoUtils.getScreenHeight(context);
            height = DeviceInfoUtils.getScreenWidth(context);
        }

        grid.setAvailableWidths(width, height);
        grid.setGridAdapter(new FolderAdapter(parent.getContext()));

        // The subscriber captures this grid and stays registered until bindView.
        busSubscriber = new PageEventSubscriber(grid);
        EventDispatcher.register(busSubscriber);

        scrollView = (ObservableHorizontalScrollView) favoritesPage.findViewById(R.id.favorites_scroll_view);
        scrollView.setTag(R.id.start_page_view_scroll_view_item_tag_key);

        gridHoverScroller = new GridHoverScroller(grid, scrollView);

        final PageIndicatorView indicatorView = (PageIndicatorView) favoritesPage.findViewById(R.id.favorite_pager_indicator);
        indicatorView.setPageSource((PagableHorizontalScrollView) scrollView);

        // Must be set before applyNewsflowMode, because createNewsView passes it to
        // notifyDisplayChanged.
        newsflowEnabled = SettingsManager.getInstance().isNightMode();
        applyNewsflowMode();

        return favoritesPage;
    }

    private void updateNewsflowSetting() {
        boolean enabled = SettingsManager.getInstance().isNightMode();
        if (enabled != newsflowEnabled) {
            newsflowEnabled = enabled;
            if (newsMainView != null) {
                newsMainView.notifyDisplayChanged(enabled);
            }
        }
    }

    /**
     * Runs at creation and on every "newsflow_enable" change. The layout request afterwards lets
     * the resized container take effect.
     */
    private void applyNewsflowMode() {
        if (SettingsManager.getInstance().isNewsflowEnabled()) {
            enableNewsLayout();
        } else {
            disableNewsLayout();
        }
        rootLayout.requestLayout();
    }

    /**
     * Returns early if the news views already exist. The pager is added at index 0 so it sits
     * beneath the favorites container, and the tab strip is added last, on top.
     */
    private void createNewsView() {
        if (newsMainView != null) {
            return;
        }

        newsMainView = new NewsFlowPager(context);
        newsMainView.setId(R.id.news_main_view);
        final int tabHeight = context.getResources().getDimensionPixelSize(R.dimen.newsflow_tab_height);
        final int actionBarHeight = context.getResources().getDimensionPixelOffset(R.dimen.action_bar_height);

        newsChannelTabView = LayoutInflater.from(context).inflate(R.layout.news_channel_tab, rootLayout, false);
        newsChannelTabView.findViewById(R.id.news_channel_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventDispatcher.post(new AddNewsChannelEvent());
            }
        });
        final SlidingTabLayout tabLayout = (SlidingTabLayout) newsChannelTabView.findViewById(R.id.news_channel_tab);
        tabLayout.setTabViewResources(R.layout.newsflow_tab_indicator, android.R.id.text1);
        tabLayout.setDividerColor(context.getResources().getDimensionPixelSize(R.dimen.newsflow_tab_selected_indicator_width));
        tabLayout.setSelectedIndicatorColor(context.getResources().getDimensionPixelSize(R.dimen.newsflow_tab_selected_indicator_margin_bottom));
        newsMainView.setPagerListener(new NewsFlowPager.PagerListener() {
            // Fixed when the listener is built, so a later change to containerHeight does not
            // reach it.
            private int maxOffset = containerHeight - tabHeight;

            @Override
            public void onNewsModeChanged(boolean isVisible) {
                // A mode change jumps straight to progress 1 or 0, fully in or out of news, after
                // posting an animation update.
                EventDispatcher.post(new AnimationUpdateEvent(AnimationUpdateEvent.UpdateType.UPDATE));
                applyProgress(isVisible ? 1.0f : 0.0f);
            }

            @Override
            public void onDisplayChanged(boolean nightMode) {
                int resId = nightMode ? R.color.news_tab_indicator_color_night_mode : R.color.news_tab_indicator_color;
                tabLayout.setSelectedIndicatorColors(new int[]{context.getResources().getColor(resId)});
            }

            @Override
            public SlidingTabLayout getTabLayout() {
                return tabLayout;
            }

            @Override
            public void onSwipeProgress(int ppgWidth, float progress) {
                applyProgress(progress);
            }

            private void applyProgress(float progress) {
                // The listener gets the same pixel offset that is applied to the container; for
                // example, progress 0.5 with maxOffset 260 gives 130. It is skipped while no
                // listener is set through setListener3.
                if (scrollListener != null) {
                    scrollListener.onScrollChanged((int) (maxOffset * progress), true, true);
                }
                applyOffset((int) (maxOffset * progress));
            }

            // The container slides up by offset. distance is what is left before full news mode.
            // The activity keeps the action bar's room above the page in news mode and moves the
            // bar by tabHeight - distance (OperaMainActivity's scroll listener), so the tab strip
            // moves with it, right under the bar, and covers the container's last tabHeight.
            // Example: tabHeight 40, containerHeight 300 gives maxOffset 260. At progress 1,
            // distance is 0 and the tab strip sits at 0. At distance 60 the strip is at -20. From
            // distance 2 * tabHeight + actionBarHeight on, the tab strip is gone.
            private void applyOffset(int offset) {
                container.setTranslationY(-offset);

                // A running tab animation is cancelled so it cannot overwrite the translation set
                // below.
                newsChannelTabView.animate().cancel();
                final int distance = maxOffset - offset;
                if (distance <= tabHeight) {
                    newsChannelTabView.setTranslationY(0f);
                    newsChannelTabView.setVisibility(View.VISIBLE);
                } else if (distance < 2 * tabHeight + actionBarHeight) {
                    newsChannelTabView.setVisibility(View.VISIBLE);
                    newsChannelTabView.setTranslationY(tabHeight - distance);
                } else {
                    newsChannelTabView.setVisibility(View.GONE);
                }
            }
        });
        newsMainView.attach();
        // The display state is pushed right after attach, so the news pages start in the current
        // mode.
        newsMainView.notifyDisplayChanged(newsflowEnabled);
        rootLayout.addView(newsMainView, 0);
        rootLayout.addView(newsChannelTabView);

        // Decides, for each gesture on the favorites container, whether its events go to the
        // current news page's HeaderPullController.
        container.setInterceptTouchListener(new View.OnTouchListener() {
            private boolean forwarding;
            private HeaderPullController controller;
            private final GestureDetector gestureDetector = new GestureDetector(container.getContext(),
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            // A vertical distance of almost zero counts as not vertical and avoids
                            // dividing by zero.
                            if (Math.abs(distanceY) < 1e-7) {
                                return false;
                            }
                            // True when the scroll is at least as vertical as it is horizontal: dx
                            // 3, dy 10 gives 0.3 and is true, while dx 10, dy 3 gives about 3.3
                            // and is false.
                            return !(Math.abs(distanceX / distanceY) > Math.tan(Math.PI / 4));
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (newsMainView == null) {
                    return false;
                }
                // The detector sees every event, including the down, so it can judge the whole
                // gesture.
                boolean consumed = gestureDetector.onTouchEvent(event);
                boolean isDownEvent = false;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    NewsFlowPage currentPage = newsMainView.getCurrentPage();
                    if (currentPage != null) {
                        // The current page's view must be a NewsFlowContainer, or this cast
                        // throws. With no current page, the controller from the earlier
                        // gesture stays in place.
                        controller = ((NewsFlowContainer) currentPage.getView()).getController();
                    }
                    // Each new gesture starts without forwarding.
                    forwarding = false;
                    isDownEvent = true;
                }

                // A down always goes to the controller. Once a move is judged vertical, forwarding
                // stays on for the rest of the gesture, and horizontal moves go to no controller.
                // In drag mode nothing is forwarded.
                if (controller != null) {
                    if (favoritesHidden) {
                        return false;
                    }
                    if (isDownEvent) {
                        return controller.onTouch(v, event);
                    } else if (consumed) {
                        forwarding = true;
                        return controller.onTouch(v, event);
                    } else if (forwarding) {
                        return controller.onTouch(v, event);
                    }
                }
                return false;
            }
        });

        // Reserves a tabHeight band at the top of the news pager's content.
        newsMainView.setPadding(0, tabHeight, 0, 0);
    }

    private void removeNewsView() {
        if (newsMainView == null) {
            return;
        }

        // The listener is cleared before detach so that no progress callback reaches views that
        // are about to be nulled.
        newsMainView.setPagerListener(null);
        newsMainView.detach();
        rootLayout.removeView(newsMainView);
        rootLayout.removeView(newsChannelTabView);
        AdPoolManager.release();

        newsChannelTabView = null;
        newsMainView = null;
    }

    private void enableNewsLayout() {
        createNewsView();
        // News layout uses a 2 by 2 grid in a container of fixed height; the layout without news
        // uses a 3 by 3 grid at full height.
        grid.setGridSize(2, 2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.height = containerHeight;
        container.setLayoutParams(layoutParams);
    }

    private void disableNewsLayout() {
        grid.setGridSize(3, 3);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        container.setLayoutParams(layoutParams);
        removeNewsView();
    }

    private void showNewsView() {
        if (newsMainView != null) {
            newsMainView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNewsView() {
        if (newsMainView != null) {
            newsMainView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setListener3(StartPageController.PageScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void setView(View favoritesPage) {
        // Must run before any long-click, since the item callbacks pass dragController to the
        // grid.
        dragController = PressEvent.create(grid, (DragLayer) favoritesPage.getRootView().findViewById(R.id.drag_area));
        dragController.setDragListener(this);
    }

    @Override
    public void bindView(View favoritesPage) {
        // Needs setView to have run first, because the release below dereferences dragController.
        // setBounds and setPosition check the nulled scrollView afterwards.
        EventDispatcher.unregister(busSubscriber);
        busSubscriber = null;
        gridHoverScroller = null;
        dragController.release(grid);
        dragController = null;
        if (grid != null) {
            grid.setGridAdapter((FolderAdapter) null);
        }
        grid = null;
        scrollView = null;
    }

    @Override
    public void onResume() {
        if (newsMainView != null) {
            // Reports news page views on resume when the news layout is present.
            newsMainView.reportPageViews();
        }
    }

    @Override
    public void onPause() {
        if (newsMainView != null) {
            newsMainView.onResume();
        }
    }

    @Override
    public void onDragStart(PressEvent dragController, Object item, View view, float touchX, float touchY) {
        // Each drag callback is passed unchanged to the hover scroller, which exists only until
        // bindView.
        gridHoverScroller.onDragStart(dragController, item, view, touchX, touchY);
    }

    @Override
    public void onDragEnd(PressEvent dragController, Object item, View view) {
        gridHoverScroller.onDragEnd(dragController, item, view);
    }

    @Override
    public void onDragDrop(PressEvent dragController, Object item, View view) {
        gridHoverScroller.onDragDrop(dragController, item, view);
    }

    @Override
    public void onDragMove(PressEvent dragController, Object item, View view, float touchX, float touchY) {
        gridHoverScroller.onDragMove(dragController, item, view, touchX, touchY);
    }

    @Override
    public void onDragCancel(PressEvent dragController, Object item, View view, float touchX, float touchY) {
        gridHoverScroller.onDragCancel(dragController, item, view, touchX, touchY);
    }

    @Override
    public void onDragFinish(PressEvent dragController, Object item, View view) {
        gridHoverScroller.onDragFinish(dragController, item, view);
    }

    private void beginDrag() {
        // The guard makes repeated edit-mode events harmless. It disables interaction elsewhere
        // over the bus, freezes folder preview relayout and hides the news with INVISIBLE, so the
        // layout keeps its space.
        if (!favoritesHidden) {
            favoritesHidden = true;
            EventDispatcher.post(new InteractionEnabledEvent(false));
            grid.setEditMode(true);
            FolderPreviewLayout.setSuppressRelayout(true);
            hideNewsView();
        }
    }

    private void endDrag() {
        // Undoes beginDrag, ends the drag on the controller and appends the add item to the root
        // folder, whose cast to FavoritesPager throws if it is any other type. The flag is cleared
        // last.
        if (favoritesHidden) {
            grid.setEditMode(false);
            FolderPreviewLayout.setSuppressRelayout(false);
            dragController.finishDrag();
            ((FavoritesPager) FavoriteManager.getInstance().getRootFolder()).appendAddItem();
            EventDispatcher.post(new InteractionEnabledEvent(true));
            showNewsView();
            favoritesHidden = false;
        }
    }

    @Override
    public void onItemClick(View view, BaseGridItem item) {
        item.activate();
    }

    @Override
    public void onItemLongClick(View view, BaseGridItem item) {
        grid.onItemPressed(view, item, dragController);
    }

    @Override
    public void onItemDrag(View view, BaseGridItem item) {
        grid.onItemPressed(view, item, dragController);
    }

	@Override
	public int getCount2() {
		return 1;
	}

	@Override
	public PageIndicator getHeader() {
		return null;
	}

    @Override
    public void setBounds(int min, int max) {
        // Scrolls to min unless min equals max and the view is already at or past max: with min =
        // max = 100, scrollY 120 stays put and scrollY 50 goes to 100.
        if (scrollView != null && (min != max || scrollView.getScrollY() < max)) {
            scrollView.scrollTo(scrollView.getScrollX(), min);
        }
    }

    @Override
    public void setPosition(int position) {
        if (scrollView == null) {
            return;
        }
        View root = scrollView.getChildAt(0);
        if (root == null) {
            return;
        }
        // Top padding becomes position. If it shrank, for example from 200 to 150, the view
        // scrolls by -50; otherwise scroll listeners are fired with unchanged coordinates.
        int oldPadding = root.getPaddingTop();
        root.setPadding(root.getPaddingLeft(), position, root.getPaddingRight(), root.getPaddingBottom());
        position -= oldPadding;
        if (position < 0) {
            scrollView.scrollBy(0, position);
        } else {
            scrollView.dispatchScrollChanged(scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getScrollX(), scrollView.getScrollY());
        }
    }

    @Override
	public ObservableHorizontalScrollView getController() {
		return this.scrollView;
	}

    @Override
    public void refresh() {
        if (newsMainView != null) {
            newsMainView.refresh();
        }
    }

    /**
     * Holds the grid passed at creation, so removals keep reaching that grid even after the page
     * field is nulled.
     */
    class PageEventSubscriber {

        private final FavoritesGridView grid;

        public PageEventSubscriber(FavoritesGridView grid) {
            this.grid = grid;
        }

        @Subscribe
        public void onFavoriteDelete(FavoriteDeleteEvent event) {
            // Only BaseGridItem entries are removed from the grid.
            if (event.entry instanceof BaseGridItem) {
                grid.removeItem(event.entry);
            }
        }

        @Subscribe
        public void onGridEditMode(FlagHolder3 holder) {
            if (holder.flag) {
                beginDrag();
            } else {
                endDrag();
            }
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent settingChangedEvent) {
            // Only the newsflow_enable key rebuilds the layout; other settings are ignored.
            if (settingChangedEvent.key.equals("newsflow_enable")) {
                applyNewsflowMode();
            }
        }

        @Subscribe
        public void onNightModeChanged(NightModeState state) {
            updateNewsflowSetting();
        }
    }

}
