package com.opera.android.pushednotification;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

import com.opera.android.OperaStartActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Application-lifetime logic units for the push news feature. This app-wide view will be added to
 * WindowManager and will be managed in its lifetime.
 */
public class NewsView {

    /**
     * layoutParams for the NewsLayout
     */
    private final WindowManager.LayoutParams layoutParams;

    private final WindowManager windowManager;

    /**
     * the layout to show notification of the message
     */
    private final NewsLayout layout;

    /**
     * the timer to check news update
     */
    private Timer timer;

    /**
     * the count shown news
     */
    private int shownCount;

    /**
     * the news data
     */
    NewsData data;

    /**
     * the context that created this object
     */
    final Context context;

    /**
     * @param ctx the context that created this object
     */
    public NewsView(Context ctx) {
        // The window manager is taken from the application context, so the overlay is not tied to
        // the creating component.
        windowManager = (WindowManager) ctx.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // The short side does not depend on orientation. It feeds the small-screen rule in
        // NewsLayout.
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
        layout = createLayout(ctx, shortSide);
        layoutParams = new WindowManager.LayoutParams();
        // An overlay window type that draws above other apps. Not-touch-modal lets touches outside
        // the view reach the windows behind it.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        //rest fields in class
        this.context = ctx;
        shownCount = 0;
    }

    /**
     * creates a layout for notification
     */
    private NewsLayout createLayout(Context ctx, int shortWidth) {
        // Returns the shared layout, so each new NewsView replaces its key listener.
        NewsLayout nl = NewsLayout.getInstance(ctx, shortWidth);
        nl.setFocusable(true);
        nl.setFocusableInTouchMode(true);
        nl.setOnKeyListener(new NewsView$2(this));
        return nl;
    }

    /**
     * @return whether a home screen app is in the foreground
     */
    private boolean isLauncherForeground(Context ctx) {
        List<String> launchers = getHomePackages(ctx);
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the top one. An empty list would throw on get(0).
        ActivityManager.RunningTaskInfo topStack = activityManager.getRunningTasks(1).get(0);
        return launchers.contains(topStack.topActivity.getPackageName());
    }

    /**
     * Returns the list of package names of launchers.
     */
    private List<String> getHomePackages(Context ctx) {
        List<String> names = new ArrayList<String>();
        PackageManager pm = ctx.getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Every activity that answers the home intent counts, so devices with several launchers
        // are covered.
        for (ResolveInfo info : pm.queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)) {
            names.add(info.activityInfo.packageName);
        }
        return names;
    }

    /**
     * Cancel the timer if there is one.
     */
    private void cancelTimer() {
        // A cancelled Timer cannot be reused, so advance creates a fresh one each time.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * If the layout is already added, updates it by two new rows of text. If it is not yet added,
     * adds the layout and update the two rows of text.
     */
    public void show() {
        // Disabling notifications also removes the view and resets the count.
        if (!PushedNotificationPrefs.isSystemNotificationEnabled(context)) {
            hide();
            return;
        }
        // Off the home screen nothing is shown. The next try is scheduled and one repetition is
        // used up.
        if (!isLauncherForeground(context)) {
            advance();
            return;
        }
        // Requires data to be loaded.
        layout.setData(data);
        // Adding a view that is already added throws, hence the choice between add and update.
        if (!layout.isAttached()) {
            windowManager.addView(layout, layoutParams);
        } else {
            windowManager.updateViewLayout(layout, layoutParams);
        }
    }

    /**
     * Reloads all news data from the given message on a background thread. Shows the layout if the
     * message can be parsed, else hides it.
     */
    public void loadData(String msg) {
        // Parsing downloads bitmaps, so it runs on a new thread and reports back through the
        // handler.
        new NewsView$1(this, msg).start();
    }

    /**
     * Removes the layout and cancels the timer. If the layout is removed, you can call #show() to
     * show the layout again (#show() will add it again). If the layout is not removed, you can call #show() to
     * update the contents.
     */
    public void hide() {
        // Resetting shownCount makes the next data start a fresh round of repetitions.
        removeLayout();
        cancelTimer();
        shownCount = 0;
    }

    /**
     * Opens the given url by a viewing intent.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        Context appCtx = context.getApplicationContext();
        intent.setClass(appCtx, OperaStartActivity.class);
        // NEW_TASK is needed because the context may be a service rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Removes the layout from the WindowManager when necessary.
     */
    public void removeLayout() {
        // removeView on a view that is not attached throws, hence the guard.
        if (layout.isAttached()) {
            windowManager.removeView(layout);
        }
    }

    /**
     * Schedules the next showing of the layout. Outputs a notification instead of the layout if
     * show count reaches its max value.
     */
    public void advance() {
        if (data != null) {
            // Post-increment: with repeatCount 10 the timer is scheduled on calls 1 to 10
            // (shownCount 0 to 9), and call 11 posts the system notification. With no data,
            // nothing happens.
            if (shownCount++ < data.getRepeatCount()) {
                long interval = data.getIntervalMillis();
                //schedule the timer for data update
                cancelTimer();
                timer = new Timer();
                // The task runs on the Timer thread and only posts to the handler, so showing
                // happens on the handler's thread.
                timer.schedule(new NewsView$3(this), interval);
            } else {
                //show a notification
                String title = (String) data.getItemValue(1, "title");
                String brief = (String) data.getItemValue(1, "brief");
                String url = (String) data.getItemValue(1, "url");
                url += "&change=1";
                if (PushedNotificationPrefs.isSystemNotificationEnabled(context)) {
                    NotificationHandler.showUrlNotification(context, title, brief, url, false);
                }
                // Removes the view and resets the count after the final notification.
                hide();
            }
        }
    }
}
