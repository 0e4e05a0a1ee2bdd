/*
 * Runs an ad detail screen that hosts a MainFragment built from the launch intent's extras, a
 * title bar that fades and slides, and an optional PlayView video player. On create or on a new
 * intent it builds the layout, then posts the intent to a main-looper handler. That handler takes
 * a remote IAdActionListener binder from the extras and looks up the AdInfo by uuid to start
 * playback. Clicks, detail results, download events and finally the show time are forwarded to
 * that listener, and every remote call is wrapped so a failure is only logged. Foreground time is
 * summed between onResume and onPause and reported with the total lifetime in onDestroy.
 */
package com.bc.activities.details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bc.aidl.IAdActionListener;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.activities.details.fragment.MainFragment;
import com.bc.cache.downloader.AdCacheFileDownloadManager;
import com.bc.common.util.DeviceUtil;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.R;
import com.bc.swplay.PlayInfo;
import com.bc.swplay.listener.PlayViewCallback;
import com.bc.swplay.view.PlayView;
import com.bc.utils.BundleUtil;

/**
 * Implements PlayViewCallback so the PlayView can report ready, error, close, start and state
 * events here; the public notify and title methods are entry points for other code such as the
 * hosted fragment.
 */
public class AppDetailsActivity extends FragmentActivity implements PlayViewCallback {
    /**
     * Stays null until handleIntent finds a binder, so every notify method checks for null before
     * calling it.
     */
    private IAdActionListener adActionListener;
    /**
     * startTime is set once in onCreate, resumeTime is 0 whenever the screen is not counted as in
     * the foreground, and playedDuration is the summed foreground time in milliseconds.
     */
    private long startTime;
    private long resumeTime;
    private long playedDuration;

    TextView titleView;
    View startPlayButton;

    /**
     * The hide pair moves the title 100 pixels to the right while fading it out, and the show pair
     * reverses both properties.
     */
    private PropertyValuesHolder translateOutHolder = PropertyValuesHolder.ofFloat("translationX", 0, 100);
    private PropertyValuesHolder translateInHolder = PropertyValuesHolder.ofFloat("translationX", 100, 0);

    private PropertyValuesHolder fadeOutHolder = PropertyValuesHolder.ofFloat("alpha", 1, 0);
    private PropertyValuesHolder fadeInHolder = PropertyValuesHolder.ofFloat("alpha", 0, 1);

    private ObjectAnimator hideAnimator;
    private ObjectAnimator showAnimator;

    /**
     * Looked up in initViews and null before that; startPlayButton is only set through
     * setStartPlayBtn and may stay null.
     */
    PlayView playView = null;
    private String adUuid = null;

    MainFragment detailFragment = null;

