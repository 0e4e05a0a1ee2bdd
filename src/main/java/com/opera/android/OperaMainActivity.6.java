package com.opera.android;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.utilities.ConnectivityMonitor;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.ReceiverManager;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.ActivityLifecycleListener;
import unnamed.ActivityResumedEvent;
import unnamed.AddressBarView;
import unnamed.AnimationUpdateEvent;
import unnamed.AppInstallEvent;
import unnamed.BaseGridItem;
import unnamed.BaseSuggestionAdapter;
import unnamed.BookmarkAddDialog;
import unnamed.BookmarkManager2;
import unnamed.BottomTipManager;
import unnamed.BrowseDurationTracker;
import unnamed.BrowserController;
import unnamed.BrowserView;
import unnamed.ButtonPressHost;
import unnamed.ClientInfoUploader;
import unnamed.DayChangedEvent;
import unnamed.DownloadItem3;
import unnamed.DownloadStateEvent;
import unnamed.DownloadsFragment;
import unnamed.EventAwareBase;
import unnamed.EventLogger;
import unnamed.FlagHolder3;
import unnamed.FragmentSuggestionView;
import unnamed.LifecycleEvent;
import unnamed.NetworkState;
import unnamed.NotificationStyleHelper;
import unnamed.OperaDialog;
import unnamed.Popup;
import unnamed.RunnableEvent;
import unnamed.SelectableIcon;
import unnamed.SessionRestoreManager;
import unnamed.StartPageController;
import unnamed.StartupTaskQueue;
import unnamed.SuggestionAdapter;
import unnamed.SuggestionListView;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.Toaster;
import unnamed.UrlInterceptor;
import unnamed.WebviewBrowserView;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.AddressBarListener, SuggestionListView.SuggestionClickListener,
        DownloadsFragment.DownloadsHost, OperaFunctionMenu.Listener, ButtonPressHost {

    private final Handler mHandler = new Handler();

    private BaseSuggestionAdapter mSuggestionController;
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();
    private TabManager mTabManager;
    private TabMenuView mTabMenu;

    private AddressBarView mOmniBar;
    private ActionBar mActionBar;

    private OperaFunctionMenu mOperaMenu;

    private DownloadsFragment mDownloadsFragment;

    private Popup mDrarinoTip;

    private boolean mExitPrivateModeDialogShowing;

    private Animator mSearchViewAnimation;

    private final Set<BroadcastReceiver> mBroadcastReceiverSet = new HashSet<BroadcastReceiver>();

    private final List<ActivityLifecycleListener> mStatusListeners = new LinkedList<ActivityLifecycleListener>();
    private boolean mInBackground = true;

    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            // Acts only on API level 16. It writes the manager's private mIsEnabled field by
            // reflection, so isEnabled() on this manager reports false until the state is
            // restored.
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setFieldValue(manager, "mIsEnabled", Boolean.FALSE);
            }
        }

        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = manager.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // Writes the field back only when accessibility was enabled at the last save. If it
            // was off, nothing is written. The saved flag is static, so it is shared by every
            // activity instance.
            if (Build.VERSION.SDK_INT == 16 && accessibilityWasEnabled) {
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setFieldValue(manager, "mIsEnabled", accessibilityWasEnabled);
            }
        }

    }

    static class FavoriteManageDimmerListener implements Dimmer.Listener {
        private FavoriteManageDimmerListener() {
        }

        @Override
        public void onDismiss(Dimmer dimmer) {
            EventDispatcher.post(new FlagHolder3(false));
        }
    }

    class HideDrarinoTipTask implements Runnable {

        private final int tipId;

        public HideDrarinoTipTask(int tipId_) {
            tipId = tipId_;
        }

        @Override
        public void run() {
            // The tip id is handed to hideDrarinoTip, which loads it as the exit animation
            // resource.
            hideDrarinoTip(tipId);
        }
    }

    static class PushedContentCheckTask extends EventAwareBase {
        private PushedContentCheckTask() {
        }

        @Override
        public void reload() {
            // The base reload runs before the pushed content check.
            super.reload();
            DrarinoPushedContentManager.getInstance().checkPushedContent();
        }
    }

    class BatterySaveReceiver extends BroadcastReceiver {
        private BatterySaveReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            OperaMainActivity.this.updateBatterySaveMode(ctx);
        }
    }

    static class PackageChangeReceiver extends BroadcastReceiver {
        private PackageChangeReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // 1: added, 2: removed, 3: replaced, -1: any other action
            int packageType;
            // During an app update the system also sends ADDED and REMOVED with EXTRA_REPLACING
            // set, then REPLACED. Checking replacing keeps an update from being reported as a
            // remove followed by an add. Those replacing broadcasts still fall through and are
            // posted with -1.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                packageType = 1;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
                packageType = 2;
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                packageType = 3;
            } else {
                packageType = -1;
            }

            Uri data = intent.getData();

            // The filter requires the "package" scheme, so the scheme-specific part is the package
            // name, e.g. "package:com.example.app" gives "com.example.app".
            if (data != null) {
                EventDispatcher.post(new AppInstallEvent(packageType, data.getSchemeSpecificPart()));
            }
        }
    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            EventDispatcher.post(NetworkState.fromContext(ctx));
        }

    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(ctx, intent));
        }
    }

    private void onResumeLogEvent() {
        String apnName = DeviceInfoUtils.getApnName(this);
        if (apnName == null) {
            apnName = DeviceInfoUtils.getNetworkTypeName(this);
        }

        // The network type name stands in when there is no APN name. If both are missing, the
        // literal "null" is logged.
        EventLogger.logRecord(EventLogger.Scope.UI, true,
                EventLogger.EventName.APN.getString(), apnName == null ? "null" : apnName);
    }

    private void resumeAfterFullyInitialized() {
        // The session is marked running first. Listeners are notified last, after events, tracking
        // and the accessibility handling are done.
        mSessionRestore.markRunning();

        if (mTabMenu != null) {
            mTabMenu.reset();
        }
        CookieSyncManager.getInstance().startSync();

        EventLogger.onExit(this);
        BrowseDurationTracker.startTracking();
        BrowseDurationTracker.startDayNightTracking();
        onResumeLogEvent();

        sendLifecycleEvent(LifecycleEvent.AppState.RESUME);

        EventDispatcher.post(new ActivityResumedEvent());

        // The state must be saved before the flag is forced off; in the other order isEnabled()
        // would already read false and the saved value would be lost.
        AccessibilityWorkaround.saveAccessibilityState(this);
        AccessibilityWorkaround.disableAccessibilityFlag(this);

        notifyResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only when the browser fragment is present.
        if (getBrowserFragment() != null) {
            getBrowserFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private BrowserFragment getBrowserFragment() {
        return (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.browser_fragment);
    }

    @Override
    public void onDownloadsFragmentAttached(DownloadsFragment fragment) {
        mDownloadsFragment = fragment;
    }

    @Override
    public void onDownloadsFragmentDetached() {
        mDownloadsFragment = null;
    }

    private void showDownloads(DownloadItem3 downloadItem) {
        // Skipped before the action bar exists, or while a downloads fragment is attached. The
        // attach and detach callbacks keep that field current, so only one fragment is opened.
        if (mActionBar == null ) {
            return;
        }
        
        if (mDownloadsFragment != null) {
            return;
        }
        EventDispatcher.post(new RunnableEvent(new Runnable() {
            
            @Override
            public void run() {
                DownloadsFragment fragment = DownloadsFragment.newInstance();
                fragment.setButtonHost(OperaMainActivity.this);
                EventDispatcher.post(new FragmentSuggestionView(fragment));
            }
        }));
    }

    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = null;
        BroadcastReceiver receiver = null;

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        receiver = new IntentEventReceiver();
        // Each registered instance is kept in the set, since unregisterReceiver needs the same
        // object.
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ContextEventReceiver();
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        receiver = new PackageChangeReceiver();
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        // ACTION_POWER_SAVE_MODE_CHANGED exists only from API level 21.
        if (Build.VERSION.SDK_INT >= 21) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            receiver = new BatterySaveReceiver();
            mBroadcastReceiverSet.add(receiver);
            registerReceiver(receiver, intentFilter);
        }

        // Called only for its side effect of creating the monitor before its change receiver is
        // registered.
        ConnectivityMonitor.getInstance(SystemUtil.getContext());
        ReceiverManager.getInstance().addReceiver(new ConnectivityMonitor.ChangeReceiver());
        ReceiverManager.getInstance().registerAll();
    }

    protected EventAwareBase createPushedContentHandler() {
        return new PushedContentCheckTask();
    }

    @Override
    public ClassLoader getClassLoader() {
        return super.getClassLoader();
    }

    private void handleFavoriteActivate(String jsonUrlData, BaseGridItem gridItem) {
        // The url rules are applied before the url is opened.
        jsonUrlData = DrarinoUrlUtils.applyUrlRules(jsonUrlData, true);

        // The grid item is attached to the open source only while the url is being opened.
        BrowserController.OpenSource.Favorite.setData(gridItem);
        mTabManager.getCurrentTab().openUrl(jsonUrlData, BrowserController.OpenSource.Favorite);
        BrowserController.OpenSource.Favorite.setData(null);
    }

    private void installShortcuts() {
        // Both shortcuts launch the start activity through ACTION_MAIN.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN, null, this, OperaStartActivity.class);
        DrarinoUtils.createShortcut(this, getResources().getString(R.string.app_name_title), Intent.ShortcutIconResource.fromContext(
                this, R.drawable.icon_b), shortcutIntent);
        DrarinoUtils.createSearchShortcut(this, getResources().getString(R.string.search_shortcut_title), shortcutIntent);
    }

    public void showAdFilterNotice(int count) {
        View noticeView = View.inflate(this, R.layout.ad_filter_notice, null);
        final BottomTipManager.Tip tip = new BottomTipManager.Tip(BottomTipManager.TipType.AD_FILTER_NOTICE, noticeView) {
            @Override
            public void onShown() {
                final BottomTipManager.Tip shownTip = this;
                // The tip dismisses itself 3000 ms after it is shown. The close button can dismiss
                // it earlier.
                OperaMainActivity.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BottomTipManager.dismiss(shownTip);
                    }
                }, 3000L);
            }
        };
        noticeView.findViewById(R.id.close_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomTipManager.dismiss(tip);
            }
        });
        TextView label = (TextView) noticeView.findViewById(R.id.notice_label);
        String text = getResources().getString(R.string.ad_filter_notice, Integer.valueOf(count));
        String countText = Integer.toString(count);
        // The count is found by its first textual occurrence in the formatted string. For count 12
        // and "Filtered 12 ads", start is 9 and the span covers 9 to 11. If the string does not
        // contain the number, it is shown without highlighting.
        int start = text.indexOf(countText);
        if (start >= 0) {
            // Highlight the number of filtered ads.
            SpannableString spannable = new SpannableString(text);
            int color = getResources().getColor(R.color.ad_tip_highlight);
            // Night mode uses its own highlight colour; otherwise the normal one is used.
            int highlightColor = SettingsManager.getInstance().isNightMode()
                    ? getResources().getColor(R.color.ad_tip_highlight_night_mode) : color;
            spannable.setSpan(new ForegroundColorSpan(highlightColor), start, countText.length() + start, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, countText.length() + start, 0);
            label.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            label.setText(text);
        }
        BottomTipManager.show(tip);
    }

    public String getSearchTabUrl() {
        return StartPageController.buildPageUrl(3);
    }

    public Popup getCurrentTip() {
        return mDrarinoTip;
    }

    public void showDrarinoTip(Popup tip, int animResourceId, int tipId, int timeout) {
        // Only one tip exists at a time. Any current tip is dismissed before the new one is added
        // to the drag area.
        cancelDrarinoTip();
        mDrarinoTip = tip;
        final View view = mDrarinoTip.getView();

        ((FrameLayout)findViewById(R.id.drag_area)).addView(view);
        view.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animResourceId);
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The timeout starts when the entrance animation ends, not when the tip is
                    // added. Without an animation it starts at once.
                    mHandler.postDelayed(new HideDrarinoTipTask(tipId), timeout);
                }
            });
            view.clearAnimation();
            view.startAnimation(anim);
        } else {
            mHandler.postDelayed(new HideDrarinoTipTask(tipId), timeout);
        }
    }

    /**
     * Does nothing when no tip is set or its view is not visible. Without a loadable animation the
     * tip is dismissed at once.
     */
    private void hideDrarinoTip(int animResourceId) {
        if (mDrarinoTip == null) {
            return;
        }
        final View view = mDrarinoTip.getView();

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animResourceId);
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cancelDrarinoTip();
                }
            });
            view.clearAnimation();
            view.startAnimation(anim);
        } else {
            cancelDrarinoTip();
        }
    }

    public void cancelDrarinoTip() {
        if (mDrarinoTip != null) {
            mDrarinoTip.dismiss();
            // Clearing the field makes later calls no-ops until another tip is shown.
            mDrarinoTip = null;
        }
    }

    public OperaFunctionMenu getOperaMenu() {
        return mOperaMenu;
    }

    private void reactToPrivateModeChanged(boolean opened) {
        int tipText = opened ? R.string.totast_private_mode_on : R.string.totast_private_mode_off;
        int duration = Toast.LENGTH_SHORT;
        Toaster.makeText(this.getBaseContext(), tipText, duration).show();
    }

    private void onExitPrivateMode() {
        // Guards against stacking several confirmation dialogs. The flag is cleared on both
        // buttons and on cancel, and each path shows the private-mode-off toast.
        if (mExitPrivateModeDialogShowing) {
            return;
        }
        mExitPrivateModeDialogShowing = true;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button closes all tabs. The negative button just leaves the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onCloseAllTabsClicked();
                }
                reactToPrivateModeChanged(false);
                dialog.dismiss();
                mExitPrivateModeDialogShowing = false;
            }
        };
        OperaDialog builder = new OperaDialog(this);
        builder.setTitle(R.string.confirmation_prompt);
        builder.setMessage(R.string.exit_private_mode_dialog_message);
        builder.setPositiveButton(R.string.exit_private_mode_dialog_button_close_all_tabs, clickListener);
        builder.setNegativeButton(R.string.exit_private_mode_dialog_button_cancel, clickListener);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reactToPrivateModeChanged(false);
                mExitPrivateModeDialogShowing = false;
            }
        });
        builder.show();
    }

    public void addStatusListener(ActivityLifecycleListener listener) {
        // A listener added while the activity is in the foreground is told about the resume at
        // once, because it missed the earlier notifyResume().
        if (!mInBackground) {
            listener.onActivityResumed(this);
        }
        mStatusListeners.add(listener);
    }

    public void removeStatusListener(ActivityLifecycleListener listener) {
        mStatusListeners.remove(listener);
    }

    private void notifyResume() {
        for (ActivityLifecycleListener listener: mStatusListeners) {
            listener.onActivityResumed(this);
        }
    }

    private void notifyPause() {
        for (ActivityLifecycleListener listener: mStatusListeners) {
            listener.onActivityPaused(this);
        }
    }

    private void updateLaunchTime() {
        // The previous launch time is copied to the last-launch slot before it is overwritten, and
        // only when one was recorded. Swapping these calls would make both values the current
        // launch.
        if (SettingsManager.getInstance().isLaunchTimeRecorded()) {
            SettingsManager.getInstance().saveLastLaunchTime();
        }

        SettingsManager.getInstance().saveLaunchTime();
    }

    private void handleScreenRotationRequest() {
        setRequestedOrientation(SettingsManager.getInstance().getRotation().rotationValue);
    }

    private void scheduleUploadClientInfo() {
        StartupTaskQueue.Task task = new StartupTaskQueue.Task(StartupTaskQueue.TaskType.UploadClientInfo) {
            @Override
            public void run() {
                ClientInfoUploader.start(OperaMainActivity.this, new ClientInfoUploader.MessageListener() {
                    @Override
                    public void showNotification(String title, String text, String url) {
                        // Messages without a url produce no notification. The url opens in this
                        // activity through ACTION_VIEW.
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), OperaMainActivity.this,
                                OperaMainActivity.class);
                        showNewAppFoundNotification(title, text, intent);
                    }
                });
            }
        };
        // Runs from the startup queue rather than immediately.
        StartupTaskQueue.getInstance().enqueue(task);
    }

    private void showNewAppFoundNotification(String title, String text, Intent intent) {
        String tickerText = getResources().getString(R.string.notification_from_server_ticker);

        NotificationCompat.Builder builder = NotificationStyleHelper.createBuilder(this);

        builder.setSmallIcon(R.drawable.notification_icon).setTicker(tickerText).setWhen(System.currentTimeMillis());

        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS);

        // Request code 0 with no flags reuses an existing matching PendingIntent unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentTitle(title).setContentText(text).setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 1 means each server message replaces the previous notification instead of
        // adding another.
        notificationManager.cancel(1);

        notificationManager.notify(1, builder.getNotification());
    }

    private void addToBookmark() {
        Tab tab = mTabManager.getCurrentTab();
        BookmarkManager2.getInstance().addBookmarkByTitle(tab.getTitle(), tab.getUrl());
    }

    private void addToHomeScreen() {
        Tab tab = mTabManager.getCurrentTab();
        addToHomeScreen(tab.getTitle(), tab.getUrl());
    }

    private void addToHomeScreen(String title, String url) {
        BookmarkAddDialog homeScreenDialog = new BookmarkAddDialog(this, title, url, true);

        homeScreenDialog.show();
    }

    /*
     * Whether volume key events should be handled for the current tab.
     */
    private boolean isInterestedToVolumeKeyEvent() {
        // True only when the setting is on, a current tab exists and that tab's
        // getNavigationState() is null.
        if (SettingsManager.getInstance().isVolumeKeyEnabled()) {
            if (mTabManager != null) {
                if (mTabManager.getCurrentTab() != null) {
                    if (mTabManager.getCurrentTab().getNavigationState() == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void initExternalProtocolManager() {
        // Init externalProtocolManager
        WebviewBrowserView.setUrlInterceptor(UrlInterceptor.getInstance());
    }

    private void sendLifecycleEvent(LifecycleEvent.AppState newState) {
        EventDispatcher.post(new LifecycleEvent(newState));
    }

    private void updateVisibleTitle(Tab tab) {
        String title;
        // Pinned tabs show their MIME type instead of the page title.
        if (!tab.isPinned()) {
            title = tab.getTitle();

            // Make sure something is shown when the title is empty.
            if (TextUtils.isEmpty(title)) {
                // An empty title falls back to the display form of the favicon url.
                title = UrlUtils.getDisplayUrl( tab.getFaviconUrl() );
            }

        } else {
            title = tab.getMimeType();
        }


        // Never pass null to the address bar.
        mOmniBar.applyText(title == null ? "" : title);
    }


    @SuppressWarnings("deprecation")
    private void openWebIconDatabase(Context context) {
        // WebIconDatabase for lower versions only
        if ( Build.VERSION.SDK_INT < 19 ) {
            // The icon database is kept in the cache directory.
            String WEB_ICON_PATH = context.getCacheDir().getAbsolutePath() + "/icons/";

            FileUtils.prepareDirectory(new File(WEB_ICON_PATH));

            WebIconDatabase.getInstance().open(WEB_ICON_PATH);
        }
    }

    @SuppressLint("NewApi")
    private static void addCompletedDownloadToSystemList(DownloadStateEvent completedDownload, DownloadManager download) {
        File f = completedDownload.item.getFile();
        // Best-effort registration in the system download list. It is skipped without a manager or
        // a file, or when the title, host or MIME type is empty.
        if (download == null || f == null) {
            return;
        }

        String title = completedDownload.item.getTitle();
        String url = completedDownload.item.getUrl();
        // The system list shows the source host, not the full url.
        url = Uri.parse(url).getHost();
        String mime = completedDownload.item.getMimeType();
        String path = f.getPath();
        long length = f.length();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(mime)) {
            return;
        }
        
        // A missing file reports length 0 and is skipped here too.
        if (TextUtils.isEmpty(path) || length <= 0) {
            return;
        }
        
        try  {
            download.addCompletedDownload(title, url, true, mime, path, length, true);
        } catch (RuntimeException e) {
            // Adding to the system download list is best effort.
        }
    }

    private BaseSuggestionAdapter getSuggestionListAdapter() {
        // Created lazily on first use and then reused.
        if (mSuggestionController == null) {
            mSuggestionController = new SuggestionAdapter(this, getSearchEngineProvider());
        }
        return mSuggestionController;
    }

    private boolean canScrollOnOperaPage(int scrollValue) {
        StartPageContainerView container = getCurrentStartPageContainerView();
        // False when there is no start page container to scroll.
        return container != null? container.canScrollBy(scrollValue) : false;
    }

    public boolean hideWaitingPlaceholder() {
        boolean waitingPlaceHolderIsOn = isWaitingPlaceholderShown();
        // True only when the waiting placeholder is visible and the current tab is not secure.
        // Only then is the action bar alignment updated. A current tab must exist.
        boolean needUpdateActionBarAlign = waitingPlaceHolderIsOn && !mTabManager.getCurrentTab().isSecure();

        if (needUpdateActionBarAlign) {
            EventDispatcher.post(new SelectableIcon(false, null));
            updateActionBarAlignView(AnimationUpdateEvent.UpdateType.UPDATE);
        }
        return needUpdateActionBarAlign;
    }

    public boolean isWaitingPlaceholderShown() {
        View placeholder = null;
        // Without a navigation state there is no placeholder, so the result is false.
        BrowserView navigationState = mTabManager.getCurrentTab().getNavigationState();
        if (navigationState != null) {
            placeholder = navigationState.getView().findViewById(R.id.waiting_place_holder);
        }
        return placeholder != null && placeholder.isShown();
    }

    private void updateActionBarButtonSet(boolean animated) {
        // Does nothing while the search view animation runs. The search engine mode is left as it
        // is.
        if (mSearchViewAnimation != null) {
            return;
        }
        if (mActionBar.getCurrentMode() != ActionBar.Mode.SearchEngine) {
            mActionBar.setMode(getTargetActionBarButtonSet());
        }

        if (animated) {
            boolean atTopAndFullScreen = mActionBar.getCurrentMode() != ActionBar.Mode.StartPagePlaceHolder;
            StartPageContainerView container = getCurrentStartPageContainerView();
            // The proportion is 1.0 unless the bar is in StartPagePlaceHolder mode and a start
            // page container exists. In that case it is the container's overlap ratio at its
            // current scroll.
            float actionBarActionModeProportion = (atTopAndFullScreen || container == null) ? 1.0f
                    : container.getOverlapRatio(container.getCurrentScroll());
            updateActionBarPadding(actionBarActionModeProportion, true, false);
        }
    }
}
