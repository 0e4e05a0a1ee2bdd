/*
 * A ScriptWebView that adds a night-mode overlay, a scroll lock during loads, detection of flings
 * that reach the bottom, and URL bookkeeping. The overlay is a full-size child in the night
 * background color that absorbs touches. showNightOverlay shows it, and hideOverlayRunnable hides
 * it after a delay that depends on time since showing and on scroll distance. Each load or reload
 * sets scrollLocked, which blocks scrolls below the top until a touch, trackball event or
 * pageScroll clears it. A fling at or above half the maximum fling velocity that brings the scroll
 * to the bottom posts one ScrollToBottomEvent per gesture. An EventDispatcher handler registered
 * in the constructor handles focus, zoom and setting events.
 */
package com.opera.android.browser.webview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;

import java.lang.reflect.Method;
import java.util.Map;

import unnamed.GestureEnabledEvent;
import unnamed.ScriptWebView;
import unnamed.ScrollToBottomEvent;
import unnamed.Subscribe;
import unnamed.SwipeGestureHandler;
import unnamed.ZoomEvent;

public class NightModeWebView extends ScriptWebView {

    /**
     * Sets actionModeActive while an action mode is open, and lets interceptActionItem consume a
     * clicked item before the wrapped callback sees it.
     */
    class ActionModeCallbackWrapper implements ActionMode.Callback {
        private final ActionMode.Callback delegate;

        public ActionModeCallbackWrapper(ActionMode.Callback delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Items with no title go straight to the wrapped callback.
            if (item != null && item.getTitle() != null && interceptActionItem(item.getTitle().toString())) {
                return true;
            }
            return delegate.onActionItemClicked(mode, item);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionModeActive = true;
            return delegate.onCreateActionMode(mode, menu);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionModeActive = false;
            delegate.onDestroyActionMode(mode);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return delegate.onPrepareActionMode(mode, menu);
        }
    }

    private static String TAG = "NightModeWebView";

