/*
 * A browser's bottom bar view that turns button taps into posted events (back, forward, reload,
 * stop, home, new tab, menu) and switches between a start-page layout and a browsing layout. It
 * also picks one of four content tabs by hiding and showing fragments, and slides itself in or
 * out. onFinishInflate wires the listeners, registers the EventHandler with EventDispatcher and
 * selects the start page tab. bindTabManager must run before any tap or event that reaches
 * tabManager. Visibility comes from flags combined in shouldShow(). animateVisibility applies a
 * change only when that result differs from navVisibleState, and pushHeight reports the resulting
 * height to the tab manager.
 */
package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.UserFeedbackUtils;
import com.opera.android.utilities.ViewUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.opera.android.favorites.FavoritesChangedEvent;
import unnamed.NewTabEvent;
import unnamed.SlideEvent;
import unnamed.OmniBarInitEvent;
import unnamed.HistoryNavigation;
import unnamed.ReloadEvent;
import unnamed.Tab;
import unnamed.TabLoadEvent;
import unnamed.IndexHolder;
import unnamed.TabVisibilityEvent;
import unnamed.TabManager;
import unnamed.TabActiveEvent;
import unnamed.TabRemoveEvent;
import unnamed.TabFocusEvent;
import unnamed.AnchoredPopup;
import unnamed.MenuPopup;
import unnamed.FlagHolder3;
import unnamed.PageEvent;
import unnamed.TaskFragment;
import unnamed.VideoFragment;
import unnamed.UserCenterManager;
import unnamed.UserCenterLoginFragment;
import unnamed.UserCenterFragment;
import unnamed.EventLogger;
import unnamed.NewsVisibilityEvent;
import unnamed.Subscribe;
import unnamed.BarVisibilityEvent;
import unnamed.NavStackViews;
import unnamed.MenuOpenEvent;
import unnamed.StopEvent;
import unnamed.FavoritesEvent;
import unnamed.GestureEnabledEvent;

public class BottomNavigationBar extends NightModeFrameLayout implements View.OnClickListener, View.OnLongClickListener {

  /**
   * Bar height in pixels; it is both the slide distance in animateVisibility and the height
   * pushHeight reports while the bar should show.
   */
  protected final int portraitHeight = getResources().getDimensionPixelSize(
    R.dimen.bottom_navigation_bar_height_portrait);
  private View mainUiLayout;
  private View barLayout;
  private View backButton;
  private View preloadButton;
  private View stopButton;
  /**
   * Alpha fade-in of the preload button. It is non-null only while running; taps and preload
   * cancellation end it early, which jumps the alpha to 1.
   */
  private Animator preloadAnimator;
  private final int preloadAlphaDuration = getResources().getInteger(R.integer.preload_btn_alpha_anim_duration);
  /**
   * Non-null only while the glow runs; its end listener clears it again.
   */
  private Animator tabGlowAnimator;

  protected TabManager tabManager;
  private Dimmer dimmer;
  /**
   * True only while the keyboard is reported shown in ADJUST_RESIZE mode; while true, shouldShow()
   * is false.
   */
  protected boolean imeShowing;
  private boolean hideEnabled;
  private boolean transientHidden;
  private boolean startPageActive;

  /**
   * Last visibility applied by animateVisibility. It starts false, so a first call while
   * shouldShow() is false does nothing.
   */
  private boolean navVisibleState;

  /**
   * Non-null while a slide runs, so isShownNow() reports false mid-slide even when the view is
   * VISIBLE.
   */
  private ViewPropertyAnimator slideAnimator;
  protected boolean shown;
  private View reloadButton;
  private View forwardButton;

  /**
   * Maps tab button view ids to their fragments. The keys double as view ids when marking the
   * selected button, and the start-page entry holds the existing browser fragment rather than a
   * new one.
   */
  private Map<Integer, Fragment> fragments;
  /**
   * View id of the selected tab button; -1 only until onFinishInflate selects the start page.
   */
  private int currentTab = -1;

  public BottomNavigationBar(Context context) {
    super(context);
  }

