/*
 * A web view that adjusts its top margin and Y translation to follow the action bar. Content sits
 * below the bar when the bar is shown, and uses the full height when the bar is hidden or
 * fullscreen is on. onScrollChanged records the scroll direction. When the finger lifts, a
 * downward drag after a DOWN scroll shows the bar, and an upward drag after an UP scroll hides it.
 * EventDispatcher events for fullscreen, scroll requests, tab activation and action bar changes
 * re-sync the margin through scheduleBarUpdate. The handler registered in the constructor stays
 * registered until unregisterListener runs.
 */
package com.opera.android.browser.webview;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.opera.base.ThreadUtils;

import unnamed.FullscreenEvent;
import unnamed.MessageEvent2;
import unnamed.ScrollRequestEvent;
import unnamed.Subscribe;
import unnamed.TabActiveEvent;

public abstract class AutoBarWebView extends NightModeWebView {

    enum ScrollDirection {
        STOP, UP, DOWN;
    }

    private ActionBar actionBar;
    private AutoBarEventHandler eventHandler2;
    private boolean autoHideEnabled;
    private BrowserFragment browserFragment;
    private float touchDownY;
    private ScrollDirection scrollDirection;
    private int actionBarHeight;
    /**
     * Platform scroller read by reflection; stays null from KitKat on, because findScroller reads
     * nothing at those API levels.
     */
    private Object scroller;

    public AutoBarWebView(Context context) {
        super(context);
        initBar(context);
    }

    private void initBar(Context context) {
        // Starts from the fullscreen setting; setFullscreen keeps it current afterwards.
        autoHideEnabled = SettingsManager.getInstance().isFullscreen();

        findScroller();

        actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        eventHandler2 = new AutoBarEventHandler();
        // Remains registered until unregisterListener, which removes it before the superclass's
        // handler.
        EventDispatcher.register(eventHandler2);

        findViews();
    }

    @Override
    public void unregisterListener() {
        EventDispatcher.unregister(eventHandler2);
        super.unregisterListener();
    }

