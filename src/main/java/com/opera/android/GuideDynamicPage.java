/*
 * Shows the first-start guide as a full-screen web page loaded from the app's assets, and reports
 * completion through the event dispatcher. updateVisibility inflates the page layout into the
 * given container the first time it becomes non-hidden, locks the activity to portrait and loads
 * the guide HTML. Hiding it removes that view and restores the orientation saved when it was
 * shown. A page-level handler listens for FirstStartReadyEvent and sets the class-wide finished
 * flag. The JavaScript bridge checks that flag before letting the guide's finish button post
 * GuideFinishedEvent, and the back key posts the same event while the web view is marked VISIBLE.
 */
package com.opera.android;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public class GuideDynamicPage implements GuidePage {
    private int layoutId;

    /**
     * Shared by every instance and by the JavaScript bridge, which holds no reference to a page.
     * It stays false until a FirstStartReadyEvent reaches a registered handler, and nothing shown
     * resets it.
     */
    static boolean finished;
    private EventHandler eventHandler;

    private Handler handler = new Handler();

    /**
     * Registers for dispatcher events at construction; the registration lasts until finish() or
     * destroy() drops it.
     */
    public GuideDynamicPage() {
        eventHandler = new EventHandler();
        eventHandler.owner = this;
        EventDispatcher.register(eventHandler);
    }

    /**
     * Runs when first-start setup is ready: it sets the shared flag and unregisters, then nulls
     * the handler so destroy() does not unregister it a second time.
     */
    final void finish() {
        finished = true;
        EventDispatcher.unregister(eventHandler);
        eventHandler = null;
    }

    /**
     * Dispatcher target; owner is set in the constructor before registration, so the callback can
     * always reach its page.
     */
    static class EventHandler {
        GuideDynamicPage owner;

        public void onFirstStartReady(FirstStartReadyEvent event) {
            owner.finish();
        }
    }

    /**
     * Methods exposed to the guide page's JavaScript under the name GuidePageWebView. They are
     * called off the UI thread, so UI-affecting work is reposted to the activity.
     */
    static class GuidePageWebViewJsInterface extends JsInterface {

        @JavascriptInterface
        public boolean isTablet() {
            return DrarinoUtils.isTablet();
        }

        /**
         * The animRect argument is not used. The click only posts GuideFinishedEvent once the
         * shared finished flag is set, so pressing finish before first-start setup is ready does
         * nothing.
         */
        @JavascriptInterface
        public void onFinishButtonClick(String animRect) {
            SystemUtil.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (finished) {
                        EventDispatcher.post(new GuideFinishedEvent());
                    }
                }
            });
        }
    }

    public static class GuidePageWebView extends WebView {
        /**
         * Set by updateVisibility and checked by onKeyUp to decide whether back ends the guide;
         * starts HIDDEN.
         */
        public GuideVisibility visibility = GuideVisibility.HIDDEN;

        public GuidePageWebView(Context context) {
            super(context);
            init();
        }

        public GuidePageWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public GuidePageWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Shared setup for all three constructors. JavaScript must be on for both the bridge and
         * the startGuideAnim call, and long presses are consumed so no selection or context menu
         * appears.
         */
        private void init() {
            setVerticalScrollBarEnabled(false);
            getSettings().setJavaScriptEnabled(true);
            addJavascriptInterface(new GuidePageWebViewJsInterface(), "GuidePageWebView");
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Waits 200 ms after the page loads, then starts the animation through a
                    // javascript: URL.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("javascript:startGuideAnim('')");
                        }
                    }, 200);
                }
            });
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Back, menu and search are all consumed so they never reach the activity. Back also
            // ends the guide, but only in the VISIBLE state, not in VISIBLE_FIRST_TIME.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (visibility == GuideVisibility.VISIBLE) {
                        EventDispatcher.post(new GuideFinishedEvent());
                    }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                case KeyEvent.KEYCODE_SEARCH:
                    return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        // Move events are consumed so the guide page cannot be scrolled
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return ev.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(ev);
        }
    }

    private GuidePageWebView webView;
    private GuideVisibility visibility;

    /**
     * Orientation from display settings, captured when the page is shown and restored when it is
     * hidden.
     */
    private int savedOrientation;

    @Override
    public void updateVisibility(ViewGroup view, GuideVisibility newState) {
        // Both VISIBLE and VISIBLE_FIRST_TIME show the container.
        view.setVisibility(newState != GuideVisibility.HIDDEN ? View.VISIBLE : View.GONE);
        // The child count guards against inflating twice: showing an already populated container
        // only updates visibility, and hiding an empty one does nothing.
        if (newState != GuideVisibility.HIDDEN && view.getChildCount() == 0) {
            SettingsManager sm = SettingsManager.getInstance();
            savedOrientation = sm.getDisplaySettings().orientation;
            SystemUtil.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            LayoutInflater inflater = (LayoutInflater) view.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates with the container as parent, so the returned view is the container itself
            // and the web view is looked up inside it.
            View v = inflater.inflate(layoutId, view);

            GuidePageWebView wv = (GuidePageWebView) v.findViewById(R.id.guide_web_content);
            webView = wv;

            wv.loadUrl("file:///android_asset/userguide/index.html");
            wv.requestFocus();
            wv.visibility = newState;
        } else if (newState == GuideVisibility.HIDDEN && view.getChildCount() > 0) {
            // Removes only the first child, the inflated page. Pending handler callbacks are then
            // cleared and the orientation captured at show time is restored.
            view.removeViewAt(0);
            webView = null;
            handler.removeCallbacksAndMessages(null);
            SystemUtil.getActivity().setRequestedOrientation(savedOrientation);
        }
        visibility = newState;
    }

    @Override
    public GuideVisibility getVisibility() {
        return visibility;
    }

    @Override
    public void destroy() {
        // Unregisters only if finish() has not already done so.
        if (eventHandler != null) {
            EventDispatcher.unregister(eventHandler);
            eventHandler = null;
        }
    }
}
