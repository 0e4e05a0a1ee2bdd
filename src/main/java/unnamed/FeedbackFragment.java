/*
 * Shows the feedback web page inside a titled fragment shell, with a heartbeat waiting animation
 * until the page reports it is ready. onCreateView builds the views, starts the animation, loads
 * the feedback URL (a command line switch can replace it) and gives page script a
 * FeedbackJsBridge; the page's onUserPageReady call hides the waiting view 200 ms later on the UI
 * thread. The bridge stays attached only while navigation stays on the feedback URL's scheme and
 * host. A getUid call from the page sets a static flag, which onDestroy saves as the
 * "user_feedback_entered" setting that hasEnteredFeedback reads. Between onAttach and onDetach the
 * fragment receives hardware button presses from the main activity.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

/**
 * Displays the feedback web page.
 */
public class FeedbackFragment extends BaseFragment implements ButtonPressHost.ButtonPressListener {
    private static final String FEEDBACK_URL = "http://feedback.example/";
    /**
     * Name under which the bridge object is exposed to page script; the navigation hook adds and
     * removes the interface under this same name.
     */
    private static final String BRIDGE_NAME = "DrarinoBrowser";

    private WebView webView;
    private LinearLayout rootLayout;
    private View waitingView;
    private ImageView waitingImage;
    private Animator heartbeatAnimator;

    /**
     * Static flag set only by the bridge's getUid; nothing in this class resets it to false, and
     * it reaches the persistent setting only in onDestroy.
     */
    private static boolean sFeedbackEntered;

    public FeedbackFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The generic fragment shell supplies the title bar and back button, and the feedback
        // layout is inflated into its content frame next.
        rootLayout = (LinearLayout) inflater.inflate(R.layout.drarino_fragment, container, false);
        ViewGroup contentFrameLayout = (FrameLayout) rootLayout.findViewById(R.id.fragment_content);