    // The platform scroller lives in a hidden field whose owner depends on the API level.
    private void findScroller() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            scroller = ReflectUtils.getFieldValue(this, "mScroller", null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            scroller = ReflectUtils.getFieldValue(ReflectUtils.getFieldValue(this, "mProvider", null), "mScroller", null);
        }
    }

    @Override
    public void pageScroll(boolean down, boolean smooth) {
        // A non-smooth page scroll first stops any running scroll animation so the jump starts
        // from rest; smooth scrolls leave it running.
        abortScroll(!smooth);
        super.pageScroll(down, smooth);
    }

    private void abortScroll(boolean abort) {
        if (abort) {
            Object finished = ReflectUtils.invokeMethod(scroller, "isFinished", null, new Object[0]);
            // A null result from isFinished counts as not finished, so abortAnimation is still
            // attempted.
            if (finished == null || !(Boolean)finished) {
                ReflectUtils.invokeMethod(scroller, "abortAnimation", null, new Object[0]);
            }
        }
    }

    private void findViews() {
        // Each reference is looked up only while it is still null, from the activity returned by
        // SystemUtil.
        if (actionBar == null) {
            actionBar = SystemUtil.getActivity().getOperaActionBar();
        }

        if (browserFragment == null) {
            browserFragment = (BrowserFragment) SystemUtil.getActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.browser_fragment);
        }
    }

    private boolean isActionBarReady() {
        // True when either reference is missing, or when the bar reports it should show for the
        // current tab; shouldHideBar then turns true.
        return actionBar == null || browserFragment == null
                || actionBar.shouldShowActionBar(browserFragment.getCurrentTab());

    }

    private void scheduleBarUpdate() {
        // Runs on the UI thread and reads the bar's top margin at run time, not at the moment the
        // event arrived.
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViews();
                setTopMargin(actionBar.getCurrentTopMargin());
            }
        });
    }

    private void setTopMargin(int margin) {
        applyOffset(margin, 0);
    }

    /**
     * margin is the top margin and offset the Y translation, both in pixels; requestLayout is
     * called only if one of them changed. Example: params at 0 with translation 0, then
     * applyOffset(0, 56) changes only the translation and requests one layout. Missing params are
     * replaced with MATCH_PARENT margin params.
     */
    private void applyOffset(int margin, int offset) {
        boolean needLayout = false;
        MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
        if (params != null) {
            if (params.topMargin != margin) {
                params.topMargin = margin;
                needLayout = true;
            }
        } else {
            params = new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            params.topMargin = margin;
            setLayoutParams(params);
            needLayout = true;
        }

        if (getTranslationY() != offset) {
            setTranslationY(offset);
            needLayout = true;
        }

        if (needLayout) {
            requestLayout();
        }
    }

    /**
     * While the bar changes visibility, each reported height becomes the view's translation with a
     * zero margin, so the content follows the bar's edge.
     */
    private ActionBar.HeightListener actionBarListener = new ActionBar.HeightListener() {
        @Override
        public void onHeightChanged(int newHeight) {
            applyOffset(0, newHeight);
        }
    };

    private Runnable showBarRunnable = new Runnable() {
        @Override
        public void run() {
            setTopMargin(actionBarHeight);
        }
    };

    private Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            setTopMargin(0);
        }
    };

    private void animateBar(boolean show) {
        findViews();
        actionBar.setHeightListener(actionBarListener);
        if (show) {
            actionBar.requestVisibility(true, showBarRunnable);
        } else {
            // Before hiding, the bar height moves from the margin into the translation, which
            // leaves the view where it was. Example: margin 56 with translation 0 becomes margin 0
            // with translation 56. Later height reports then change the translation, and
            // hideBarRunnable leaves the margin at 0.
            applyOffset(0, actionBarHeight);
            actionBar.requestVisibility(false, hideBarRunnable);
        }
    }

    @Override
    public int getScrollOverflow() {
        // Positive values are how many pixels of content extend past the view's height.
        return getContentScrollRange() - getHeight();
    }

    public int getContentScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        findViews();
        // The starting margin is 0 in fullscreen and the full bar height otherwise.
        setTopMargin(autoHideEnabled ? 0 : actionBarHeight);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float eventY = ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = eventY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Compares the Y at ACTION_DOWN with the Y where the finger lifted or the gesture
                // was cancelled; an unchanged Y triggers nothing.
                if (touchDownY < eventY && scrollDirection == ScrollDirection.DOWN) {
                    animateBar(true);
                } else if (touchDownY > eventY && scrollDirection == ScrollDirection.UP) {
                    animateBar(false);
                }

                // Any upward finger movement posts a MessageEvent2 with the current URL, whether
                // or not the bar changed.
                if (touchDownY > eventY) {
                    EventDispatcher.post(new MessageEvent2(getUrl()));
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // While hiding is blocked the direction is STOP, so the next finger lift animates nothing.
        if (shouldHideBar()) {
            scrollDirection = ScrollDirection.STOP;
        } else {
            // A growing scroll offset means the page moved toward its end; that case is labelled
            // UP here.
            if (t > oldt) {
                scrollDirection = ScrollDirection.UP;
            } else if (t < oldt) {
                scrollDirection = ScrollDirection.DOWN;
            } else {
                scrollDirection = ScrollDirection.STOP;
            }
        }
    }

    private boolean shouldHideBar() {
        return autoHideEnabled || isActionBarReady() || isBarLocked()
                || !ViewUtils.isLocallyVisible(this);
    }

    public void setFullscreen(boolean fullscreen) {
        // Only a real change re-applies the margin; repeated events with the same value do
        // nothing.
        if (autoHideEnabled != fullscreen) {
            autoHideEnabled = fullscreen;
            findViews();
            setTopMargin(fullscreen ? 0 : actionBarHeight);
        }
    }

    class AutoBarEventHandler {
        private AutoBarEventHandler() {
        }

        @Subscribe
        public void onPageEvent(FullscreenEvent e) {
            setFullscreen(e.fullscreen);
        }

        @Subscribe
        public void onNavigationEvent(ScrollRequestEvent e) {
            // Only for foreground views where shouldHideBar is false; onLoadEvent below applies
            // the same rule.
            if (isForeground() && !shouldHideBar()) {
                scheduleBarUpdate();
            }
        }

        @Subscribe
        public void onLoadEvent(TabActiveEvent e) {
            if (isForeground() && !shouldHideBar()) {
                scheduleBarUpdate();
            }
        }

        @Subscribe
        public void onActionBarEvent(ActionBar.ActionBarEvent e) {
            // Action bar events re-sync any foreground view, without checking shouldHideBar.
            if (isForeground()) {
                scheduleBarUpdate();
            }
        }
    }

    protected abstract boolean isForeground();

    protected abstract boolean isBarLocked();

    protected abstract boolean canHideBar();
}
