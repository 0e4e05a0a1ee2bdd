/*
 * Hosts a single web page in a fragment: newInstance normalizes the URL into the arguments,
 * onCreate reads it back, and onCreateView inflates the layout, configures the WebView and loads
 * the page. PageLoadClient drives ProgressAnimator from page start and finish callbacks, animating
 * the loading bar in stages: a quick run to half, a slow run toward 90 percent, then a short
 * completion with a fade-out. Back presses from a registered ButtonPressHost walk the page history
 * before popping the fragment, and downloads started by the page go to the download service.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.webview.NightModeWebView;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

public class SimpleWebViewFragment extends BaseFragment implements View.OnClickListener, ButtonPressHost.ButtonPressListener {

    /**
     * Multiplier applied to the slow phase duration; at 1 the slow phase lasts the full 15000 ms.
     */
    private static final int PROGRESS_ANIMATION_DURATION_RATIO = 1;
    /**
     * Length in milliseconds of the slow 50 to 90 percent phase.
     */
    private static final int PROGRESS_ANIMATION_DURATION = 15000;
    private final PageLoadClient webViewClient = new PageLoadClient();   //webview加载的回调监听
    private final ProgressAnimator progressAnimator = new ProgressAnimator();   //进度条UI控制器
    private String url;  //webview要加载的web url
    /**
     * Must be set before the fragment attaches, since registration happens only in onAttach.
     */
    private ButtonPressHost buttonPressSource;

    private NightModeWebView webView2;  //webView
    private LoadingProgressBar progressBar;   //加载进度条

    public static SimpleWebViewFragment newInstance(String url) {
        SimpleWebViewFragment simpleWebViewFragment = new SimpleWebViewFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            if (TextUtils.isEmpty(uri.getAuthority())) {
                url = "http://" + url;
            }
        } else {
            url = "";
        }
        args.putString("webview_url", url);
        simpleWebViewFragment.setArguments(args);
        return simpleWebViewFragment;
    }

    public void setButtonPressSource(ButtonPressHost buttonPressSource) {
        this.buttonPressSource = buttonPressSource;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {  //获取fragment的参数
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments, url stays null and that is what gets loaded.
            url = args.getString("webview_url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_webview_fragment, container, false);
        view.findViewById(R.id.back).setOnClickListener(this);
        webView2 = (NightModeWebView) view.findViewById(R.id.simple_webview);
        progressBar = (LoadingProgressBar) view.findViewById(R.id.loading_progressbar);
        // Progress targets are computed as percentages of this value, so 50 percent is 5000 and 90
        // percent is 9000.
        progressBar.setMax(10000);  //最大值为10000
        // The client and download listener are installed before loadUrl so the first page load
        // already reports progress and downloads.
        initWebView();
        webView2.loadUrl(url);  //加载网页
        return view;
    }

    private void initWebView() {
        webView2.setWebViewClient(webViewClient);
        webView2.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                startDownload(webView2.getUrl(), url, userAgent, contentDisposition, mimetype, contentLength);
                // With no history, the page existed only to trigger this download, so the fragment
                // is closed instead of leaving an empty view.
                if (!webView2.canGoBack()) {
                    closeFragment();
                }
            }
        });
        WebSettings webSettings = webView2.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        WebViewUtils.setJavaScriptEnabledSafe(webSettings, true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadsImagesAutomatically(true);
        // Cached content is used whenever present, even if stale; the network is used only on a
        // cache miss.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        WebViewUtils.applyCachePaths(webView2);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebViewUtils.pauseWebView(webView2);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewUtils.resumeWebView(webView2);
    }

    @Override
    public void onDestroyView() {
        // The field is nulled after destroy so canGoBack and goBack do nothing once the view is
        // gone.
        super.onDestroyView();
        if (webView2 != null) {
            webView2.destroy();
            webView2 = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registration happens only here, so a source set after attach is never registered for
        // back presses.
        super.onAttach(activity);
        if (buttonPressSource != null) {
            buttonPressSource.registerButtonPressReceiver(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (buttonPressSource != null) {
            buttonPressSource.unregisterButtonPressReceiver(this);
        }
    }

    @Override
    public void onClick(View v) {
        // If pending transactions were executed, the click is dropped so it does not act on a
        // fragment state that just changed.
        if (getActivity().getSupportFragmentManager().executePendingTransactions()) {
            return;
        }
        switch (v.getId()) {
            case R.id.back: {
                closeFragment();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackButtonPressed() {
        // History is walked first; the fragment is popped only when there is no earlier page.
        if (canGoBack()) {
            goBack();
        } else {
            closeFragment();
        }
    }

    @Override
    public void onMenuButtonPressed() {
    }

    private boolean canGoBack() {
        return webView2 == null ? false : webView2.canGoBack();
    }

    private void goBack() {
        if (webView2 != null) {
            webView2.goBack();
        }
    }

    private void closeFragment() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Steps run in order: skip if the fragment is no longer active, show a dialog if downloads are
     * unavailable, log the trigger, stop if there is not enough free space, then queue the
     * download and show a toast. The trigger is logged even when the space check then stops the
     * download.
     */
    private void startDownload(String pageUrl, String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }
        if (!SystemUtil.isDownloadAvailable()) {
            EventDispatcher.post(new ItemPair2(new MessageDialogFactory(-1, R.string.download_not_avaliable_dialog_message), null));
            return;
        }

        DownloadEvent downloadEvent = new DownloadEvent(DownloadEvent.DownloadStep.TRIGGER);
        DrarinoStatsReporter.logEvent(downloadEvent);

        if (!DownloadUtils.hasFreeSpace(contentLength))
            return;

        DownloadServiceBridge.getInstance().addDownload(null, null, false, pageUrl, url, userAgent, contentDisposition, mimeType, contentLength, null, false);

        OpThemedToast.makeText(SystemUtil.getApplicationContext(), R.string.news_ad_download_started, Toast.LENGTH_SHORT).show();
    }

    class PageLoadClient extends WebViewClient {
        private PageLoadClient() {
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form resubmission is always accepted, so pages reloaded after a POST are sent again
            // without asking.
            resend.sendToTarget();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {   //页面开始加载
            // The bar restarts on every page start, including redirects and in-page navigations
            // that report a start.
            progressAnimator.reset();
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {   //页面加载结束
            progressAnimator.completeProgress();
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }
    }

    /**
     * Animates the bar in stages, and every new animation cancels the previous one so only one
     * progress animator runs at a time.
     */
    class ProgressAnimator {
        private ValueAnimator progressAnimator;
        private ValueAnimator fadeAnimator;
        /**
         * Set once the page finishes so the slow phase is not chained after the first phase ends.
         */
        private boolean pageLoaded;
        /**
         * Play time of the slow phase, used to seek a newly built slow animator.
         */
        private Long savedPlayTime;

        private ProgressAnimator() {
        }

        private void reset() {
            resetProgress();
            ViewUtils.setVisibility(progressBar, View.VISIBLE);
            progressBar.setCompressed(false);
            // Runs 0 to 5000 over 300 ms, then chains the slow phase unless the page has finished.
            animateToHalf();
        }

        private void completeProgress() {
            // A hidden bar means the load was already reset, so nothing is animated and the state
            // is only cleared.
            if (progressBar.getVisibility() != View.VISIBLE) {
                resetProgress();
                return;
            }

            pageLoaded = true;
            int duration = 80;
            // Built but not started here; for example, from 7000 the bar runs to 10000 over 80 ms,
            // in step with the 80 ms fade.
            animateProgress(progressBar.getProgress(), progressBar.getMax(),
                    duration, new AccelerateInterpolator());
            startFadeOut();

            AnimatorSet set = new AnimatorSet();
            // fadeAnimator is non-null here because the visibility check above also holds inside
            // startFadeOut.
            set.playTogether(progressAnimator, fadeAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The reset is posted to the UI thread rather than run inside the end
                    // callback.
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetProgress();
                        }
                    });
                }
            });

            set.start();
        }

        private void animateToHalf() {
            // Zero here makes the slow phase start from its beginning on each new load.
            savedPlayTime = 0l;
            startProgressAnimation(0, progressBar.getMax() * 50 / 100, 300,
                    new AccelerateInterpolator());

            // Continue slowly towards 90% unless the page has already finished.
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!pageLoaded) {
                        animateSlowProgress();
                    }
                }
            });
        }

        private void animateSlowProgress() {
            int fiftyMax = progressBar.getMax() * 50 / 100;
            // Slow phase runs 5000 to 9000 with a decelerating curve, so most of the movement
            // happens early.
            int toMax = progressBar.getMax() * 90 / 100;
            int original;

            original = PROGRESS_ANIMATION_DURATION;

            startProgressAnimation(fiftyMax, toMax, original * PROGRESS_ANIMATION_DURATION_RATIO,
                    new DecelerateInterpolator(2));
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    savedPlayTime = animator.getCurrentPlayTime();
                }
            });
            // Seeks the new animator to the recorded time so the slow phase resumes rather than
            // restarting.
            if (savedPlayTime != null) {
                progressAnimator.setCurrentPlayTime(savedPlayTime);
            }
        }

        private void resetProgress() {
            pageLoaded = false;
            cancelFadeAnimator();
            cancelProgressAnimator();
            progressBar.setProgress(0);
            ViewUtils.setVisibility(progressBar, View.INVISIBLE);
        }

        private void updateProgress(int progress) {
            // Progress only moves forward, so an animator starting below the current value cannot
            // pull the bar back.
            if (progress > progressBar.getProgress()) {
                progressBar.setProgress(progress);
            }
        }

        private void animateProgress(int startProgress, int endProgress, int duration,
                                     Interpolator interpolator) {
            cancelProgressAnimator();
            progressAnimator = ValueAnimator.ofInt(startProgress, endProgress);
            progressAnimator.setDuration(duration);
            progressAnimator.setInterpolator(interpolator);

            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    updateProgress(val);
                }
            });
        }

        private void startProgressAnimation(int startProgress, int endProgress, int duration,
                                            Interpolator interpolator) {
            animateProgress(startProgress, endProgress, duration, interpolator);
            progressAnimator.start();
        }

        private void cancelProgressAnimator() {
            if (progressAnimator != null) {
                // Seeking to the current time pushes one last update through the listeners before
                // they are removed.
                progressAnimator.setCurrentPlayTime(progressAnimator.getCurrentPlayTime());

                // Listeners are removed before cancel so the first phase's end listener does not
                // fire and start the slow phase on a cancelled load.
                progressAnimator.removeAllListeners();
                progressAnimator.removeAllUpdateListeners();
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }

        private void cancelFadeAnimator() {
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
                // Alpha is restored so the next load does not show a bar left transparent by a
                // cancelled fade.
                progressBar.setAlpha(1f);
                progressBar.clearAnimation();
            }
        }

        private void startFadeOut() {
            if (progressBar.getVisibility() != View.VISIBLE) return;
            cancelFadeAnimator();
            // Only built here; completeProgress starts it together with the progress animator in
            // one set.
            fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            fadeAnimator.setDuration(80);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progressBar.setAlpha((Float) animation.getAnimatedValue());
                }
            });
        }
    }
}