    /**
     * True while hideOverlayRunnable is posted; cancelOverlayHide removes the posted runnable and
     * clears this flag.
     */
    private boolean overlayScheduled;
    private Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides the overlay only if it is visible, then clears the scheduled state.
            if (overlay.getVisibility() == View.VISIBLE) {
                overlay.setVisibility(GONE);
                cancelOverlayHide();
            }
            // Records the current content size so the next overlay covers the whole page.
            updateContentSize();
        }
    };

    /**
     * System.nanoTime of the latest showNightOverlay; getElapsedMillis measures from here.
     */
    private long lastOverlayTime;
    protected boolean nightMode;
    /**
     * The largest scroll ranges seen so far; updateContentSize only increases them.
     */
    private int contentWidth;
    private int contentHeight;

    /**
     * lastUrl holds the URL from before the latest setUrl call, requestedUrl the latest non-null
     * argument, and validUrl the latest argument accepted by UrlUtils.isWebUrl.
     */
    private volatile String lastUrl;
    private volatile String requestedUrl;
    private volatile String validUrl;

    public void setUrl(String url) {
        // Captured before anything else, so lastUrl holds the page's URL at the time of the call
        // rather than the new argument.
        lastUrl = getUrl();

        if (url != null) requestedUrl = url;
        if (UrlUtils.isWebUrl(url)) validUrl = url;
    }

    public String getValidUrl() {
        return validUrl;
    }

    public boolean isDrarinoPage() {
        return DrarinoUrlUtils.isDrarinoHost(lastUrl) || DrarinoUrlUtils.isDrarinoHost(requestedUrl);
    }

    public boolean isDrarinoSite() {
        return DrarinoUrlUtils.isInternalUrl(lastUrl) || DrarinoUrlUtils.isInternalUrl(requestedUrl);
    }

    /**
     * Subclasses override this; returning true consumes the click, so the wrapped callback never
     * sees it.
     */
    protected boolean interceptActionItem(String title) {
        return false;
    }

    protected boolean actionModeActive;

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return super.startActionMode(new ActionModeCallbackWrapper(callback), type);
    }

    private NightModeEventHandler eventHandler;
    private float maxFlingVelocity;

    private void setTurboStatus(boolean val) {
        // The script only calls onTurboStatusChanged when the page defines it as a function,
        // passing 1 for true and 0 for false.
        WebViewUtils.runJavascript(this, "if (typeof(__OP__dispatch.onTurboStatusChanged) == \"function\" ){ __OP__dispatch.onTurboStatusChanged(" + (val ? 1 : 0) + ") }");
    }

    private void scrollDownIfPossible(int newCurrentMargin) {
        // Scrolls by the full offset only while the view is above its bottom; the amount is not
        // trimmed here.
        if (getScrollY() < getScrollOverflow()) {
            scrollBy(0, newCurrentMargin);
        }
    }

    public NightModeWebView(Context context) {
        super(context);
        initialize(context);
    }

    public NightModeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public NightModeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        createOverlay(context);
        eventHandler = new NightModeEventHandler();
        EventDispatcher.register(eventHandler);

        // Threshold for onScrollChanged: half the system's maximum fling velocity.
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity() / 2.0f;
        // Uses a hardware layer only where supportsLayers allows it: Lollipop and later, unless a
        // subclass overrides it.
        if (supportsLayers()) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    protected boolean supportsLayers() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private EditText editText;

    private void findEditText() {
        // Only on ICS MR1 and earlier, read from the hidden mWebTextView field; the first EditText
        // found is kept.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            Object textView = ReflectUtils.getFieldValue(this, "mWebTextView", null);
            if (textView instanceof EditText && editText == null) {
                editText = (EditText) textView;
            }
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Runs after every child focus change, so editText is picked up once the legacy text field
        // gains focus.
        findEditText();
    }

    protected Object getLegacyWebViewProvider() {
        // Returns null unless WebViewUtils.isJellyBean is set.
        return WebViewUtils.isJellyBean ? ReflectUtils.getFieldValue(this, "mProvider", null) : null;
    }

    class NightModeEventHandler {
        private NightModeEventHandler() {
        }

        @Subscribe
        public void onFocusEvent(GestureEnabledEvent event) {
            // When gestures are enabled, the focused field is scrolled into view after 300 ms.
            // Legacy APIs use the found EditText; JellyBean uses the provider method, and that
            // path is skipped while an action mode is open.
            if (event.enabled) {
                if (WebViewUtils.isLegacyApi && editText != null && editText.isFocused()) {
                    postDelayed(scrollToEditRunnable, 300);
                } else if (WebViewUtils.isJellyBean && hasFocus() && !actionModeActive) {
                    postDelayed(scrollEditIntoViewRunnable, 300);
                }
            }
        }

        @Subscribe
        public void onZoomEvent(ZoomEvent event) {
            if (getVisibility() == View.VISIBLE) {
                scrollDownIfPossible(event.offset);
            }
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent e) {
            // Acts only when the compression setting changes while lastUrl is a Drarino host, and
            // pushes the new value to the page script.
            if (e.key.equals("compression") && DrarinoUrlUtils.isDrarinoHost(lastUrl)) {
                setTurboStatus(SettingsManager.getInstance().getCompression());
            }
        }
    }

    public void showNightOverlay() {
        // Cancels a pending hide first, so an earlier scheduled hide cannot undo this show.
        cancelOverlayHide();

        lastOverlayTime = System.nanoTime();

        resizeOverlay();
        overlay.bringToFront();
        if (overlay.getVisibility() != View.VISIBLE) {
            overlay.setVisibility(View.VISIBLE);
        }
    }

    public void hideOverlaySoon() {
        // If the overlay was shown less than 2000 ms ago, it hides 1000 ms from now; otherwise it
        // hides at once. Example: shown 500 ms ago, it hides about 1500 ms after it appeared.
        if (getElapsedMillis() < 2000) {
            hideOverlayAfter(1000);
        } else {
            hideOverlayAfter(0);
        }
    }

    public void hideOverlayAfter(long millis) {
        // Nothing is posted when the overlay is not visible, so overlayScheduled stays false.
        if (overlay.getVisibility() == View.VISIBLE) {
            postDelayed(hideOverlayRunnable, millis);
            overlayScheduled = true;
        }
    }

    /**
     * One tracker for the view's lifetime; every ACTION_UP clears it.
     */
    private final VelocityTracker velocityTracker = VelocityTracker.obtain();

    protected boolean scrollLocked;
    private int loadProgress;
    private float flingVelocity;
    private boolean scrollEventSent;

    private void updateContentSize() {
        int width = super.computeHorizontalScrollRange();
        int height = super.computeVerticalScrollRange();

        if (contentWidth < width) contentWidth = width;
        if (contentHeight < height) contentHeight = height;
    }

    private void resizeOverlay() {
        // Grows the overlay when its measured width or height is below the recorded content size,
        // setting both dimensions to that size.
        if (overlay.getMeasuredWidth() < contentWidth || overlay.getMeasuredHeight() < contentHeight) {
            ViewGroup.LayoutParams params = overlay.getLayoutParams();
            params.width = contentWidth;
            params.height = contentHeight;
            overlay.setLayoutParams(params);
        }
    }

    public void pageScroll(boolean down, boolean smooth) {
        // Releases the scroll lock; smooth is not used here, and false is passed to pageDown and
        // pageUp.
        scrollLocked = false;
        if (down) {
            pageDown(false);
        } else {
            pageUp(false);
        }
    }

    public void onScrollDelta(int delta) {
        // Ignored while a hide is already scheduled or the overlay is hidden; scroll deltas under
        // 50 are ignored too.
        if (overlayScheduled || overlay.getVisibility() != View.VISIBLE) return;

        if (delta < 50) return;

        long currentTime = getElapsedMillis();

        // Example: shown 2000 ms ago, the hide comes 4000 ms later, 6 s after showing; after 5 s
        // have passed it comes 1000 ms later.
        if (currentTime < 5000) {
            hideOverlayAfter(6000 - currentTime);
        } else {
            hideOverlayAfter(1000);
        }
    }

    public void resetScrollLock() {
        scrollLocked = false;
    }

    /**
     * Load progress of the page, 0 to 100, as its chrome client reports it.
     */
    public void setProgress(int progress) {
        loadProgress = progress;
    }

    // Centers the focused legacy edit field vertically, clamped to the scrollable range.
    private final Runnable scrollToEditRunnable = new Runnable() {
        @Override
        public void run() {
            if (editText == null) return;

            int top = editText.getTop();
            int bottom = editText.getBottom();

            int height = bottom - top;
            int screenHeight = getHeight();

            int rawContentHeight = getContentHeight();
            // Content height times the zoom scale, truncated to int; scrollRange is never
            // negative.
            int scale = (int)(rawContentHeight * getScale());
            int scrollRange = Math.max(scale - screenHeight, 0);

            // Example: a 100 px field at top 1500 on an 800 px screen moves top to 1150 before
            // clamping. Fields at least as tall as the screen keep their own top.
            if (height < screenHeight) {
                top -= (screenHeight - height) / 2;
                top = MathUtils.clampInt(0, top, scrollRange);
            }

            if (top != getScrollY()) {
                scrollTo(getScrollX(), top);
            }
        }
    };

    private final Runnable scrollEditIntoViewRunnable = new Runnable() {

        // Cached after the first successful lookup and reused on later runs.
        private Method scrollIntoViewMethod;

        @Override
        public void run() {
            Object provider = getLegacyWebViewProvider();
            // Looked up once on the provider's own class and made accessible; if the method is
            // missing, it stays null.
            if (scrollIntoViewMethod == null && provider != null) {
                try {
                    scrollIntoViewMethod = provider.getClass().getDeclaredMethod("scrollEditIntoView");
                    scrollIntoViewMethod.setAccessible(true);
                } catch (NoSuchMethodException ignored) {
                }
            }

            try {
                // Any exception from the call is swallowed, so the runnable then does nothing.
                scrollIntoViewMethod.invoke(provider);
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // True once the scroll offset reaches or passes the bottom.
        boolean scrollOverflow = t >= getScrollOverflow();

        // Uses the velocity from the last ACTION_UP; scrollEventSent limits this to one event
        // until the next ACTION_DOWN.
        if (scrollOverflow && !scrollEventSent && Math.abs(flingVelocity) >= maxFlingVelocity) {
            EventDispatcher.post(new ScrollToBottomEvent(true));
            scrollEventSent = true;
        }
    }

    public int getScrollOverflow() {
        // Negative when the content is shorter than the view.
        return super.computeVerticalScrollRange() - getHeight();
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
    }

    public void unregisterListener() {
        EventDispatcher.unregister(eventHandler);
    }

    @Override
    public void scrollTo(int x, int y) {
        // While locked, only scrolls to y 0 or above the top are applied; any move further down is
        // dropped.
        if (scrollLocked && y > 0) return;
        super.scrollTo(x, y);
    }

    @Override
    public void computeScroll() {
        // Skipping this keeps a running scroll animation from advancing while locked.
        if (scrollLocked) {
            return;
        }
        super.computeScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        velocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            // A new gesture resets the fling velocity, the bottom-event flag and the scroll lock.
            case MotionEvent.ACTION_DOWN: {
                flingVelocity = 0;
                scrollEventSent = false;
                scrollLocked = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                scrollLocked = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                // Units of 1000 give velocity in pixels per second.
                final int PIXEL_VELOCITY_UNITS = 1000;

                velocityTracker.computeCurrentVelocity(PIXEL_VELOCITY_UNITS);
                flingVelocity = Math.abs(velocityTracker.getYVelocity());

                velocityTracker.clear();
                break;
            }
        }
        // The superclass handles the event first; a true result from the swipe handler then
        // overrides the superclass's result.
        boolean onTouchEvent = super.onTouchEvent(event);

        if (SwipeGestureHandler.getInstance().onTouchEvent(event, this)) {
            return true;
        }

        return onTouchEvent;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        scrollLocked = false;
        return super.onTrackballEvent(event);
    }

    @Override
    public void reload() {
        // Each load entry point below sets the lock in the same way before delegating.
        scrollLocked = true;
        super.reload();
    }

    @Override
    public void loadUrl(String url) {
        scrollLocked = true;
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        scrollLocked = true;
        super.loadUrl(url, headers);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        scrollLocked = true;
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        scrollLocked = true;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Overscroll distance is forced to 0 while WebViewUtils.isEnabled returns true.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                WebViewUtils.isEnabled() ? 0 : maxOverScrollX,
                WebViewUtils.isEnabled() ? 0 : maxOverScrollY,
                isTouchEvent);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Below JellyBean in night mode, a configuration change covers the page with the overlay
        // and hides it after 500 ms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && nightMode) {
            showNightOverlay();
            hideOverlayAfter(500);
        }
    }

    private long getElapsedMillis() {
        // Converts nanoseconds to milliseconds.
        return (System.nanoTime() - lastOverlayTime) / 1000000L;
    }

    private void cancelOverlayHide() {
        if (overlayScheduled) {
            removeCallbacks(hideOverlayRunnable);
            overlayScheduled = false;
        }
    }

    private View overlay;

    private void createOverlay(final Context context) {
        if (overlay == null) {
            // Created once; added with -1, -1, which is MATCH_PARENT for both dimensions.
            overlay = new View(context);
            overlay.setBackgroundColor(getResources().getColor(R.color.night_mode_background_color));
            overlay.setVisibility(View.GONE);
            // The overlay swallows all touches while it is shown.
            overlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            addView(overlay, -1, -1);
        }
    }

    public void setNightMode(boolean nightMode) {
        // Does nothing when the mode is unchanged.
        if (this.nightMode != nightMode) {
            if (nightMode) {
                setBackgroundColor(getResources().getColor(R.color.night_mode_bg));
                // Turning night mode on only records the content size; the overlay is not shown
                // here.
                updateContentSize();
            } else {
                // Turning night mode off cancels any pending hide and removes the overlay at once.
                cancelOverlayHide();
                setBackgroundColor(Color.WHITE);
                if (overlay.getVisibility() == View.VISIBLE) {
                    overlay.setVisibility(View.GONE);
                }
            }
            this.nightMode = nightMode;
        }
    }
}
