package com.opera.android;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.downloads.NewDownloadTip;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.savedpages.SavedPageAddEvent;
import com.opera.android.savedpages.SavedPageFolderConfigDialog;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.IPAddressPing;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AboutSettingsFragment;
import unnamed.ActionEvent;
import unnamed.AdFilterSettingsFragment;
import unnamed.AddToSpeedDialEvent;
import unnamed.AddressBarView;
import unnamed.AlbumDetailFragment;
import unnamed.BaseFragment;
import unnamed.BrowseDurationTracker;
import unnamed.BrowserController;
import unnamed.ButtonPressHost;
import unnamed.ChannelSettingsFragment;
import unnamed.ContentPages;
import unnamed.DefaultBrowserFragment;
import unnamed.DefaultShareTarget;
import unnamed.DelayedDrawLayout;
import unnamed.DevicePinger;
import unnamed.DiscardAndExitEvent;
import unnamed.DownloadSettingsFragment;
import unnamed.DownloadsFragment;
import unnamed.EventLogger;
import unnamed.FavoriteShareEvent;
import unnamed.FavoritesEvent;
import unnamed.FragmentAnimationEvent;
import unnamed.FragmentHolder;
import unnamed.FragmentOperation;
import unnamed.FullscreenFragmentEvent;
import unnamed.FullscreenRequestEvent;
import unnamed.HeadlineNewsEvent;
import unnamed.IntentEvent;
import unnamed.KeyTimestamp;
import unnamed.ListPopupParams;
import unnamed.MessagesSettingsFragment;
import unnamed.NetworkState;
import unnamed.OmniEditDoneEvent;
import unnamed.OrientationLockEvent;
import unnamed.DrarinoFeedbackFragment;
import unnamed.PageEvent;
import unnamed.PlusShareEvent;
import unnamed.PluginTab;
import unnamed.Popup;
import unnamed.PopupDismissEvent;
import unnamed.PopupFragment;
import unnamed.PopupParams;
import unnamed.PortraitRequestEvent;
import unnamed.PrivacyOpenEvent;
import unnamed.PushedContentCheckEvent;
import unnamed.RelaunchEvent;
import unnamed.SavedPageFolderConfigEvent;
import unnamed.SearchEvent;
import unnamed.SearchServiceLauncher;
import unnamed.SessionChangedEvent;
import unnamed.SessionRestoreManager;
import unnamed.SettingChangeEvent;
import unnamed.ShareExportEvent;
import unnamed.ShareFragment;
import unnamed.ShareManager;
import unnamed.ShareTabEvent;
import unnamed.ShowAboutSettingsEvent;
import unnamed.ShowAdFilterSettingsEvent;
import unnamed.ShowDefaultBrowserEvent;
import unnamed.ShowDownloadSettingsEvent;
import unnamed.ShowDownloadsEvent;
import unnamed.ShowMessagesSettingsEvent;
import unnamed.ShowNewsChannelSettingsEvent;
import unnamed.ShowStartPageFragmentEvent;
import unnamed.SmartNoImageDialogEvent;
import unnamed.Subscribe;
import unnamed.Suggestion;
import unnamed.Tab;
import unnamed.TabCloseRequest;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.TipPopup;
import unnamed.Toaster;
import unnamed.TrafficStatisticEvent;
import unnamed.TrafficStatisticFragment;

/**
 * The main browser activity. It also acts as listener for the tab menu, address bar, suggestions,
 * downloads and function menu, and as host for button presses.
 */
