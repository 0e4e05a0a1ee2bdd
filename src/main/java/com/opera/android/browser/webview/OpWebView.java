/*
 * WebView subclass that adds browser gestures and old-platform workarounds on top of
 * NightModeWebView. onTouchEvent records the touch-down point, time and vertical drag, and feeds
 * the gesture and scale detectors. On release it may post a back or forward navigation for a fast
 * horizontal swipe. The helper classes read those recorded values when they build context menus
 * and run delayed tasks. Long presses go through OpWebView$4, and taps may schedule a delayed
 * zoom-check task. Text selection and focus are reached through reflection that varies by API
 * level. The class also tracks Flash surfaces and disposable JavaScript interfaces so that they
 * can be shown, hidden or disposed along with the view.
 */
package com.opera.android.browser.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.Disposable;
import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.browser.BrowserGestureNavigationOperation;
import com.opera.android.browser.BrowserNavigationOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CustomViewCompat;
import com.opera.android.utilities.ReflectUtils;
import com.drarino.browser.R;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("ViewConstructor")
public class OpWebView extends NightModeWebView {
    static final boolean $assertionsDisabled$ = (!OpWebView.class.desiredAssertionStatus());
    final WebviewBrowserView browserView;
    /**
     * Y of the last touch-down in view coordinates; read by the zoom-check task and by the
     * context-menu hit box.
     */
    int downY;
    private GestureDetector gestureDetector;
    final Handler contextMenuHandler;
    private final OpWebView$ConfigChangeChecker configChangeChecker;
    /**
     * Child views whose class is the Flash paint surface; setVisibility is applied to each of them
     * as well.
     */
    private final Set flashSurfaces;
    /**
     * Maps each name to the object registered with addDisposableJavascriptInterface; release and
     * removeJavascriptInterface dispose these objects.
     */
    protected final Map javascriptInterfaces;
    private int lastY;
    private boolean swipeBackward;
    private long touchDownTime;
    int touchDownX;
    private ScaleGestureDetector scaleGestureDetector;
    private int touchSlop;
    /**
     * Provider object from getWebViewProvider on API 16 and later, null before; isSelectingText
     * reads the selection flags from it on API 16 to 18.
     */
    private Object webViewProvider;
    private boolean imeOn;
    /**
     * While true, taps do not schedule the zoom check.
     */
    private boolean hitElementResponsive;
    /**
     * Set by showSelectText and cleared on each single tap-up; on API 8 to 10, isSelectingText
     * reports true only while it is set.
     */
    boolean selectionRequested;
    private final Runnable zoomCheckTask;
    /**
     * Last nonzero vertical step between touch samples; it is positive when the finger moved up.
     */
    private int dragDelta;
    /**
     * True from a handled long press until the next ACTION_UP; while it is true, ACTION_MOVE
     * returns early without reaching the WebView.
     */
    boolean longPressHandled;

    /**
     * Factory used in place of the private constructor.
     */
    public static OpWebView create(Context attachedContext,
            WebviewBrowserView browserView) {
        return new OpWebView(attachedContext, browserView);
    }

    /**
     * Static bridge that lets WebviewBrowserContextMenuInfo call the private reflection helper.
     */
    static Object access$1200(OpWebView webView, String name) {
        return webView.invokeWebTextViewMethod(name);
    }

    /**
     * Posts a navigation only when CustomViewCompat reports no horizontal scroll in the direction
     * chosen by the sign of deltaX. The swipe must be over 40 px, faster than 400 px/s, and more
     * than twice as wide as tall. For example, 120 px left in 150 ms with 30 px of vertical
     * movement gives 800 px/s and a ratio of 4, so FORWARD is posted; the same move to the right
     * posts BACK.
     */
    private void handleHorizontalSwipe(float cX, float cY) {
        float deltaX = cX - touchDownX;
        if (!CustomViewCompat.canScrollHorizontally(this, deltaX <= 0.0F ? -1 : 1)) {
            float absDeltaX = Math.abs(deltaX);
            int absDeltaY = (int) Math.abs(cY - downY);
            int velocity = (int) Math.abs(1000.0F * absDeltaX / (System.currentTimeMillis() - touchDownTime));
            if (absDeltaX > 40.0F && velocity > 400 && (absDeltaY == 0 || absDeltaX / absDeltaY > 2.0F)) {
                BrowserNavigationOperation.NavigationType navType = cX - touchDownX < 0 ? BrowserNavigationOperation.NavigationType.FORWARD : BrowserNavigationOperation.NavigationType.BACK;
                EventDispatcher.post(new BrowserGestureNavigationOperation(navType));
            }
        }
    }

