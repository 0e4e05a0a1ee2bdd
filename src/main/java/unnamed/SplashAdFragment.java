/*
 * Full-screen fragment that shows one splash ad from the "splash_common" pool and then removes
 * itself. show adds it when no splash is showing and the pool is either missing or passes canShow.
 * onViewCreated checks canShow again before loading. That check then either posts
 * SplashFinishEvent(true) and loads the ad, or dismisses. Pool callbacks render the ad by vendor
 * and schedule dismissal through dismissAfter, which posts SplashFinishEvent(false). While the
 * fragment is attached it locks the activity to portrait and takes the button-press callbacks,
 * whose handlers do nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DailyLimitedTasks;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import unnamed.AdItem2.TouchPoints;
import unnamed.AdPoolSource2.AdSourceType;
import unnamed.AdStatsEvent.AdLocation;

public class SplashAdFragment extends Fragment implements ButtonPressHost.ButtonPressListener {

  /**
   * Set in onAttach and cleared in onDetach. show reads it so a second splash is never added on
   * top of a visible one.
   */
  private static boolean isShowing = false;
  private static String threadTag = "AdSplash";
  private ImageView splashImage;
  private ImageView holderImage;
  private ViewGroup adContainer;
  private TextView skipView;
  private CountDownTimer countDownTimer = null;
  /**
   * Every delayed dismissal goes through this main-thread handler, so dismiss can drop all pending
   * ones at once.
   */
  Handler handler = new Handler(Looper.getMainLooper());
  private int backupOrientation;
  private View root;

  public SplashAdFragment() {}

  /**
   * Each call posts its own runnable. The first one to run removes the fragment and clears the
   * handler, which cancels the rest, unless the fragment has no activity at that point.
   */
  public void dismissAfter(long delay) {
    handler.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            dismiss();
            EventDispatcher.post(new SplashFinishEvent(false));
          }
        },
        delay);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    root = inflater.inflate(R.layout.splash_ad, container, false);
    adContainer = (ViewGroup) root.findViewById(R.id.splash_container);
    skipView = (TextView) root.findViewById(R.id.skip_view);
    splashImage = (ImageView) root.findViewById(R.id.splash_image);
    holderImage = (ImageView) root.findViewById(R.id.splash_holder);
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The check hops to a background thread and straight back to the main handler, so it runs on
    // the main thread after the background queue reaches it.
    ThreadUtils.postOnBackgroundThread(
        new Runnable() {
          @Override
          public void run() {
            handler.post(
                new Runnable() {
                  @Override
                  public void run() {
                    AdPoolSource2 pool = getAdPool();
                    boolean b = canShow(pool);
                    OpLog.debug("splashAd", "adPool = " + pool + ", canShowAd(adPool) = " + b);
                    if (b) {
                      EventDispatcher.post(new SplashFinishEvent(true));

                      loadSplash();
                    } else {
                      // A refused splash still stays on screen for 100 ms before it is removed.
                      dismissAfter(100);
                    }
                  }
                });
          }
        },
        threadTag);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * Stats names exist for three vendors only; any other vendor yields null.
   */
  public String sourceName(AdSourceType adSource) {
    switch (adSource) {
      case TOUTIAO_SPLASH:
        return "toutiao_splash";
      case GDT_SPLASH:
        return "gdt_splash";
      case BXB_SPLASH:
        return "bxb_splash";
      default:
        return null;
    }
  }

  private void loadSplash() {
    final long beginTime = System.currentTimeMillis();
    final AdPoolSource2 adPool = AdPoolRegistry.getPool("splash_common");
    // The pool's show limit is passed as the ad timeout.
    adPool.show(
        SystemUtil.getMainActivity(),
        adContainer,
        skipView,
        adPool.getShowLimit(),
        new AdView.AdViewCallback() {
          @Override
          public void onShown() {
            dismissAfter(0);
          }

          @Override
          public void onLoaded(final AdView.AdItem ad) {
            // Marking the daily task and storing the show time feed canShow's per-day limit and
            // its time-since-last-show check.
            holderImage.setVisibility(View.GONE);
            DailyLimitedTasks.getInstance().markDone("splash_common");
            SettingsManager.getInstance().setLastSplashShowTime(System.currentTimeMillis());
            switch (ad.getVendor()) {
              // TouTiao renders its own view, which fills the container, so the skip label and
              // static image are hidden.
              case TOUTIAO_SPLASH:
                skipView.setVisibility(View.GONE);
                splashImage.setVisibility(View.GONE);
                adContainer.addView(ad.getView());
                break;
              case BXB_SPLASH:
                // The ad's priority is used as the countdown in seconds, defaulting to 5 when it
                // is not positive. A priority of 3 gives 3000 ms.
                int timeout = ad.getPriority() > 0 ? ad.getPriority() : 5;
                startCountdown(timeout * 1000);
                skipView.setVisibility(View.VISIBLE);
                NewsImageLoader.loadImageOptional(splashImage, ad.getTitle(), false);
                ad.onShow(splashImage, sourceName(AdSourceType.BXB_SPLASH),
                    AdLocation.SPLASH);
                // The TouchPoints tag collects down and up events. The listener returns false, so
                // the click listener below still fires.
                splashImage.setTag(new TouchPoints());
                splashImage.setOnTouchListener(
                    new View.OnTouchListener() {

                      @Override
                      public boolean onTouch(View v, MotionEvent motionEvent) {
                        if (v.getTag() != null) {
                          if (v.getTag() instanceof TouchPoints) {
                            TouchPoints clickPoints = (TouchPoints) v.getTag();
                            switch (motionEvent.getAction()) {
                              case MotionEvent.ACTION_DOWN:
                                clickPoints.recordDown(motionEvent);
                                break;
                              case MotionEvent.ACTION_UP:
                                clickPoints.recordUp(motionEvent);
                                break;
                            }
                          }
                        }
                        return false;
                      }
                    });

                // A click hides the skip label and container, reports the click to the ad, and
                // closes the splash.
                splashImage.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    skipView.setVisibility(View.GONE);
                    adContainer.setVisibility(View.GONE);
                    ad.onClick(splashImage, null, sourceName(AdSourceType.BXB_SPLASH),
                        AdLocation.SPLASH);
                    dismissAfter(0);
                  }
                });
                break;
              default:
                break;
            }
          }

          @Override
          public void onTimeout() {
            // Keeps the splash visible for at least one second from the start of loading. A
            // timeout after 300 ms dismisses after a further 700 ms, and one after 1500 ms
            // dismisses at once.
            long duation = System.currentTimeMillis() - beginTime;
            if (duation < 1000) {
              dismissAfter(1000 - duation);
            } else {
              dismissAfter(0);
            }
          }
        });
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    isShowing = true;
    ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
    // The current orientation is saved here and restored in onDetach, where the pending countdown
    // is also cancelled.
    backupOrientation = getActivity().getRequestedOrientation();
    SystemUtil.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  @Override
  public void onDetach() {
    getActivity().setRequestedOrientation(backupOrientation);
    ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
    super.onDetach();
    isShowing = false;
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
  }

  /**
   * Any earlier timer is cancelled first. The timer ticks every second, showing the remaining time
   * rounded to seconds, so 4600 ms shows 5. Finishing or tapping skip dismisses the splash.
   */
  private void startCountdown(int millisInFuture) {
    skipView.setVisibility(View.VISIBLE);
    skipView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismissAfter(0);
          }
        });
    if (countDownTimer != null) {
      countDownTimer.cancel();
    }
    countDownTimer =
        new CountDownTimer(millisInFuture, 1000) {
          @Override
          public void onTick(long millisUntilFinished) {
            skipView.setText(
                SystemUtil.getAppContext()
                    .getString(
                        R.string.skip_splash_timer, Math.round(millisUntilFinished / 1000f)));
          }

          @Override
          public void onFinish() {
            dismissAfter(0);
          }
        };
    countDownTimer.start();
  }

  @Override
  public void onBackButtonPressed() {}

  @Override
  public void onMenuButtonPressed() {}

  public static AdPoolSource2 getAdPool() {
    return AdPoolRegistry.getPool("splash_common");
  }

  /**
   * A missing pool still adds the fragment. onViewCreated's canShow(null) is then false, so it
   * dismisses after 100 ms. Any exception is printed and swallowed.
   */
  public static void show(Activity parentActivity, int containerId) {
    try {
      if (!isShowing) {
        AdPoolSource2 adPool = getAdPool();
        if (adPool == null) {
          addFragment(parentActivity, containerId);
        } else {
          if (canShow(adPool)) {
            addFragment(parentActivity, containerId);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * All four conditions must hold. More than the retry limit in seconds must have passed since the
   * last request: a limit of 300 needs over 300000 ms. More than the fetch timeout in seconds must
   * have passed since the last show. Neither the main fragment nor a folder popup may be open. The
   * daily task must still be under the request limit.
   */
  private static boolean canShow(AdPoolSource2 pool) {
    boolean canShow = false;
    if (pool == null) {
      canShow = false;
    } else {
      long lastRequestTime = SettingsManager.getInstance().getLastSplashRequestTime();
      int minSpacing = pool.getRetryLimit(); // 单位换算 秒 =》 毫秒， RetryLimit是秒为单位
      boolean meetSpacing = System.currentTimeMillis() - lastRequestTime > minSpacing * 1000;

      boolean isUsingDrawer = SystemUtil.getMainActivity().isMainFragmentOpen();
      boolean isUsingFolder = SystemUtil.getMainActivity().isFolderPopupOpen();
      boolean isUsingFunction = isUsingDrawer || isUsingFolder;
      long lastAdShowTime = SettingsManager.getInstance().getLastSplashShowTime();
      int maxNoResponseTime = pool.getFetchTimeout();
      boolean overTime =
          System.currentTimeMillis() - lastAdShowTime > maxNoResponseTime * 1000;
      canShow =
          meetSpacing
              && !isUsingFunction
              && overTime
              && DailyLimitedTasks.getInstance().canRun("splash_common", pool.getRequestLimit());
    }
    return canShow;
  }

  /**
   * Executing pending transactions right after commit attaches the fragment before this returns,
   * so isShowing is already true for the next show call.
   */
  private static void addFragment(Activity parentActivity, int containerId) {
    SplashAdFragment fragment = new SplashAdFragment();
    FragmentTransaction transaction = parentActivity.getFragmentManager().beginTransaction();
    transaction.add(containerId, fragment);
    transaction.commitAllowingStateLoss();
    parentActivity.getFragmentManager().executePendingTransactions();
  }

  /**
   * Does nothing when detached. Otherwise it removes the fragment at once and clears every
   * runnable still queued on the handler.
   */
  private void dismiss() {
    if (getActivity() != null) {
      FragmentManager fragmentManager = getActivity().getFragmentManager();
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.remove(this);
      transaction.commitAllowingStateLoss();
      fragmentManager.executePendingTransactions();
      handler.removeCallbacksAndMessages(null);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