    /**
     * titleView must be found before initAnimators, because the animators are bound to that view
     * object when they are created.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.top_app_name);
        initDetailFragment();
        initAnimators();
        playView = (PlayView) findViewById(R.id.bcad_sw_play_view);
    }

    /**
     * The fragment receives the activity's own extras bundle as its arguments;
     * commitAllowingStateLoss lets the add go through even if the state has already been saved.
     */
    private void initDetailFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        detailFragment = new MainFragment();
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = null;
            // getExtras can throw while unpacking the bundle; the failure is logged and the
            // fragment is added without arguments.
            try {
                bundle = intent.getExtras();
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "handleIntent getExtras Exception:" + e);
            }
            if (bundle != null) {
                detailFragment.setArguments(bundle);
            }
        }
        transaction.add(R.id.layout_app_details_body, detailFragment, "tag_main");
        transaction.commitAllowingStateLoss();
    }

    private void initAnimators() {
        hideAnimator = ObjectAnimator.ofPropertyValuesHolder(titleView, fadeOutHolder, translateOutHolder);
        showAnimator = ObjectAnimator.ofPropertyValuesHolder(titleView, fadeInHolder, translateInHolder);

        hideAnimator.addListener(hideAnimListener);
        showAnimator.addListener(showAnimListener);
    }

    /**
     * Keeps the title visible in every outcome, so a show that is cancelled halfway still leaves
     * the title visible.
     */
    private Animator.AnimatorListener showAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Makes the title visible while it fades, then removes it from the layout when the animation
     * ends or is cancelled.
     */
    private Animator.AnimatorListener hideAnimListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            titleView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            titleView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            titleView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Skips finish() once the fragment manager reports it is destroyed, so a back press during
     * teardown does nothing.
     */
    private synchronized void finishIfNotDestroyed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed()) {
            finish();
        }
    }

    /**
     * Each notify method follows the same pattern: it does nothing without a listener, and it logs
     * and swallows exceptions from the remote call.
     */
    public void notifyShowDetail() {
        if (adActionListener != null) {
            try {
                adActionListener.showDetail();
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "showDetail Exception:" + e);
            }
        }
    }

    public void notifyBtnClick(int action) {
        if (adActionListener != null) {
            try {
                adActionListener.btnClick(action);
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "btnClick Exception:" + e);
            }
        }
    }

    public void notifyDetailFailed(String reason) {
        if (adActionListener != null) {
            try {
                adActionListener.showDetailFailed(reason);
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "showDetail Exception:" + e);
            }
        }

    }

    public void notifyPendingDownload() {
        if (adActionListener != null) {
            try {
                adActionListener.pendingDownload();
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "btnClick Exception:" + e);
            }
        }
    }

    /**
     * A null or empty title is ignored and the previous text stays.
     */
    public void setTitleText(String title) {
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    /**
     * Cancelling runs the cancel listener first. If a hide is running when a show is requested,
     * the title is set to GONE, then the show's start sets it back to VISIBLE, and the 800 ms
     * animation runs from alpha 0.
     */
    public void animateTitle(boolean out) {
        if (hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        if (showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (out) {
            hideAnimator.setDuration(800).start();
        } else {
            showAnimator.setDuration(800).start();
        }
    }

    public void notifyDetailResult(boolean result, String message) {
        if (adActionListener != null) {
            try {
                adActionListener.requestDetailResult(result, message);
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "btnClick Exception:" + e);
            }
        }
    }

    /**
     * After notifying the listener, the player is also asked to refresh.
     */
    public void notifyAutoDownload() {
        if (adActionListener != null) {
            try {
                adActionListener.autoDownload();
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "btnClick Exception:" + e);
            }
        }
        if (playView != null) {
            playView.scheduleRefresh();
        }

    }

    /**
     * The start button is revealed only if setStartPlayBtn ran earlier. A click switches the
     * window to fullscreen, hides the button and shows the player.
     */
    @Override
    public void onPlayReady(int totalTimeSeconds, boolean canSkip) {
        Logger.e ("PlayView", "onPlayReady totalTimeSeconds = " + totalTimeSeconds);
        if (startPlayButton != null) {
            startPlayButton.setVisibility(View.VISIBLE);
            startPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AppDetailsActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    startPlayButton.setVisibility(View.GONE);
                    playView.setVisibility(View.VISIBLE);
                    playView.showPlayView(false);
                }
            });
        }
    }

    /**
     * Undoes what the start click set up: the window leaves fullscreen and the orientation is set
     * back to portrait.
     */
    @Override
    public void onPlayError(int errorCode, String errorMsg) {
        if (startPlayButton != null) {
            startPlayButton.setVisibility(View.GONE);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onPlayClosed() {

        // playView is used without a null check; this callback is only registered in initPlayView,
        // which requires a non-null playView.
        AppDetailsActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        playView.setVisibility(View.GONE);
    }

    @Override
    public void onPlayStarted() {

        if (startPlayButton != null) {
            startPlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * The play state goes to the fragment, and the player refreshes itself as well.
     */
    @Override
    public void onPlayStateChanged(int state) {
        if (detailFragment != null) {
            detailFragment.updatePlayState(state);
        }
        if (playView != null) {
            playView.scheduleRefresh();
        }
    }

    /**
     * Takes the same path as a back press that the player does not consume.
     */
    public void goBack(View view) {
        // 3: back button action
        notifyBtnClick(3);
        finishIfNotDestroyed();
    }

    @Override
    public void onBackPressed() {
        // The player gets the first chance at the back press; if it returns true, for example
        // while it is handling its own view, the activity stays open.
        if (playView == null || !playView.onBackPressed()) {
            notifyBtnClick(3);
            finishIfNotDestroyed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
        if (playView != null) {
            playView.onConfigurationChanged(newconfig);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("AppDetailsActivity", "onCreate");

        // The window is shown over the lock screen only while the device reports it is locked;
        // otherwise the flag is cleared.
        if (DeviceUtil.isScreenLocked(this)) {
            Logger.d("AppDetailsActivity", "screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.d("AppDetailsActivity", "screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.bcad_activity_app_details);
        initViews();
        Intent intent = getIntent();
        // The intent is handled on the main looper after layout setup
        Message message = messageHandler.obtainMessage(0);
        message.obj = intent;
        message.sendToTarget();
        startTime = System.currentTimeMillis();
        playedDuration = 0;
    }

    /**
     * Any restore from saved state closes the screen instead of rebuilding it; super is not
     * called.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.d("AppDetailsActivity", "onRestoreInstanceState " + savedInstanceState);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d("AppDetailsActivity", "onResume");
        resumeTime = System.currentTimeMillis();
        // Each resume asks the shared download manager to resume its Wi-Fi downloads.
        AdCacheFileDownloadManager.getInstance(getApplicationContext()).resumeDownloadsOnWifi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d("AppDetailsActivity", "onPause");
        // Accumulate the time spent in the foreground since the last resume
        if (resumeTime > 0) {
            long time = System.currentTimeMillis();
            if (time > resumeTime) {
                playedDuration += (time - resumeTime);
            }
            resumeTime = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        long time = System.currentTimeMillis();
        // If the activity is destroyed while still counted as resumed, the open interval is added
        // first. Example: started at 0 and resumed at 5000, destroyed at 9000, with 2000 already
        // counted, reports 9000 and 6000.
        long showDuration = time - startTime;
        if (showDuration > 0 && adActionListener != null) {
            try {
                if (resumeTime > 0) {
                    if (time > resumeTime) {
                        playedDuration += (time - resumeTime);
                    }
                    resumeTime = 0;
                }
                adActionListener.showTime(showDuration, playedDuration);
            } catch (Exception e) {
                Logger.e("AppDetailsActivity", "btnClick Exception:" + e);
            }
        }
        // The player is released only after the times have been reported.
        if (playView != null) {
            playView.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Logger.d("AppDetailsActivity", "onNewIntent");
        // setIntent makes initDetailFragment, through getIntent, see the new extras. The old
        // player is destroyed before the layout is rebuilt. startTime and playedDuration are not
        // reset, so the reported times span both intents.
        setIntent(newIntent);
        if (playView != null) {
            playView.onDestroy();
        }
        setContentView(R.layout.bcad_activity_app_details);
        initViews();
        Message message = messageHandler.obtainMessage(0);
        message.obj = newIntent;
        message.sendToTarget();
    }

    /**
     * Bound to the main looper, so handleIntent runs on the UI thread; any exception from it is
     * printed and logged instead of propagating.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                try {
                    handleIntent(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d("AppDetailsActivity", "handleIntent exception : " + e.getClass().getName());
                }
            }
        }
    };

    /**
     * The two try blocks are independent, so a failure while reading the listener does not stop
     * the playback lookup. A new intent without a binder keeps the listener from the earlier
     * intent.
     */
    private void handleIntent(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Logger.e("AppDetailsActivity", " getExtras == NULL");
            } else {
                try {
                    IBinder binder = BundleUtil.getBinder(bundle, "binder_ad_action_listener");
                    if (binder != null) {
                        adActionListener = IAdActionListener.Stub.asInterface(binder);
                    }
                } catch (Exception e) {
                    // the action listener is optional
                }
            }
        } catch (Exception e) {
            Logger.e("AppDetailsActivity", "handleIntent getExtras Exception:" + e);
        }
        try {
            // A missing uuid or a cache miss gives no AdInfo, and the screen then shows without a
            // player.
            adUuid = intent.getStringExtra("intent_ad_uuid");
            AdInfo adInfo = AdInfoCache.getInstance().getAdInfo(adUuid);
            if (adInfo != null) {
                PlayInfo playInfo = adInfo.getSwPlayInfo();
                // Playback starts only when the play info has a non-empty URL.
                if (playInfo != null && !TextUtils.isEmpty(playInfo.getPlayUrl())) {
                    initPlayView(playInfo);
                }
            }
        } catch (Exception e) {
            Logger.e("AppDetailsActivity", "handleIntent get uuid Exception:" + e);
        }
    }

    /**
     * This activity is registered as the callback before startPlay, so events raised during start
     * are received.
     */
    private void initPlayView(PlayInfo playInfo) {
        if (playView != null) {
            playView.setPlayViewListener(this);
            playView.startPlay(this, playInfo, adUuid);
        }
    }

    /**
     * The stored view only takes effect if it is set before onPlayReady fires.
     */
    public void setStartPlayBtn(View view) {
        this.startPlayButton = view;
    }

    /**
     * Progress updates are received but not used.
     */
    @Override
    public void onPlayProgress(int progress) {

    }
}