    /**
     * The constructor calls this last, after every field it reads is set; the focus listener is
     * added only on API 8 and 10, the levels where deactivateFocus acts.
     */
    private void init(Context context) {
        webViewProvider = getWebviewClassicObject();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gestureDetector = new GestureDetector(context, new OpWebView$2(this));
        scaleGestureDetector = new ScaleGestureDetector(context, new OpWebView$3(this));
        setLongClickable(true);
        setOnLongClickListener(new OpWebView$4(this));
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO || Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            getViewTreeObserver().addOnGlobalFocusChangeListener(new OpWebView$5(this));
        }
    }

    private OpWebView(Context attachedContext, WebviewBrowserView browserView) {
        super(attachedContext);
        this.touchDownX = 0;
        this.lastY = 0;
        this.selectionRequested = false;
        this.longPressHandled = false;
        this.flashSurfaces = new HashSet();
        this.configChangeChecker = new OpWebView$ConfigChangeChecker(this);
        this.contextMenuHandler = new OpWebView$1(this);
        this.zoomCheckTask = new OpWebView$6(this);
        this.javascriptInterfaces = new HashMap();
        this.browserView = browserView;
        init(attachedContext);
    }

    /**
     * Reads WebView's private mWebTextView field from the browser view's OpWebView and calls the
     * named no-argument TextView method on it; any exception, such as a missing field or method,
     * gives null.
     */
    private Object invokeWebTextViewMethod(String name) {
        try {
            Field field = WebView.class.getDeclaredField("mWebTextView");
            field.setAccessible(true);
            Object target = field.get(browserView.getOpWebView());
            return TextView.class.getMethod(name).invoke(target);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Dispatches a synthetic event with the given action at (-100000, -100000), far outside any
     * content, then recycles it.
     */
    private void sendTouchAction(int what) {
        MotionEvent e = MotionEvent.obtain(
                SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                what, -100000.0F, -100000.0F, 0);
        dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Below API 11 the private zoom limits are read by reflection, each defaulting to 0, so
     * unreadable fields give 0 > 0, which is false.
     */
    final boolean isZoomable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return OpWebView$HoneycombCompatLayer.canZoom(this);
        } else {
            float max = ((Float) ReflectUtils.getField(this, "mMaxZoomScale",
                    Float.valueOf(0.0F))).floatValue();
            float min = ((Float) ReflectUtils.getField(this, "mMinZoomScale",
                    Float.valueOf(0.0F))).floatValue();
            return max > min ? true : false;
        }
    }

    /**
     * True when tap scrolling is enabled in settings and the input method is not shown.
     */
    private boolean isContextMenuEnabled() {
        return SettingsManager.getInstance().isTapScrollEnabled() && !imeOn;
    }

    /**
     * Posts the tap-scroll task after 200 ms on API 11 and later, or 300 ms before that;
     * cancelZoomCheck removes a pending one.
     */
    final void scheduleZoomCheck() {
        if (isContextMenuEnabled() && !hitElementResponsive) {
            postDelayed(zoomCheckTask, Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 200 : 300);
        }
    }

    /**
     * When assertions are enabled, a null object or name throws AssertionError before anything is
     * registered; reusing a name replaces the map entry without disposing the earlier object.
     */
    public void addDisposableJavascriptInterface(Disposable object, String name) {
        if (!$assertionsDisabled$ && (object == null || name == null)) {
            throw new AssertionError();
        } else {
            addJavascriptInterface(object, name);
            javascriptInterfaces.put(name, object);
            return;
        }
    }

    public void addView(View v) {
        // Flash paint surfaces, matched by class name, are taken off the top z-order and tracked
        // so that visibility changes reach them.
        if (v.getClass().getName().equals("com.adobe.flashplayer.FlashPaintSurface")) {
            if (v instanceof SurfaceView) {
                ((SurfaceView) v).setZOrderOnTop(false);
            }
            flashSurfaces.add(v);
        }
        super.addView(v);
    }

    @Override
    public void release() {
        // Disposes every registered interface before the WebView itself is released, then empties
        // the map so a second release disposes nothing.
        for (Disposable object : (Collection<Disposable>) javascriptInterfaces.values()) {
            object.dispose();
        }
        javascriptInterfaces.clear();
        super.release();
    }

    public void cancelZoomCheck() {
        this.removeCallbacks(zoomCheckTask);
    }

    /**
     * On API 16 to 18 only, re-reports the scroll position 100 ms later through OpWebView$7.
     */
    void postScrollFix() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long token = 100L;
            postDelayed(new OpWebView$7(this), token);
        }
    }

    /**
     * Called from init; on API 16 and later it fetches the hidden provider object by reflection,
     * and earlier levels get null.
     */
    protected Object getWebviewClassicObject() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String methodName = "getWebViewProvider";
            return ReflectUtils.invokeMethod(this, methodName,
                    null, new Object[0]);
        } else {

            return null;
        }
    }

    /**
     * Sets the request flag, then starts selection as each level allows. API 8 to 10 show a toast
     * and send a synthetic Shift key-down; API 11 to 15 call the hidden selectText by reflection.
     * On 16 to 18 and any other level, only the flag is set.
     */
    public void showSelectText() {
        selectionRequested = true;
        switch (Build.VERSION.SDK_INT) {
        case Build.VERSION_CODES.FROYO:
        case Build.VERSION_CODES.GINGERBREAD:
        case Build.VERSION_CODES.GINGERBREAD_MR1:
            OpThemedToast.makeText(getContext(), R.string.slide_to_select_text, Toast.LENGTH_LONG).show();
            KeyEvent keyEvent = new KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_SHIFT_LEFT,
                    0, 0);
            keyEvent.dispatch(OpWebView.this, null, null);
            break;

        case Build.VERSION_CODES.HONEYCOMB:
        case Build.VERSION_CODES.HONEYCOMB_MR1:
        case Build.VERSION_CODES.HONEYCOMB_MR2:
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            ReflectUtils.invokeMethod(this, "selectText", null, new Object[0]);
            break;

        case Build.VERSION_CODES.JELLY_BEAN:
        case Build.VERSION_CODES.JELLY_BEAN_MR1:
        case Build.VERSION_CODES.JELLY_BEAN_MR2:
            break;
        }
    }

    /**
     * Only API 8 and 10 call the hidden setFocusControllerInactive; every other level does
     * nothing.
     */
    public void deactivateFocus() {
        switch (Build.VERSION.SDK_INT) {
        case Build.VERSION_CODES.FROYO:
        case Build.VERSION_CODES.GINGERBREAD_MR1:
            ReflectUtils.invokeMethod(this, "setFocusControllerInactive", null, new Object[0]);
            break;

        case Build.VERSION_CODES.GINGERBREAD:
        default:
            break;
        }
    }

    /**
     * Combines the hidden mSelectingText and mSelectionStarted flags, each defaulting to false if
     * unreadable. They are read from this view up to API 15 and from the provider on 16 to 18. On
     * 8 to 10 the result also requires selectionRequested. From API 11 on, the inherited
     * selectionActive also counts, so levels above 18 rely on it alone.
     */
    boolean isSelectingText() {
        boolean isSelectingText = false;
        switch (Build.VERSION.SDK_INT) {
        case Build.VERSION_CODES.FROYO:
        case Build.VERSION_CODES.GINGERBREAD:
        case Build.VERSION_CODES.GINGERBREAD_MR1:
            boolean mSelectionStarted = ((Boolean) ReflectUtils.getField(this,
                    "mSelectingText", Boolean.valueOf(false))).booleanValue();
            isSelectingText = ((Boolean) ReflectUtils.getField(this,
                    "mSelectionStarted", Boolean.valueOf(false))).booleanValue()
                    || mSelectionStarted;
            isSelectingText = isSelectingText && selectionRequested;
            break;

        case Build.VERSION_CODES.HONEYCOMB:
        case Build.VERSION_CODES.HONEYCOMB_MR1:
        case Build.VERSION_CODES.HONEYCOMB_MR2:
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
        case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
            mSelectionStarted = ((Boolean) ReflectUtils.getField(this,
                    "mSelectingText", Boolean.valueOf(false))).booleanValue();
            isSelectingText = ((Boolean) ReflectUtils.getField(this,
                    "mSelectionStarted", Boolean.valueOf(false))).booleanValue()
                    || mSelectionStarted;
            break;

        case Build.VERSION_CODES.JELLY_BEAN:
        case Build.VERSION_CODES.JELLY_BEAN_MR1:
        case Build.VERSION_CODES.JELLY_BEAN_MR2:
            mSelectionStarted = ((Boolean) ReflectUtils.getField(webViewProvider,
                    "mSelectingText", Boolean.valueOf(false))).booleanValue();
            isSelectingText = ((Boolean) ReflectUtils.getField(webViewProvider,
                    "mSelectionStarted", Boolean.valueOf(false))).booleanValue()
                    || mSelectionStarted;
            break;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            isSelectingText = isSelectingText || selectionActive;
        }
        return isSelectingText;
    }

    public void reselectText() {
        // Sends a synthetic down-up pair outside the content, but only while text is being
        // selected.
        if (isSelectingText()) {
            sendTouchAction(MotionEvent.ACTION_DOWN);
            sendTouchAction(MotionEvent.ACTION_UP);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reselectText();

        // The toolbar check runs 500 ms later through ConfigChangeChecker.
        postDelayed(configChangeChecker, 500L);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int y;
        y = (int) e.getY();

        boolean ret = false;
        // Both detectors see every event, including moves swallowed below, before any state here
        // changes.
        gestureDetector.onTouchEvent(e);
        scaleGestureDetector.onTouchEvent(e);

        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            touchDownX = (int) e.getX();
            lastY = y;
            downY = y;
            touchDownTime = System.currentTimeMillis();
            // While there is history to swipe through or a selection in progress, the parent is
            // told not to intercept, so drags stay in this view.
            if (canGoForward() || canGoBack() || isSelectingText()) {
                if (getParent() != null) {
                    ViewParent parent = getParent();
                    boolean disallowIntercept = true;
                    parent.requestDisallowInterceptTouchEvent(disallowIntercept);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            int ddY = Math.abs(y - downY);

            // dragDelta keeps the last nonzero step, so a release at the same y as the last move
            // keeps the previous direction.
            if (lastY != y) {
                dragDelta = lastY - y;
            }

            if (dragDelta * ddY < 0) {
                swipeBackward = ddY < 0;
            } else {
                swipeBackward = dragDelta > 0;
            }
            lastY = y;
            // Release ends the long-press state, so the moves of the next gesture are passed on
            // again.
            longPressHandled = false;
            // A swipe navigation is tried only when there is history, no selection is active, and
            // the browser view is in overlay mode.
            if ((canGoForward() || canGoBack())
                    && !isSelectingText()
                    && browserView != null
                    && browserView.isOverlayMode()) {
                handleHorizontalSwipe(e.getX(), e.getY());
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Direction updates only after a step of at least touchSlop between samples; with a
            // slop of 8, moving from 500 to 490 sets swipeBackward true.
            if (Math.abs(lastY - y) >= touchSlop) {
                swipeBackward = y - lastY < 0;
            }
            if (lastY != y) {
                dragDelta = lastY - y;
            }
            lastY = y;
            if (longPressHandled) {
                return true;
            }
            break;
        }
        // Exceptions from the platform touch handling are caught, and the event is then reported
        // as unhandled.
        try {
            ret = super.onTouchEvent(e);
        } catch (Exception ne) {
        }
        return ret;
    }

    @Override
    public void removeAllViews() {
        // The tracking set is emptied together with the children so it never holds detached
        // surfaces.
        flashSurfaces.clear();
        super.removeAllViews();
    }

    public void removeJavascriptInterface(String name) {
        // Disposes and forgets an object registered through addDisposableJavascriptInterface; the
        // name is unregistered from the WebView in every case.
        Disposable object = (Disposable) javascriptInterfaces.get(name);
        if (object != null) {
            object.dispose();
            javascriptInterfaces.remove(name);
        }
        super.removeJavascriptInterface(name);
    }

    public void removeView(View v) {
        if (flashSurfaces.contains(v)) {
            flashSurfaces.remove(v);
        }
        super.removeView(v);
    }

    public void setHitElementResponsive(boolean responding) {
        // True stops scheduleZoomCheck from posting.
        hitElementResponsive = responding;
    }

    public void setIMEOn(boolean imeOn) {
        this.imeOn = imeOn;
    }

    public void setVisibility(int visibility) {
        // Tracked Flash surfaces receive the same visibility first, then the WebView itself.
        for (View view : (Set<View>) flashSurfaces) {
            view.setVisibility(visibility);
        }
        super.setVisibility(visibility);
    }
}
