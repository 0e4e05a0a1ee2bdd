/*
 * Shows a GDT splash ad inside a caller-supplied container and turns the SDK's listener events
 * into AdViewCallback calls. On Android M and above, basic permissions are requested first, and
 * the ad request starts only once they are granted. showSplash arms the base-class timeout,
 * detaches any earlier listener, and starts a SplashAD that fetches and shows itself in
 * adRootView. Each listener event cancels that timeout before forwarding. dismiss nulls the
 * listener's callback, which silences every later SDK event, so each show call reports through its
 * own listener alone.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.PermissionUtils;
import com.opera.android.utilities.PermissionUtils.ChangeHmgListener;
import com.opera.android.utilities.SystemUtil;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tencent.mtt.R;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class GdtSplashAdLoader extends AdView {

  private String appId;

  private String posId;

  private GdtSplashListener gdtListener;

  private AdItem.AdVendor adType;

  public GdtSplashAdLoader(String appId, String posId, AdItem.AdVendor adType) {
    this.appId = appId;
    this.posId = posId;
    this.adType = adType;
  }

  @Override
  public void show(
      final Activity activity,
      final ViewGroup adRootView,
      final TextView skipText,
      final int timeout,
      final AdViewCallback callback) {
    // On M and above the splash waits for the permission result. A denial is reported as
    // onTimeout, so the caller sees it the same way as an ad that never arrived.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PermissionUtils.requestBasicPermissions(
          new ChangeHmgListener() {
            @Override
            public void onGranted() {
              showSplash(activity, adRootView, skipText, timeout, callback);
            }

            @Override
            public void onDenied() {
              callback.onTimeout();
            }
          });
    } else {
      showSplash(activity, adRootView, skipText, timeout, callback);
    }
  }

  private void showSplash(
      Activity activity,
      ViewGroup adRootView,
      TextView skipText,
      int timeout,
      AdViewCallback callback) {
    // The fallback timeout is armed before anything else. dismiss then cuts off the listener from
    // any earlier show call, so that listener cannot fire callbacks into this new attempt.
    postTimeout(timeout, null, callback);
    dismiss();
    gdtListener = new GdtSplashListener(skipText, callback);
    // skipText is handed to the SDK as its skip control, and the same timeout value also bounds
    // the SDK's own fetch.
    SplashAD splashAd = new SplashAD(activity, skipText, posId, gdtListener, timeout);
    splashAd.fetchAndShowIn(adRootView);
    DrarinoStatsReporter.logEvent(
        new AdStatsEvent(
            AdEventType.REQUEST_AD,
            AdSource.GDT_SPLASH,
            "",
            AdLocation.SPLASH,
            -1));
  }

  /**
   * Every handler first checks callback, which becomes null once dismiss has run. A handler only
   * cancels the timeout and forwards while its loader still owns it.
   */
  class GdtSplashListener implements SplashADListener {

    AdViewCallback callback;

    TextView skipView;

    @Override
    public void onADLoaded(long l) {}

    GdtSplashListener(TextView skipView, AdViewCallback callback) {
      this.callback = callback;
      this.skipView = skipView;
    }

    /**
     * The ad closing, whether skipped or run out, is reported as onShown. This signals that the
     * splash is finished.
     */
    @Override
    public void onADDismissed() {
      if (callback != null) {
        cancelTimeout();
        callback.onShown();
      }
    }

    /**
     * No fill or a load error ends the attempt through onTimeout, the same path as the fallback
     * timeout and a permission denial.
     */
    @Override
    public void onNoAD(AdError adError) {
      if (callback != null) {
        cancelTimeout();
        callback.onTimeout();
      }
    }

    /**
     * The success stat is logged only when the vendor is GDT_SPLASH, so a loader built with
     * another vendor value still reports onLoaded but logs no GDT stats.
     */
    @Override
    public void onADPresent() {
      if (callback != null) {
        cancelTimeout();
        callback.onLoaded(wrapAd(adType));
        // The wrapper only carries adType: the ad itself is already drawn in adRootView by
        // fetchAndShowIn.
        if (adType == AdItem.AdVendor.GDT_SPLASH) {
          DrarinoStatsReporter.logEvent(
              new AdStatsEvent(
                  AdEventType.REQUEST_SUCCESS_AD,
                  AdSource.GDT_SPLASH,
                  "",
                  AdLocation.SPLASH,
                  1));
        }
      }
    }

    @Override
    public void onADClicked() {
      if (callback != null) {
        cancelTimeout();
        if (adType == AdItem.AdVendor.GDT_SPLASH) {
          DrarinoStatsReporter.logEvent(
              new AdStatsEvent(
                  AdEventType.CLICKED_AD,
                  AdSource.GDT_SPLASH,
                  "",
                  AdLocation.SPLASH,
                  -1));
        }
      }
    }

    /**
     * l is the remaining time in milliseconds. The label shows it rounded to whole seconds, so
     * 2600 ms shows 3 and 2400 ms shows 2; each tick also resets the skip background.
     */
    @Override
    public void onADTick(long l) {
      if (callback != null) {
        cancelTimeout();
        long sl = l / 1000;
        skipView.setBackground(SystemUtil.getAppContext().getResources().getDrawable(R.drawable.splash_skip_button));
        skipView.setText(SystemUtil.getAppContext().getResources().getString(R.string.skip_splash_timer, Math.round(l / 1000F)));
      }
    }

    /**
     * Exposure is logged as a display event, again only for the GDT_SPLASH vendor.
     */
    @Override
    public void onADExposure() {
      if (callback != null) {
        cancelTimeout();
        if (adType == AdItem.AdVendor.GDT_SPLASH) {
          DrarinoStatsReporter.logEvent(
              new AdStatsEvent(
                  AdEventType.DISPLAY_AD,
                  AdSource.GDT_SPLASH,
                  "",
                  AdLocation.SPLASH,
                  -1));
        }
      }
    }
  }

  /**
   * Detaches the current listener rather than stopping the SDK. Any later event from that SplashAD
   * falls through the null checks and is dropped.
   */
  @Override
  protected void dismiss() {
    if (gdtListener != null) {
      gdtListener.callback = null;
    }
  }

  private static AdItem wrapAd(AdItem.AdVendor adType) {
    return new SplashAdWrapper(adType);
  }

  /**
   * A placeholder AdItem whose only data is the vendor: its title is null, its key is null, and
   * its click and show hooks do nothing, because the SDK handles the real view.
   */
  public static class SplashAdWrapper extends AdItem {

    private AdVendor adSource;

    SplashAdWrapper(AdVendor source) {
      super(null);
      adSource = source;
    }

    @Override
    public String getTitle() {
      return super.getTitle();
    }

    @Override
    public AdVendor getVendor() {
      return adSource;
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      return super.equals(obj);
    }

    @Override
    public void onClick(View v, ClickCallback callback, String adSource, AdLocation adLocation) {}

    @Override
    public void onShow(View v, String adSource, AdLocation adLocation) {}

    @Override
    public Object getKey() {
      return null;
    }
  }

  /**
   * Fixed type code for this loader; the TouTiao loader returns 7.
   */
  @Override
  public int getType() {
    return 5;
  }
}