        inflater.inflate(R.layout.activity_drarino_feedback_main, contentFrameLayout);
        TextView contentTitle = (TextView) rootLayout.findViewById(R.id.fragment_title_text);
        contentTitle.setText(getResources().getString(R.string.feedback_title));
        rootLayout.findViewById(R.id.fragment_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is hidden before popping, so it does not stay open over the
                // screen underneath.
                if (v.getId() == R.id.fragment_back_button) {
                    IMEController.hideKeyboard(rootLayout);
                    getFragmentManager().popBackStackImmediate();
                }
            }
        });
        waitingView = rootLayout.findViewById(R.id.waiting_animation);
        waitingImage = (ImageView) rootLayout.findViewById(R.id.waiting_animation_image);
        // Must run after waitingImage is looked up, because the animator is targeted at that view
        // when it is first created.
        startWaitingAnimation();
        webView = (WebView) rootLayout.findViewById(R.id.webkit);
        WebViewUtils.setJavaScriptEnabled(webView, true);
        webView.loadUrl(feedbackUrl());
        // One bridge instance serves the first page and every later feedback-host page, so its
        // fragment reference is the same for all of them.
        final FeedbackJsBridge bridge = new FeedbackJsBridge(this);
        // Navigation is taken over here: the bridge is attached before loading a URL on the
        // feedback scheme and host and detached for any other URL, and returning true keeps the
        // WebView from also handling the original load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isFeedbackPage(url)) {
                    view.addJavascriptInterface(bridge, BRIDGE_NAME);
                } else {
                    view.removeJavascriptInterface(BRIDGE_NAME);
                }
                view.loadUrl(url);
                return true;
            }
        });
        webView.addJavascriptInterface(bridge, BRIDGE_NAME);
        webView.setWebChromeClient(new FeedbackChromeClient());
        return rootLayout;
    }

    /**
     * Compares only scheme and host, ignoring case, port and path; a null URL, or one on the same
     * host with a different scheme, is not a feedback page.
     */
    private static boolean isFeedbackPage(String url) {
        if (url == null) {
            return false;
        }
        Uri home = Uri.parse(feedbackUrl());
        Uri target = Uri.parse(url);
        return home.getScheme().equalsIgnoreCase(target.getScheme())
                && home.getHost().equalsIgnoreCase(target.getHost());
    }

    /** The "feedback-server-url" switch of the command line file, as FeedbackManager reads it, points the page at another server. */
    private static String feedbackUrl() {
        return CommandLine.getInstance().getString("feedback-server-url", FEEDBACK_URL);
    }

    /**
     * Bridge methods run on the WebView's JavaScript thread, not the UI thread, so hiding is
     * posted to the UI thread and runs 200 ms later.
     */
    private void scheduleHide() {
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                hideWaiting();
            }
        }, 200);
    }

    /**
     * The heartbeat is stopped before the view is hidden; before onCreateView has run, waitingView
     * is null and nothing happens.
     */
    private void hideWaiting() {
        if (waitingView != null) {
            if (null != heartbeatAnimator) {
                heartbeatAnimator.end();
            }
            waitingView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the persisted flag, which is written only in onDestroy, so a getUid call in a fragment
     * that is still alive does not show up here yet.
     */
    public static boolean hasEnteredFeedback() {
        return SettingsManager.getInstance().getBoolean("user_feedback_entered");
    }

    private static void markEntered() {
        sFeedbackEntered = true;
    }

    /**
     * In battery save mode nothing is started and the waiting view stays still; otherwise the
     * animator is inflated once and reused on later calls.
     */
    private void startWaitingAnimation() {
        if (!SettingsManager.getInstance().getBoolean("battery_save_mode")) {
            if (null == heartbeatAnimator) {
                heartbeatAnimator = AnimatorInflater.loadAnimator(SystemUtil.getContext(),
                        R.animator.start_page_waiting_place_holder_heart_beat);
                heartbeatAnimator.setTarget(waitingImage);
            }
            heartbeatAnimator.start();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because the static flag is never cleared, once set it is written again on every later
        // destroy.
        if (sFeedbackEntered) {
            SettingsManager.getInstance().setBoolean("user_feedback_entered", true);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registering here and unregistering in onDetach marks the span in which hardware back and
        // menu presses reach this fragment.
        SystemUtil.getMainActivity().registerButtonPressReceiver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        SystemUtil.getMainActivity().unregisterButtonPressReceiver(this);
        ReflectUtils.setField(this, "mChildFragmentManager", null);
    }

    @Override
    public void onMenuButtonPressed() {

    }

    @Override
    public void onBackButtonPressed() {
        // Unlike the title bar's back button, this path does not hide the soft keyboard before
        // popping.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Its methods marked JavascriptInterface are callable from page script through the object
     * named BRIDGE_NAME; they run off the UI thread, so onUserPageReady only posts work.
     */
    static class FeedbackJsBridge {
        FeedbackFragment fragment;
        FeedbackJsBridge(FeedbackFragment fragment) {
            this.fragment = fragment;
        }
        @JavascriptInterface
        public boolean isTurboEnabled() {
            return SettingsManager.getInstance().isCompressionEnabled();
        }

        @JavascriptInterface
        public String getLatestUrl() {
            return SystemUtil.getMainActivity().getTabManager().getCurrentTab().getThumbnailUrl();
        }

        @JavascriptInterface
        public String getUid() {
            // Asking for the device identifier is what counts as entering feedback.
            markEntered();
            return DeviceInfoUtils.getDeviceIdentifier(SystemUtil.getContext());
        }

        @JavascriptInterface
        public String getNetworkType() {
            return DeviceInfoUtils.getNetworkTypeName(SystemUtil.getContext());
        }

        @JavascriptInterface
        public boolean isNightMode() {
            return SettingsManager.getInstance().isNightMode();
        }

        @JavascriptInterface
        public void onUserPageReady() {
            // A missing fragment reference makes a page-ready call do nothing.
            if (null != fragment) {
                fragment.scheduleHide();
            }
        }
    }

    static class FeedbackChromeClient extends WebChromeClient{
        public FeedbackChromeClient() {
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true reports every console message as handled, so the WebView does not log
            // it itself.
            return true;
        }


    }
}
