package com.opera.android.utilities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.opera.android.R;

/**
 * Static holder for display data. init() must run first; only dpToPx initialises itself when
 * needed.
 */
public class DisplayUtil {
  /**
   * One shared Point, filled on demand by getScreenSize(). It stays 0x0 until that first runs, and
   * each call overwrites it.
   */
  private static Point screenSize = new Point();

  private static Display display;
  private static DisplayMetrics metrics;
  private static float xDpi;
  private static float yDpi;
  private static float diagonalInches;

  /**
   * Call this once before using any other methods of this class.
   */
  public static void init(Activity activity) {
    display = activity.getWindowManager().getDefaultDisplay();
    metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // Order matters: initDiagonalInches() divides the screen size by the DPI values that initDpi()
    // sets.
    initDpi();
    initDiagonalInches();
  }

  private static View.OnLayoutChangeListener actionModeLayoutListener;

  /**
   * Adds or removes one shared layout listener. It only has an effect on API 19, and only when the
   * decor view has a View in its mActionModeView field.
   */
  private static void setActionModeGuard(final boolean enable) {
    // Android 4.4 pushes the action mode view down in fullscreen. We remedy this by keeping the
    // mStatusGuard view's height equal to the action mode view's top margin.
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) { // For Android Kitkat
      return;
    }
    final ViewGroup decorView = (ViewGroup) SystemUtil.getMainActivity().getWindow().getDecorView();
    final Object actionModeViewObject = ReflectUtils.getField(decorView, "mActionModeView");
    if (!(actionModeViewObject instanceof View)) {
      return;
    }
    View actionModeView = (View) actionModeViewObject;
    // Enabling twice adds no second listener, and disabling without a listener does nothing.
    if (enable && actionModeLayoutListener == null) {
      actionModeLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
          final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
          // Posted so the guard's size changes after the current layout pass rather than inside
          // it.
          v.post(new Runnable() {
            @Override
            public void run() {
              final Object statusGuardObject = ReflectUtils.getField(decorView, "mStatusGuard");
              if (statusGuardObject instanceof View) {
                final View statusGuard = (View) statusGuardObject;
                final FrameLayout.LayoutParams statusGuardLayoutParams = (FrameLayout.LayoutParams) statusGuard.getLayoutParams();
                // Only changing the size on a real difference avoids starting a fresh layout every
                // time the listener fires.
                if (statusGuardLayoutParams.height != layoutParams.topMargin) {
                  statusGuardLayoutParams.height = layoutParams.topMargin;
                  statusGuard.setLayoutParams(statusGuardLayoutParams);
                }
              }
            }
          });

        }
      };
      actionModeView.addOnLayoutChangeListener(actionModeLayoutListener);
    } else if (!enable && actionModeLayoutListener != null) {
      actionModeView.removeOnLayoutChangeListener(actionModeLayoutListener);
      actionModeLayoutListener = null;
    }
  }

  /**
   * Returns true once the work is queued on the UI thread, so true does not mean the flags are
   * applied yet. Returns false only if queueing throws.
   */
  public static boolean setFullscreen(final Activity activity, final boolean fullscreen) {
    try {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final Window window = activity.getWindow();
          // The opposite flag is cleared first so the two flags are never set together.
          window.clearFlags(fullscreen
                  ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                  : WindowManager.LayoutParams.FLAG_FULLSCREEN);
          window.addFlags(fullscreen
                  ? WindowManager.LayoutParams.FLAG_FULLSCREEN
                  : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

          if (!fullscreen) {
            // Set a black background for a short while, then remove it again.
            window.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            // The black background stays for 300 ms, then the window background is cleared to
            // null.
            window.getDecorView().postDelayed(new Runnable() {
              @Override
              public void run() {
                window.setBackgroundDrawable(null);
              }
            }, 300);
          }
          setActionModeGuard(fullscreen);

          // Applies only on API levels 19 and 20.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // KitKat only
            final View statusBar = activity.findViewById(R.id.status_bar);
            if (statusBar != null) {
              statusBar.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
            }
          }
        }
      });
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public static void setFullscreen(boolean enable) {
    setFullscreen(SystemUtil.getMainActivity(), enable);
  }

  /**
   * If there is no height provided by the OS we return "0" instead.
   *
   * @return The height in pixels of the status bar.
   */
  public static int getStatusBarHeight() {
    final Resources resources = SystemUtil.getMainActivity().getResources();
    // getIdentifier gives 0 when the resource is absent.
    int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
    return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
  }

  /**
   * Returns the size of the whole screen, with black bars.
   */
  public static Point getScreenSize() {
    // Returns the shared Point; each call overwrites its contents, so callers should copy it
    // before changing it.
    display.getSize(screenSize);
    return screenSize;
  }

  public static int getSmallestScreenWidth() {
    // A 0 side means the size was never read, so it is read now.
    if (screenSize.x == 0 || screenSize.y == 0) {
      getScreenSize();
    }
    return Math.min(screenSize.x, screenSize.y);
  }

  /**
   * @return Logical density of the display, the factor by which one dp is
   * multiplied to get the number of pixels. One dp is approximately equal
   * to one physical pixel on a 160dpi device.
   */
  public static float getDensity() {
    return metrics.density;
  }

  public static float getDiagonalInches() {
    return diagonalInches;
  }

  /**
   * Determine whether the screen is a large screen.
   * Returns true if (a) the screen layout size is at least
   * Configuration.SCREENLAYOUT_SIZE_LARGE, (b) the screen is large enough
   * physically and (c) both sides of the screen are at least 480 pixels.
   */
  public static boolean isLargeScreen() {
    // A missing main activity, or a display that init() never set, ends in false instead of an
    // exception.
    try {
      Configuration configuration = SystemUtil.getMainActivity().getResources().getConfiguration();
      if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
        return false;
      }

      Point size = getScreenSize();
      return (getDiagonalInches() >= 5.7

          // Both sides must be at least 480 pixels.
              && Math.min(size.x, size.y) >= 480);
    } catch (NullPointerException e) {
      return false;
    }
  }

  private static void initDpi() {
    // Fixed DPI values for devices that report wrong xdpi/ydpi.
    if (android.os.Build.DEVICE.equals("qsd8250_surf") || android.os.Build.MODEL.equals("Dell Streak")) {
      xDpi = 190;
      yDpi = 190;
    } else if (android.os.Build.MODEL.equals("VTAB1008")) {
      xDpi = 160;
      yDpi = 160;
    } else if (android.os.Build.MODEL.equals("Dell Streak 7")) {
      xDpi = 150;
      yDpi = 150;
    } else if (android.os.Build.MODEL.equals("A1_07")) {
      xDpi = 127.5f;
      yDpi = 100;
    } else if (android.os.Build.MODEL.startsWith("GT-N710") || android.os.Build.MODEL.equalsIgnoreCase("SCH-N719") || android.os.Build.MODEL.startsWith("SHV-E250")) {
      xDpi = 267;
      yDpi = 267;
    } else {
      // If a notable difference in xdpi/ydpi vs densityDpi (or between xdpi and ydpi)
      // is found, use the densityDpi to better match the OS.
      float xVsDensity = metrics.densityDpi - metrics.xdpi;
      float yVsDensity = metrics.densityDpi - metrics.ydpi;
      float xVsYDiff = Math.abs(metrics.ydpi - metrics.xdpi);

      // The density checks only catch xdpi/ydpi lower than densityDpi. For example, densityDpi 320
      // with xdpi 240 differs by 80, so 320 is used for both axes.
      if (xVsDensity >= 79 || yVsDensity >= 79 || xVsYDiff > 40) {
        xDpi = metrics.densityDpi;
        yDpi = metrics.densityDpi;
      } else {
        xDpi = metrics.xdpi;
        yDpi = metrics.ydpi;
      }
    }
  }

  private static void initDiagonalInches() {
    Point size = getScreenSize();
    // Example: 1080x1920 px at 480 dpi is 2.25 x 4 in, so the diagonal is about 4.59 in.
    float x = size.x / xDpi;
    float y = size.y / yDpi;
    DisplayUtil.diagonalInches = (float) Math.sqrt(x * x + y * y);
  }

  /**
   * Convert dp to pixels
   *
   * @param dp The value to convert to pixels
   * @return Number of pixels of the supplied dp value
   */
  public static int getDisplayWidth() {
    return getScreenSize().x;
  }

  public static int dp2px(float dp) {
    return dpToPx(dp);
  }

  public static int dpToPx(float dp) {
    if (metrics == null) {
      init(SystemUtil.getMainActivity());
    }

    // The +0.5 rounds to the nearest pixel for positive values: 3 dp at density 1.5 is 4.5, which
    // becomes 5. Negative values round toward zero.
    return (int) (dp * getDensity() + 0.5f);
  }

  /**
   * Convert dp to pixels using the system display metrics.
   *
   * @param dips The value to convert to pixels
   * @return Number of pixels of the supplied dp value
   */
  public static int dpToPxSystem(int dips) {
    // Truncates with no rounding, and uses the system metrics rather than those from init().
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dips, Resources.getSystem().getDisplayMetrics());
  }
}