  public BottomNavigationBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    mainUiLayout = findViewById(R.id.bottom_navigation_bar_layout_main_ui);
    barLayout = findViewById(R.id.bottom_navigation_bar_layout);
    backButton = findViewById(R.id.bottom_navigation_bar_back_button);
    reloadButton = findViewById(R.id.bottom_navigation_bar_reload_button);
    forwardButton = findViewById(R.id.bottom_navigation_bar_forward_button);
    preloadButton = findViewById(R.id.bottom_navigation_bar_preload_button);
    stopButton = findViewById(R.id.bottom_navigation_bar_stop_button);
    findViewById(R.id.exit_favorite_manage_mode).setOnClickListener(this);
    dimmer = (Dimmer) findViewById(R.id.bottom_navigation_bar_dimmer);
    // The padding views get this listener too: onClick treats the left padding as back and the
    // right padding as the menu button.
    View[] views = { backButton, reloadButton, forwardButton, preloadButton, stopButton,
      findViewById(R.id.bottom_navigation_bar_home_button),
      findViewById(R.id.bottom_navigation_bar_tab_button),
      findViewById(R.id.bottom_navigation_bar_opera_menu_button),
      findViewById(R.id.bottom_navigation_bar_left_padding),
      findViewById(R.id.bottom_navigation_bar_right_padding),
      findViewById(R.id.bottom_navigation_bar_startpage),
      findViewById(R.id.bottom_navigation_bar_video),
      findViewById(R.id.bottom_navigation_bar_task),
      findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui),
        findViewById(R.id.bottom_navigation_bar_usercenter)};

    // Sized for the four tab buttons that selectTab handles.
    fragments = new HashMap<Integer, Fragment>(4);

    for (View view : views) {
      view.setOnClickListener(this);
    }

    // A long press on back or forward opens the navigation history popup through onLongClick.
    View[] viewsLong = { backButton, forwardButton };
    for (View view : viewsLong) {
      view.setOnLongClickListener(this);
    }

    // The subscriber comes from createListener, so a subclass can supply its own EventHandler
    // subclass.
    EventDispatcher.register(createListener(), EventDispatcher.Group.Main);
    EventDispatcher.post(new OmniBarInitEvent());
    updateMenuIcon();

    // currentTab is still -1 here, so the same-tab early return in selectTab cannot skip this
    // first selection.
    selectTab(R.id.bottom_navigation_bar_startpage);
  }

  /**
   * Picks one of four icons: private mode or not, each with or without the unseen-feedback badge.
   * It is called again whenever feedback status or the private_mode setting changes.
   */
  private void updateMenuIcon() {
    boolean private_mode = SettingsManager.getInstance().isPrivateMode();
    boolean hasNews = UserFeedbackUtils.hasUnseenUserFeedback();

    ImageView theView = (ImageView) findViewById(R.id.bottom_navigation_bar_opera_menu_button);
    if (private_mode) {
      theView.setImageResource(hasNews ? R.drawable.bottom_navigation_bar_menu_new_button_private :
        R.drawable.bottom_navigation_bar_menu_button_private);
    } else {
      theView.setImageResource(hasNews ? R.drawable.bottom_navigation_bar_menu_new_button :
        R.drawable.bottom_navigation_bar_menu_button);
    }
  }

  protected EventHandler createListener() {
    return new EventHandler();
  }

  /**
   * Stores the manager, then refreshes the tab count, the layouts and buttons, and the
   * startPageActive flag from the current tab's URL.
   */
  public void bindTabManager(TabManager tabManager) {
    this.tabManager = tabManager;
    setTabCount(this.tabManager.getTabCount());
    updateVisibility();
    setStartPageActive(UrlUtils.isStartpageUrl(this.tabManager.getCurrentTab().getUrl()));
  }

  /**
   * shouldShow() needs hideEnabled to be true, so the bar stays hidden until this is enabled. The
   * change is applied without animation.
   */
  public void setHideEnabled(boolean enabled) {
    if (hideEnabled == enabled) {
      return;
    }
    hideEnabled = enabled;
    animateVisibility(false);
  }

  /**
   * Unlike refreshShown, this always re-evaluates visibility and never animates.
   */
  public void setShown(boolean shown) {
    this.shown = shown;
    animateVisibility(false);
  }

  public void playTabGlow() {
    // Ending an old glow runs its end listener, which hides the glow view and clears the field
    // before the new animator is stored.
    if (tabGlowAnimator != null) {
      tabGlowAnimator.end();
    }
    final View glowView = findViewById(R.id.bottom_navigation_bar_tab_glow);
    tabGlowAnimator = AnimatorInflater.loadAnimator(getContext(), R.animator.tab_glow_fade);
    tabGlowAnimator.setTarget(glowView);
    tabGlowAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        ViewUtils.setVisibility(glowView, INVISIBLE);
        tabGlowAnimator = null;
      }
    });
    glowView.setVisibility(VISIBLE);
    tabGlowAnimator.start();
  }

  public void onClick(View view) {
    final int id = view.getId();
    // Ends a running preload fade so the button is at full alpha before the tap is handled.
    if (preloadButton.isEnabled()) {
      if (preloadAnimator != null)
        preloadAnimator.end();
    }
    final Tab currentTab = tabManager.getCurrentTab();
    if (id == R.id.bottom_navigation_bar_back_button ||
      id == R.id.bottom_navigation_bar_left_padding) {
      // If the activity had a waiting placeholder to hide, the tap only hides it. The early return
      // also skips the event log at the end.
      if (SystemUtil.getActivity().hideWaitingPlaceholder()) {
        return;
      }
      currentTab.stopLoading();
      EventDispatcher.post(new StopEvent(false));
      EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.BACK));
    } else if (id == R.id.bottom_navigation_bar_reload_button) {
      EventDispatcher.post(new ReloadEvent());
    } else if (id == R.id.bottom_navigation_bar_forward_button) {
      EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.FORWARD));
    } else if (id == R.id.bottom_navigation_bar_preload_button) {
      EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.FORWARD));
    } else if (id == R.id.bottom_navigation_bar_stop_button) {
      currentTab.stopLoading();
      EventDispatcher.post(new StopEvent(false));
    } else if (id == R.id.bottom_navigation_bar_home_button) {
      // Home stops loading, asks for favorites at this tab's position, then sets the tab's
      // progress to 1.
      currentTab.stopLoading();
      EventDispatcher.post(new StopEvent(false));
      EventDispatcher.post(new FavoritesEvent(currentTab.getPosition()));
      currentTab.setProgress(1);
    } else if (id == R.id.bottom_navigation_bar_tab_button) {
      EventDispatcher.post(new NewTabEvent());
    } else if (id == R.id.bottom_navigation_bar_opera_menu_button
      || id == R.id.bottom_navigation_bar_right_padding
      || id == R.id.bottom_navigation_bar_opera_menu_button_in_main_ui) {
      EventDispatcher.post(new MenuOpenEvent());
    } else if (id == R.id.exit_favorite_manage_mode) {
      // Posts manage-mode-off; EventHandler.onFavoritesManageMode receives it and plays the
      // leaving animation.
      EventDispatcher.post(new FlagHolder3(false));
    }else if (id == R.id.bottom_navigation_bar_startpage ||
            id == R.id.bottom_navigation_bar_video ||
            id == R.id.bottom_navigation_bar_task ||
            id == R.id.bottom_navigation_bar_usercenter) {
      selectTab(id);
    }

    // Every other tap is logged with the view id of the tapped button.
    EventLogger.logId(EventLogger.Scope.UI, id);
  }

  public boolean showBackPopup() {
    return showPopup(true, findViewById(R.id.bottom_navigation_bar_back_button));
  }

  /**
   * Returns false when there is no history in the requested direction. Otherwise it shows the
   * history popup anchored to the given view and returns true.
   */
  private boolean showPopup(boolean back, final View anchor) {
    final Tab currentTab = tabManager.getCurrentTab();
    if (!NavStackViews.isNavAvailable(currentTab, back)) {
      return false;
    }

    final int intrusion = getResources()
      .getDimensionPixelSize(R.dimen.bottom_navigation_bar_navstack_intrusion);
    final Context context = getContext();
    final MenuPopup menu = NavStackViews.createNavStackPopup(context, currentTab, back,
      new AnchoredPopup.AnchorRectProvider() {
        @Override
        public Rect getRect() {
          // The popup's anchor rectangle is the anchor's screen rect with its top edge moved down
          // by the navstack intrusion dimension.
          Rect r = MenuPopup.getScreenRect(anchor);
          r.top += intrusion;
          return r;
        }
      });
    // The view's context must be an OperaMainActivity, or this cast throws. Any open menu is
    // hidden before the popup is shown.
    OperaMainActivity opera = (OperaMainActivity) context;
    opera.hideCurrentMenu();
    opera.showPopupMenu(menu);
    return true;
  }

  public boolean onLongClick(View view) {
    int id = view.getId();
    boolean backLongPress = id == R.id.bottom_navigation_bar_back_button;
    if (backLongPress || id == R.id.bottom_navigation_bar_forward_button) {
      showPopup(backLongPress, view);
      // Back and forward long presses are always consumed, even when showPopup finds no history
      // and shows nothing.
      return true;
    }
    return false;
  }

  private void setTabCount(int count) {
    ((TextView) findViewById(R.id.bottom_navigation_bar_tab_count)).setText("" + count);
  }

  /**
   * Defaults to true when the activity query throws, so the start-page layout wins on failure.
   */
  private boolean checkOnStartPage(){
    boolean isOnStartPage = true;
    try{
      isOnStartPage = SystemUtil.getActivity().isOnStartPage();
    }catch(Exception e) {
      e.printStackTrace();
    }
    return isOnStartPage;
  }

  protected void updateVisibility() {
    final Tab currentTab = tabManager.getCurrentTab();

    // The start-page layout is used only when the activity is on the start page and the current
    // tab is not secure.
    boolean isStartPage = checkOnStartPage() && !currentTab.isSecure();
    mainUiLayout.setVisibility(isStartPage ? VISIBLE : GONE);
    barLayout.setVisibility(isStartPage ? GONE : VISIBLE);
    // On the start page the selected tab is kept; elsewhere the start page tab is selected.
    selectTab(isStartPage ? this.currentTab : R.id.bottom_navigation_bar_startpage);

    updateButtonStates();
  }

  /**
   * Hides every fragment created so far, then shows the target or adds it on first visit, marks
   * its button selected and commits it all in one transaction.
   */
  protected void selectTab(final int tab) {
    if (currentTab == tab) {
      return ;
    }

    // A user center tap while logged out opens the login screen and returns before currentTab
    // changes, so the previous tab stays selected.
    if (tab == R.id.bottom_navigation_bar_usercenter) {
      UserCenterManager um = UserCenterManager.getInstance();
      if (!um.isLoggedIn()) {
        new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.MINE_PAGE).postAddEvent();
        return;
      }
    }

    currentTab = tab;
    FragmentManager fm = SystemUtil.getActivity().getSupportFragmentManager();
    FragmentTransaction transaction = fm.beginTransaction();
    // Runs before the target is put into the map, so a fragment recorded for the first time in
    // this call is not hidden by it.
    for (Fragment everyFragment : fragments.values()) {
      transaction.hide(everyFragment);
    }

    switch (tab) {
      case R.id.bottom_navigation_bar_video:
        {
          Fragment containerFragment = fragments.get(tab);
          if (containerFragment == null) {
           VideoFragment thefragment = new VideoFragment();
           transaction.add(R.id.fragment_content, thefragment);
           fragments.put(tab, thefragment);
          } else {
            transaction.show(containerFragment);
          }
      }
      break;
      case R.id.bottom_navigation_bar_startpage:
        {
         Fragment containerFragment = fragments.get(tab);
          if (containerFragment == null) {
            // On the first start-page selection, the fragment already present under
            // browser_fragment is recorded rather than added.
            Fragment browser = fm.findFragmentById(R.id.browser_fragment);
            fragments.put(tab, browser);
          } else {
            transaction.show(containerFragment);
          }
      }
      break;
      case R.id.bottom_navigation_bar_task:
        {
          Fragment containerFragment = fragments.get(tab);
          if (containerFragment == null) {
            TaskFragment theFragment = new TaskFragment();
            transaction.add(R.id.fragment_content, theFragment);
            fragments.put(tab, theFragment);
          } else {
            transaction.show(containerFragment);
          }
        }
        break;
      case R.id.bottom_navigation_bar_usercenter:
        {
          Fragment containerFragment = fragments.get(tab);
          if (containerFragment == null) {
            UserCenterFragment theFragment = new UserCenterFragment();
            transaction.add(R.id.fragment_content, theFragment);
            fragments.put(tab, theFragment);
          } else {
            transaction.show(containerFragment);
          }
        }
        break;
    }

    // Only buttons whose tab has a map entry get their selected state set. For example, after the
    // start page and video, choosing task adds TaskFragment, selects task and deselects the other
    // two.
    Set<Integer> keys = fragments.keySet();

    for(int everyKey : keys) {
      View vTab = findViewById(everyKey);
      if(everyKey == tab) {
        vTab.setSelected(true);
      } else {
        vTab.setSelected(false);
      }
    }

    transaction.commit();
  }

  /**
   * Chooses one of three button sets. A secure tab with a non-empty thumbnail URL that is not an
   * internal UI URL shows only stop. News mode shows reload plus the news home icon. Otherwise
   * forward and the start home icon are shown.
   */
  protected void updateButtonStates() {
    final Tab currentTab = tabManager.getCurrentTab();
    boolean isSecure = currentTab.isSecure();
    backButton.setEnabled(currentTab.canGoBack());
    if(isSecure && !TextUtils.isEmpty(currentTab.getThumbnailUrl()) &&
      !UrlUtils.isInternalUiUrl(currentTab.getThumbnailUrl())) {
      reloadButton.setEnabled(false);
      reloadButton.setVisibility(INVISIBLE);
      forwardButton.setEnabled(false);
      forwardButton.setVisibility(INVISIBLE);
      preloadButton.setEnabled(false);
      ViewUtils.setVisibility(preloadButton, INVISIBLE);
      stopButton.setEnabled(true);
      stopButton.setVisibility(VISIBLE);
    } else {
      if (SystemUtil.getActivity().isNewsMode()) {
        reloadButton.setEnabled(true);
        reloadButton.setVisibility(VISIBLE);
        forwardButton.setEnabled(false);
        forwardButton.setVisibility(INVISIBLE);
        preloadButton.setEnabled(false);
        ViewUtils.setVisibility(preloadButton, INVISIBLE);
        stopButton.setEnabled(false);
        stopButton.setVisibility(INVISIBLE);
        ViewUtils.setVisibility(findViewById(R.id.start_home), INVISIBLE);
        ViewUtils.setVisibility(findViewById(R.id.news_mode_home), VISIBLE);
      } else {
        reloadButton.setEnabled(false);
        reloadButton.setVisibility(INVISIBLE);
        stopButton.setEnabled(false);
        stopButton.setVisibility(INVISIBLE);
        forwardButton.setEnabled(currentTab.canGoForward());
        forwardButton.setVisibility(VISIBLE);
        // With the ternary taken after ||, the preload button is enabled and visible only when the
        // tab cannot go forward and is private. For example, canGoForward false with isPrivate
        // true gives enabled and VISIBLE.
        preloadButton.setEnabled(currentTab.canGoForward() ||
          (!currentTab.isPrivate()) ? false : true);
        ViewUtils.setVisibility(preloadButton, (currentTab.canGoForward() ||
          (!currentTab.isPrivate()) ? INVISIBLE : VISIBLE));
        ViewUtils.setVisibility(findViewById(R.id.start_home), VISIBLE);
        ViewUtils.setVisibility(findViewById(R.id.news_mode_home), INVISIBLE);
      }
    }
  }

  /**
   * Example: hideEnabled, shown and transientHidden are true and imeShowing is false. With
   * startPageActive false this returns false; with startPageActive true it returns true, so the
   * start page overrides transient hiding.
   */
  protected boolean shouldShow() {
    return hideEnabled && shown && !imeShowing &&
      (startPageActive || !transientHidden);
  }

  boolean isShownNow() {
    return getVisibility() == VISIBLE && slideAnimator == null;
  }

  protected void animateVisibility(boolean animate) {
    final boolean show = shouldShow();
    // Unchanged targets return here, so repeated calls never restart a running slide.
    if (navVisibleState == show) {
      return;
    }
    navVisibleState = show;
    if (slideAnimator != null) {
      slideAnimator.cancel();
      slideAnimator = null;
    }

    final MarginLayoutParams layoutParams = (MarginLayoutParams)getLayoutParams();

    if (animate) {
      final int y = (int)getTranslationY();
      final int end = portraitHeight;
      int startY, endY;
      if (show) {
        // A slide starts from the current offset when one is left over. Example with
        // portraitHeight 150: a hide stopped at y=60 and then a show slides 60 to 0, while a show
        // from y=0 starts at 150.
        startY = y == 0 ? end : y;
        endY = 0;
      } else {
        // A hide from a full offset (y equals 150) first snaps to 0 so the slide covers the whole
        // height.
        startY = y == end ? 0 : y;
        endY = end;
      }
      setTranslationY(startY);
      slideAnimator = animate()
        .setDuration(getResources().getInteger(R.integer.bottom_navigation_bar_anim_duration))
        .translationY(endY);
      // When the slide ends, a show pushes the height and posts the visibility event, while a hide
      // sets GONE. Both restore the top margin and hide the dimmer.
      slideAnimator.setListener(new AnimatorListenerAdapter() {
        public void onAnimationEnd(Animator animation) {
          slideAnimator = null;
          if (show) {
            pushHeight();
            EventDispatcher.post(new BarVisibilityEvent(show));
          } else {
            ViewUtils.setVisibility(BottomNavigationBar.this, GONE);
          }
          layoutParams.topMargin = 0;
          setLayoutParams(layoutParams);
          dimmer.hide(OperaMainActivity.getDummyActionDimmerListener());
        }
      });
      // During the slide the top margin is -portraitHeight and the dimmer is shown; the end
      // listener undoes both.
      layoutParams.topMargin = -end;
      setLayoutParams(layoutParams);
      setVisibility(VISIBLE);
      dimmer.show(OperaMainActivity.getDummyActionDimmerListener());
      slideAnimator.start();
      // A hide is announced when the slide starts; a show is announced only once it finishes.
      if (!show) {
        EventDispatcher.post(new BarVisibilityEvent(show));
      }
    } else {
      // Without animation the state is applied at once, and pushHeight and the visibility event
      // follow right away.
      if (show) {
        layoutParams.topMargin = 0;
        setTranslationY(0);
        setVisibility(VISIBLE);
      } else {
        ViewUtils.setVisibility(BottomNavigationBar.this, GONE);
      }
      pushHeight();

      setLayoutParams(layoutParams);
      dimmer.hide(OperaMainActivity.getDummyActionDimmerListener());

      EventDispatcher.post(new BarVisibilityEvent(show));
    }
  }

  /**
   * Always animated, whatever the animation setting.
   */
  public void setTransientHidden(boolean hidden) {
    transientHidden = hidden;
    animateVisibility(true);
  }

  /**
   * Only stores the flag; it takes effect at the next animateVisibility or pushHeight.
   */
  public void setStartPageActive(boolean active) {
    startPageActive = active;
  }

  /**
   * Hands portraitHeight, or 0 when the bar should not show, to tabManager.selectTab.
   */
  public void pushHeight() {
    final int height = shouldShow() ? portraitHeight : 0;
    tabManager.selectTab(height);
  }

  /**
   * Does nothing when unchanged. It animates only when showing with animations enabled in
   * settings, so enabled=false always hides at once.
   */
  public void refreshShown(boolean enabled) {
    if (shown == enabled)
      return;
    shown = enabled;
    SettingsManager sm = SettingsManager.getInstance();
    boolean shouldShowBar = shown && sm.isAnimationEnabled();
    animateVisibility(shouldShowBar);
  }

  /**
   * Entering (true): layout fades 1 to 0 and the exit button slides from bar height to 0. Leaving
   * reverses both. At the end the layout is INVISIBLE and the button VISIBLE, or the bar shows
   * the layout that updateVisibility picks for the page and the button GONE.
   */
  private void animateFavoritesMode(final boolean state) {
    final View layout = findViewById(R.id.bottom_navigation_bar_layout);
    final View exitButton = findViewById(R.id.exit_favorite_manage_mode);
    final int time = getResources().getInteger(R.integer.favorites_anim_duration);
    layout.clearAnimation();
    exitButton.clearAnimation();
    float a = state ? 1f : 0f;
    layout.setAlpha(a);
    layout.animate()
      .setDuration(time)
      .alpha(1f - a)
      .start();
    // The exit button is made visible before both slides, so the leaving slide can be seen before
    // it becomes GONE.
    ViewUtils.setVisibility(exitButton, VISIBLE);
    float translationStart = state ? getHeight() : 0;
    exitButton.setTranslationY(translationStart);
    exitButton.animate()
      .setDuration(time)
      .translationY(getHeight() - translationStart)
      .setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // Leaving calls updateVisibility to restore whichever layout fits the current page.
          if (state) ViewUtils.setVisibility(layout, INVISIBLE); else updateVisibility();
          ViewUtils.setVisibility(exitButton, state ? VISIBLE : GONE);
        }
      }).start();
  }

  public void onBarShown() {}

  public void onBarHidden() {}

  public class EventHandler {
    protected EventHandler() {}

    @Subscribe
    public void onTabCountChanged(IndexHolder event) {
      // The event's value is shown as the tab count text.
      setTabCount(event.value);
    }

    @Subscribe
    public void onNavigationChanged(TabActiveEvent event) {
      // Only refreshes when the event carries a tab that is loading.
      if (event.tab != null && event.tab.isLoading())
        updateVisibility();
    }

    @Subscribe
    public void onTabChanged(TabLoadEvent event) {
      if (event.tab != null && event.tab.isLoading()) {
        updateVisibility();
      }
    }

    @Subscribe
    public void onRefreshEvent(NewsVisibilityEvent event) {
      updateVisibility();
    }

    @Subscribe
    public void onPreloadReady(TabFocusEvent event) {
      if (event.tab != null && event.tab.isLoading()) {
        // An already enabled button means the fade was handled, so this returns. Otherwise, if the
        // refresh enables it, it fades in from alpha 0 to 1.
        if (preloadButton.isEnabled())
          return;
        updateVisibility();
        if (preloadButton.isEnabled()) {
          preloadAnimator = ObjectAnimator
            .ofFloat(preloadButton, "alpha", 0f, 1f)
            .setDuration(preloadAlphaDuration);
          preloadAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              preloadAnimator = null;
            }
          });
          preloadAnimator.start();
        }
      }
    }

    @Subscribe
    public void onPreloadCancelled(TabRemoveEvent event) {
      if (event.tab != null && event.tab.isLoading()) {
        // The fade is ended first, jumping it to alpha 1, before updateVisibility may disable the
        // button.
        if (preloadButton.isEnabled()) {
          if (preloadAnimator != null) {
            preloadAnimator.end();
          }
        }
        updateVisibility();
      }
    }

    @Subscribe
    public void onKeyboardModeChanged(GestureEnabledEvent event) {
      // The keyboard counts as showing only in ADJUST_RESIZE mode; in other modes imeShowing is
      // forced false.
      if (IMEController.getKeyboardMode() == IMEController.KeyboardMode.ADJUST_RESIZE) {
        imeShowing = event.enabled;
      } else {
        imeShowing = false;
      }
      if (imeShowing) {
        // imeShowing is already true, so pushHeight reports 0 and the bar hides without animation.
        pushHeight();
        animateVisibility(false);
      } else {
        // Re-showing is posted to the view's queue and animates only when animations are enabled
        // and shown is set.
        post(new Runnable() {
          public void run() {
            SettingsManager sm = SettingsManager.getInstance();
            boolean animate = sm.isAnimationEnabled() && shown;
            animateVisibility(animate);
          }
        });
      }
    }

    @Subscribe
    public void onTabGlowRequested(FavoritesChangedEvent ev) {
      // The glow plays only while the bar should be shown.
      if (shouldShow()) {
        playTabGlow();
      }
    }

    @Subscribe
    public void onUrlChanged(TabVisibilityEvent event) {
      // URL changes whose thumbnail URL is an internal UI URL are ignored.
      if ((event.tab != null) && !UrlUtils.isInternalUiUrl(event.tab.getThumbnailUrl())) {
        updateVisibility();
      }
    }

    @Subscribe
    public void onFavoritesManageMode(FlagHolder3 event) {
      animateFavoritesMode(event.flag);
    }

    @Subscribe
    public void onSlideRequested(SlideEvent event) {
      setStartPageActive(event.startPageActive);
      // An immediate slide request is applied without animation.
      animateVisibility(!event.immediate);
    }

    @Subscribe
    public void onUserFeedbackReplyChanged(UserFeedbackUtils.UserFeedbackReplyStatusChangedEvent ev) {
      updateMenuIcon();
    }

    @Subscribe
    public void onSettingChanged(SettingChangedEvent ev) {
      if (ev.key.equals("private_mode")) {
        updateMenuIcon();
      }
    }

    @Subscribe
    public void onPageSelected(PageEvent event) {
      // Page sources other than these four leave the selection unchanged.
      switch (event.source) {
        case START_PAGE:
          selectTab(R.id.bottom_navigation_bar_startpage);
          break;
        case VIDEO_PAGE:
          selectTab(R.id.bottom_navigation_bar_video);
          break;
        case TASK_PAGE:
          selectTab(R.id.bottom_navigation_bar_task);
          break;
        case USERCENTER_PAGE:
          selectTab(R.id.bottom_navigation_bar_usercenter);
          break;
      }
    }
  }
}