public class OperaMainActivity extends FragmentActivity
        implements TabMenuView.TabMenuListener,
                   AddressBarView.AddressBarListener,
                   Suggestion.SuggestionClickListener,
                   DownloadsFragment.DownloadsHost,
                   OperaFunctionMenu.Listener,
                   ButtonPressHost {
    private Fragment mFeedbackFragment;
    private Object mSplashInitJob;

    private ActionBar mActionBar;
    private AddressBarView mOmniBar;
    private Dimmer mMainFrameDimmer;
    private ShareFragment mFavoriteShareFragment;
    private TabManager mTabManager;
    private boolean mSplashHasDrawn;
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();
    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();
    private int mShownFullScreenFragmentCount;
    private boolean mNeedRelaunch = false;
    private Popup mVisiblePopup = null;

    // Works around the accessibility flag on API level 16 only.
    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Writes a private field of AccessibilityManager by reflection. This only runs on
                // API level 16.
                ReflectUtils.setField(am, "mIsEnabled", false);
            }
        }

        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                // Records the state as it is now, so a later restore can put it back.
                accessibilityWasEnabled = am.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // Writes only when accessibility was enabled at the last save. If no save has been
            // made, the static flag is still false and restore does nothing.
            if (Build.VERSION.SDK_INT == 16 && accessibilityWasEnabled) {
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(am, "mIsEnabled", accessibilityWasEnabled);
            }
        }
    }

    class FullscreenDimmerListener implements Dimmer.Listener {
        private FullscreenDimmerListener() {
        }

        @Override
        public void onDimmed(Dimmer dimmer) {
            // Fullscreen UI is entered only if the active tab is still in fullscreen mode once the
            // dim finishes; the tab may have left it while the dimmer ran.
            if (mTabManager.getActiveTab().isInFullscreenMode()) {
                enterFullscreenModeUI(true, false, false);
            }
            // Detaches itself after the first callback, so later dims do not enter the fullscreen
            // UI again.
            mMainFrameDimmerWithoutActionBar.removeListener(this);
        }
    }

    /**
     * A dimmer listener for callers that need one but have nothing to do when the dim finishes.
     */
    static class NoOpDimmerListener implements Dimmer.Listener {
        private NoOpDimmerListener() {
        }

        @Override
        public void onDimmed(Dimmer dimmer) {
        }
    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast received here is re-posted as a NetworkState built from the context,
            // whatever the intent holds.
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-posts the raw broadcast as an IntentEvent so that subscribers handle it on the
            // event bus.
            EventDispatcher.post(new IntentEvent(context, intent));
        }
    }

    class EventSubscriber {

        @Subscribe
        public void onSearchEvent(SearchEvent event) {
            onSearch(event.query, event.openMode);
        }

        @Subscribe
        public void onFragmentOperation(final FragmentOperation op) {
            handleFragmentOperation(op);
        }

        @Subscribe
        public void onSlideInAnimation(FragmentAnimationEvent event) {
            event.setAnimations(R.animator.slide_in_bottom, -1, -1, R.animator.slide_out_bottom);
        }

        @Subscribe
        public void onDimmerRequest(FragmentHolder holder) {
            // Only popup fragments may dim the main frame. The cast then expects the popup
            // fragment to be a BaseFragment.
            Check.isTrue(holder.fragment instanceof PopupFragment);
            Dimmer.Listener dimmerListener = ((BaseFragment) holder.fragment).getDimmerListener(mMainFrameDimmer);

            int color = getResources().getColor(R.color.dimmer);
            mMainFrameDimmer.dim(dimmerListener, color);
        }

        @Subscribe
        public void onOrientationLockEvent(OrientationLockEvent orientationLockEvent) {
            // When the lock is released, an open popup is closed first. A plugin tab still forces
            // portrait, and otherwise the rotation setting is applied.
            if (!orientationLockEvent.enabled) {
                closePopupIfNeeded(false);
                if (PluginTab.isActive())
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(SettingsManager.getInstance().getScreenRotation().rotationValue);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // When the lock is set on the start page, the headline news is opened as well.
                if (UrlUtils.isStartPageUrl(mTabManager.getActiveTab().getUrl())) {
                    showHeadlineNews("tuijian");
                }
            }
        }

        @Subscribe
        public void onHeadlineNewsEvent(HeadlineNewsEvent event) {
            // The start page is marked as the page source before the headline news is shown.
            EventDispatcher.post(new PageEvent(PageEvent.PageSource.START_PAGE));
            showHeadlineNews(event.text);
        }

        @Subscribe
        public void onStartPageEvent(final FavoritesEvent evt) {
            onShowStartPage(evt.mode);
            // A tab without a display URL clears the address bar, so the bar does not keep showing
            // the previous text.
            if (!mTabManager.getActiveTab().hasDisplayUrl()) {
                mOmniBar.setDisplayUrl("");
            }
        }

        @Subscribe
        public void onPopupRemovedEvent(PopupDismissEvent event) {
            // Dismissals of popups other than the one now visible are ignored, so a stale
            // dismissal cannot clear the current popup.
            if (mVisiblePopup == event.popup) {
                onPopupRemoved();
            }
        }

        @Subscribe
        public void onFullscreenCountChanged(final FullscreenFragmentEvent event) {
            // Any suggestion animation and URL editing are ended before the main frame's
            // visibility can change underneath them.
            cancelSuggestionViewAnimation(false);

            if (isEditing()) {
                unfocusUrlField();
                endSuggestionViewAnimation();
            }
            // Counts the fullscreen fragments now shown. The main frame is hidden only when the
            // count goes from 0 to 1 and shown again only when it goes from 1 to 0. For example,
            // shown, shown, hidden, hidden gives 1, 2, 1, 0, and visibility changes only at the
            // first and last step. Shown and hidden events must come in pairs, because nothing
            // keeps the count from going below zero.
            final int count = mShownFullScreenFragmentCount + (event.shown ? 1 : -1);
            if (event.shown && mShownFullScreenFragmentCount == 0 ||
                    !event.shown && count == 0) {
                updateMainFrameContainerVisibility(!event.shown);
            }
            mShownFullScreenFragmentCount = count;
        }

        @Subscribe
        public void onDownloadsEvent(ShowDownloadsEvent state) {
            showDownloads(state.state);
        }

        @Subscribe
        public void onExitEvent(DiscardAndExitEvent event) {
            discardStateAndFinish();
        }

        /**
         * Tabs in a close request can be closed before the request is handled, so each one is
         * looked up in the live tab list.
         */
        private boolean isTabOpen(Tab tab) {
            return mTabManager.getTabs().contains(tab);
        }

        @Subscribe
        public void onTabCloseRequest(final TabCloseRequest request) {
            if (isTabOpen(request.first)) {
                // The close is done by navigating the first tab. The second tab is activated only
                // from the completion callback, and is checked again there because it may have
                // been closed while the first tab was navigating.
                request.first.navigateWithCallback(null, BrowserController.RefreshMode.None, new Runnable() {
                    @Override
                    public void run() {
                        if (isTabOpen(request.second)) {
                            mTabManager.activateTab(request.second);
                        }
                    }
                }, 500, mActionBar.getCurrentTopMargin());
            } else if (isTabOpen(request.second)) {
                mTabManager.activateTab(request.second);
            }
        }

        @Subscribe
        public void onPushedContentCheck(PushedContentCheckEvent event) {
            startCheckingPushedContent();
        }

        @Subscribe
        public void onDelayEvent(DelayedDrawLayout.DelayEvent evt) {
            // The flag is set before continueOnCreate so that code running during it sees the
            // splash as drawn.
            mSplashHasDrawn = true;

            continueOnCreate(true);

            // The job is cleared after it is finished, so the same job is never reported finished
            // twice.
            preInitializationJobFinished(mSplashInitJob);
            mSplashInitJob = null;

            setStartPageAsPortrait();
        }

        @Subscribe
        public void onSessionRestoreEvent(SessionChangedEvent event) {
            // Every session change asks for a save, which SessionRestoreManager carries out.
            mSessionRestore.requestSave();
        }

        @Subscribe
        public void onOmniEditDoneEvent(OmniEditDoneEvent event) {
            onOmniEditDone();
        }

        @Subscribe
        public void onSavedPageAdd(final SavedPageAddEvent event) {
            saveForOffline(event.tab, event.title);
        }

        @Subscribe
        public void onSpeedDialAdd(final AddToSpeedDialEvent event) {
            addToSpeedDial(event.title, event.url, event.iconUrl);
        }

        @Subscribe
        public void onDrarinoTipEvent(PopupParams params) {
            // Only the POPUP type is shown, and its params are expected to be ListPopupParams.
            // Every other type is ignored.
            switch (params.type) {
                case POPUP:
                    TipPopup tip = TipPopup.create(getApplicationContext(),
                            R.layout.drarino_popup_tip, params.offsetY);
                    tip.setPosition(((ListPopupParams) params).position);
                    showDrarinoTip(tip, R.animator.drarino_tip_fade_in,
                            R.animator.drarino_tip_fade_out, params.offsetX);
                    break;
                default:
                    break;
            }
        }

        @Subscribe
        public void onShareInvoke(final ShareTabEvent event) {
            String type = event.getType();

            // For web pages only the host of the URL is logged, as a JSON object keyed by the
            // type. Neither the path nor the query is logged.
            if ("web_page".equals(type)) {
                String host;
                String url = event.getUrl();

                if (url == null) {
                    host = "";
                } else {
                    host = Uri.parse(url).getHost();
                }

                // A null URL, or one without a host, logs nothing.
                if (TextUtils.isEmpty(host)) {
                    return;
                }

                try {
                    JSONObject param = new JSONObject();
                    param.put(type, host);
                    EventLogger.log(EventLogger.Scope.UI, true,
                            EventLogger.EventName.SHARE_INVOKE.getString(), param);
                } catch (JSONException e) {
                    // If the JSON cannot be built, the share is not logged at all.
                    return;
                }
            } else {
                // Any other share type logs its type string as it is.
                EventLogger.log(EventLogger.Scope.UI, true,
                        EventLogger.EventName.SHARE_INVOKE.getString(), type);
            }
        }

        @Subscribe
        public void onShareExport(final ShareExportEvent event) {
            String name = event.getName();
            EventLogger.log(EventLogger.Scope.UI, true,
                    EventLogger.EventName.SHARE_EXPORT.getString(), name);
        }

        @Subscribe
        public void onPortraitRequest(PortraitRequestEvent event) {
            setStartPageAsPortrait();
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            switch (event.key) {
                case "compression":
                    // Stopping and then starting the tracker splits browse time at the moment
                    // compression is toggled.
                    BrowseDurationTracker.stop();
                    BrowseDurationTracker.start();
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.SAVE_TRAFFIC, SettingsManager.getInstance()
                            .getBoolean("compression")));
                    break;
                case "screen_rotation":
                    handleScreenRotationRequest();
                    SettingsManager.ScreenRotation screenRotation = SettingsManager.getInstance().getScreenRotation();
                    // Any rotation other than follow-system or force-portrait is logged as
                    // "landscape".
                    String rotation = screenRotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FOLLOW_SYSTEM
                            ? "system"
                            : screenRotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FORCE_PORTRAIT
                            ? "portrait"
                            : "landscape";
                    EventLogger.log(EventLogger.Scope.UI, R.id.settings_screen_rotation,
                            rotation);
                    break;
                case "image_mode":
                    // Only the three known image modes are logged; any other mode logs nothing.
                    SettingsManager.ImageMode mode = SettingsManager.getInstance().getImageMode();
                    if (mode == SettingsManager.ImageMode.LOW) {
                        EventLogger.log(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "normal");
                    } else if (mode == SettingsManager.ImageMode.MEDIUM) {
                        EventLogger.log(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "clarity");
                    } else if (mode == SettingsManager.ImageMode.HIGH) {
                        EventLogger.log(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "hd");
                    }
                    break;
                case "private_mode":
                    handlePrivateModeChange(SettingsManager.getInstance().isPrivateMode());
                    break;
                case "click_paging_up_down":
                    // The intro appears only once. The shown flag is stored right after the stub
                    // is inflated, which keeps the stub from being inflated a second time.
                    if (SettingsManager.getInstance().isClickPagingEnabled()
                            && !SettingsManager.getInstance().isClickPagingIntroShown()) {
                        View introduceImageView = ((ViewStub) findViewById(R.id.click_paging_introduce_image_stub)).inflate();
                        introduceImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tap only hides the intro; the inflated view stays in the
                                // layout.
                                v.setVisibility(View.GONE);
                            }
                        });
                        introduceImageView.setVisibility(View.VISIBLE);
                        introduceImageView.requestFocus();
                        SettingsManager.getInstance().setClickPagingIntroShown(true);
                    }
                    break;
                case "navigation_bar_placement":
                    updateActionBarPlacement();
                    EventLogger.log(EventLogger.Scope.UI,
                            R.id.settings_navigation_bar_placement,
                            SettingsManager.getInstance().isNavigationBarAtBottom() ? "bottom" : "top");
                    break;
                case "user_agent":
                    EventLogger.log(EventLogger.Scope.UI, R.id.settings_user_agent,
                            SettingsManager.getInstance().getUserAgent().name());
                    break;
                case "fullscreen":
                    onFullscreenModeChanged(SettingsManager.getInstance().isFullscreenEnabled());
                    break;
                case "download_tip":
                    if (SettingsManager.getInstance().isDownloadTipEnabled()) {
                        NewDownloadTip.show();
                    }
                    break;
                case "smart_no_image":
                    if (SettingsManager.getInstance().isSmartNoImageEnabled()) {
                        Toaster.makeText(OperaMainActivity.this, R.string.settings_load_images_toast,
                                0).show();
                    }else {
                        Toaster.makeText(OperaMainActivity.this, R.string.settings_block_images_toast,
                                0).show();
                    }
                    break;
                case "ad_filter_webpage_ads_and_block_popups":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.AD_BLOCK, SettingsManager.getInstance()
                                    .getBoolean("ad_filter_webpage_ads_and_block_popups")));
                    break;
                case "ad_filter_notify":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.AD_BLOCK_NOTICE, SettingsManager.getInstance()
                                    .getBoolean("ad_filter_notify")));
                    break;
                case "show_screenlock_message":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.SCREENLOCK_NOTIF_TOGGLE, SettingsManager.getInstance()
                                    .getBoolean("show_screenlock_message")));
                    break;
                case "show_system_notification_bar_message":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.NOTIF_BAR_TOGGLE, SettingsManager.getInstance()
                            .getBoolean("show_system_notification_bar_message")));
                    break;
                case "newsflow_auto_refresh_only_wifi":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.REFRESH_NEWS_ONLY_WIFI, SettingsManager.getInstance()
                            .getBoolean("newsflow_auto_refresh_only_wifi")));
                    break;
                case "clipboard_search":
                    SearchServiceLauncher.setClipboardSearch(OperaMainActivity.this,
                            SettingsManager.getInstance().isClipboardSearchEnabled());
                    break;
                default:
                    // Ignore other settings.
                    break;
            }
        }

        /**
         * Follows the requested fullscreen state only while the fullscreen
         * setting is off.
         */
        @Subscribe
        public void onFullscreenSetting(FullscreenRequestEvent event) {
            // While the fullscreen setting is on, requests from pages are ignored and the setting
            // alone decides.
            if (!SettingsManager.getInstance().isFullscreenEnabled()) {
                onFullscreenModeChanged(event.visible);
            }
        }

        /**
         * Any open menu is hidden before the set of tabs changes.
         */
        private void handlePrivateModeChange(boolean enabled) {
            hideCurrentMenu();
            if (!enabled) {
                // exit private mode
                if (mTabManager.getTabCount() == 1
                        && mTabManager.getActiveTab().getHistory().getCount() == 1
                        && mTabManager.getActiveTab().isPrivate()) {
                    // a single tab with a single history entry is reused
                    reactToPrivateModeChanged(false);
                } else {
                    // In any other case the private session is left through the full exit path.
                    onExitPrivateMode();
                }
            } else {
                // enter private mode
                reactToPrivateModeChanged(true);
            }
        }

        @Subscribe
        public void onConnectivityChange(NetworkState state) {
            // A connected state with info starts the pings, and a disconnected state clears the
            // stored IP address. A connected state without info does neither.
            if (state.hasInfo && state.connected) {
                IPAddressPing.startPing();
                DevicePinger.getInstance().sendIfDue();
            } else if (!state.connected) {
                IPAddressPing.clearIpAddress();
            }
        }

        @Subscribe
        public void onFragmentAddRequest(PrivacyOpenEvent event) {
            final FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                    R.animator.fragment_enter, R.animator.fragment_exit);
            trans.add(R.id.main_fragment_container, new ContentPages(event.page));
            trans.addToBackStack(null);
            trans.commit();
            // Runs the transaction at once, so the fragment is already added when the handler
            // returns.
            getFragmentManager().executePendingTransactions();
        }

        @Subscribe
        public void onShowDownloadSettings(ShowDownloadSettingsEvent event) {
            DownloadSettingsFragment f = new DownloadSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShowMessagesSettings(ShowMessagesSettingsEvent event) {
            MessagesSettingsFragment f = new MessagesSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShowAdFilterSettings(ShowAdFilterSettingsEvent event) {
            AdFilterSettingsFragment f = new AdFilterSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onSavedPageFolderConfig(SavedPageFolderConfigEvent event) {
            SavedPageFolderConfigDialog dialog = new SavedPageFolderConfigDialog();
            dialog.setListener(event.listener);
            EventDispatcher.post(new ActionEvent(dialog, ActionEvent.EventType.Add, 4099));
        }

        @Subscribe
        public void onSmartNoImageDialog(SmartNoImageDialogEvent event) {
            showSmartNoImageModeDialog();
        }

        @Subscribe
        public void onTrafficStatisticRequest(TrafficStatisticEvent event) {
            showFragment(new TrafficStatisticFragment(), ActionEvent.EventType.Add, "TrafficStatisticFragment");
        }

        @Subscribe
        public void onShowDefaultBrowser(ShowDefaultBrowserEvent event) {
            DefaultBrowserFragment f = new DefaultBrowserFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShareFavoriteRequest(FavoriteShareEvent evt) {
            // Share requests are dropped while the activity is stopped.
            if (mActivityLifecycleHandler.isStopped()) {
                return;
            }
            // TextUtils.isEmpty also covers a null URL, so requests without a URL open nothing.
            if (!TextUtils.isEmpty(evt.getUrl())) {
                hideCurrentMenu();
                mFavoriteShareFragment = ShareManager.getInstance().createFavoriteFragment(
                        evt.getTitle(), evt.getUrl(), evt.getSummary());
                showInTopContainer(mFavoriteShareFragment);
            }
        }

        @Subscribe
        public void onPlusRequest(PlusShareEvent evt) {
            // Dropped while the activity is stopped, the same as favorite shares.
            if (mActivityLifecycleHandler.isStopped()) {
                return;
            }
            if (!TextUtils.isEmpty(evt.getUrl()))
            {
                hideCurrentMenu();
                ShareFragment currentFragment = ShareManager.getInstance().createMoreFragment(
                        evt.getTitle(), evt.getUrl(), evt.getSummary());
                showInTopContainer(currentFragment);
            }
        }

        /**
         * Replaces the top container with the share fragment, tagged with its layout name. The
         * PLUS event is logged for both favorite and plus shares.
         */
        private void showInTopContainer(ShareFragment fragment) {
            String name = fragment.getLayoutName();
            ActionEvent actionEvent = new DefaultShareTarget(fragment,
                    ActionEvent.EventType.ReplaceTopContainer);
            actionEvent.setTag(name);
            EventDispatcher.post(actionEvent);
            EventLogger.log(EventLogger.Scope.UI, true,
                    EventLogger.EventName.PLUS.getString());
        }

        @Subscribe
        public void onFeedbackRequest(ShowFeedbackEvent event) {
            // A single feedback fragment is created once and reused. If it is already visible the
            // request is ignored, so it is never added twice.
            if (mFeedbackFragment == null) {
                mFeedbackFragment = new DrarinoFeedbackFragment();
            } else if (mFeedbackFragment.isVisible()) {
                // already showing
                return;
            }

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                    R.animator.fragment_enter, R.animator.fragment_exit);
            ft.add(R.id.main_fragment_container, mFeedbackFragment);
            ft.addToBackStack(null);
            ft.commit();
            // Runs the transaction at once, so isVisible gives the right answer for a request that
            // follows straight after.
            getFragmentManager().executePendingTransactions();
        }

        @Subscribe
        public void onAboutSettingsRequest(ShowAboutSettingsEvent event) {
            showFragment(new AboutSettingsFragment(), ActionEvent.EventType.Add,
                    "AboutSettingsFragment");
        }

        @Subscribe
        public void onNewsChannelSettingsRequest(ShowNewsChannelSettingsEvent evt) {
            showFragment(new ChannelSettingsFragment(), ActionEvent.EventType.Add,
                    "NewsChannelSettingsFragment");
        }

        @Subscribe
        public void onNewsAlbumDetailRequest(KeyTimestamp evt) {
            AlbumDetailFragment f = AlbumDetailFragment.newInstance(evt.key, evt.timestamp);
            // Button presses in the album detail are routed to the main activity.
            f.setButtonPressReceiver(SystemUtil.getMainActivity());
            ActionEvent actionEvent = new ActionEvent(f, ActionEvent.EventType.Add, 0);
            actionEvent.setTag("NewsAlbumDetailFragment");
            EventDispatcher.post(actionEvent);
        }

        @Subscribe
        public void onStartPageFragmentRequest(ShowStartPageFragmentEvent evt) {
            showStartPageFragment(evt.getPage());
        }

        @Subscribe
        public void onExitRequest(RelaunchEvent evt) {
            // The relaunch flag is set only after onExit has returned.
            onExit();
            mNeedRelaunch = true;
        }
    }

}
