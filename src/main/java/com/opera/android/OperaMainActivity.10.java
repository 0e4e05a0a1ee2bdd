package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.ime.LongTextEditView;
import com.opera.android.savedpages.SavedPageFragment;
import com.opera.android.savedpages.SavedPageFragmentEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import java.util.HashMap;
import java.util.Map;

import unnamed.TabMenuView;
import unnamed.SlideEvent;
import unnamed.AddressBarView;
import unnamed.ScrollRequestEvent;
import unnamed.AnimationUpdateEvent;
import unnamed.ScrollStateEvent;
import unnamed.ActionBarHorizontalEvent;
import unnamed.HeaderScrollEvent;
import unnamed.LayoutChangedEvent;
import unnamed.AppStoreSuggestion;
import unnamed.Suggestion;
import unnamed.UrlSuggestion;
import unnamed.BarcodeEntry;
import unnamed.BooleanFlag;
import unnamed.PluginTab;
import unnamed.ReloadEvent;
import unnamed.Tab;
import unnamed.TooManyTabsEvent;
import unnamed.TabManager;
import unnamed.TextToggleEvent;
import unnamed.DownloadsFragment;
import unnamed.DownloadUtils;
import unnamed.ItemHolder;
import unnamed.FavoriteFolderClosedEvent;
import unnamed.FlagEvent;
import unnamed.FavoriteFolderOpenedEvent;
import unnamed.FlagHolder3;
import unnamed.IconOptions;
import unnamed.LinkSyncManager;
import unnamed.SyncFragment;
import unnamed.PluginManager2;
import unnamed.StopLoadEvent;
import unnamed.SelectableIcon;
import unnamed.EventLogger;
import unnamed.GotoFunctionEvent;
import unnamed.UserManager;
import unnamed.Subscribe;
import unnamed.AddToHomeScreenEvent;
import unnamed.VolumeAdjustEvent;
import unnamed.ButtonPressHost;
import unnamed.NetworkState;
import unnamed.DayChangedEvent;
import unnamed.Toaster;
import unnamed.RunnableEvent;
import unnamed.AddContainerRequest;
import unnamed.SyncRequestEvent;
import unnamed.ItemSelectedEvent;

/**
 * Main browser activity. Bus events reach it through EventSubscriber, and ProgressBarController
 * draws page load progress.
 */
public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener, DownloadsFragment.DownloadsHost,
        OperaFunctionMenu.FunctionMenuListener, ButtonPressHost {

    private View mBrowserIMEToolBar;

    /**
     * Created while the activity is constructed, so it posts to the looper of the thread that
     * builds the activity.
     */
    private final Handler mHandler = new Handler();
    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

    private FindInPage mFindInPage;
    private LoadingProgressBar mProgressBar;

    private LongTextEditView mLongTextEditView;

    private Toast mTabExceedTost;
    private TabManager mTabManager;
    private SavedPageFragment mSavedPageFragment;

    private boolean mFullscreenMode;

    private Dimmer.Listener mFavoriteFolderPopupDimmerListener;
    private Dimmer mMainFrameDimmer;
    private Dimmer mMainFrameDimmerWithoutActionBar;
    private Dimmer mBottomNavigationBarDimmer;

    class BatterySaveReceiver extends BroadcastReceiver {
        private BatterySaveReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatterySaveMode(context);
        }
    }

    // On API 16 the accessibility state is toggled through the hidden mIsEnabled field.
    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled = false;

        /**
         * Writes the hidden field directly, so isEnabled() reports false afterwards. Other API
         * levels are left untouched.
         */
        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", Boolean.FALSE);
            }
        }

        /**
         * Call before disableAccessibilityFlag, or the recorded state already reads false. It is
         * kept in a static field, so every activity instance shares it.
         */
        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = accessibilityManager.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // Writes back only when true was recorded. A recorded false leaves the field as it is.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && accessibilityWasEnabled) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", accessibilityWasEnabled);
            }
        }
    }

    class HideDrarinoTipTask implements Runnable {
        private final int tipId;

        public HideDrarinoTipTask(int tipId) {
            this.tipId = tipId;
        }

        @Override
        public void run() {
            hideDrarinoTip(tipId);
        }
    }

    class EventSubscriber {
        /**
         * Offline and logged out shows a toast and stops. Offline but logged in still opens the
         * sync screen. A logged-out user goes through login first.
         */
        @Subscribe
        public void onSyncRequest(final SyncRequestEvent event) {

            if (!DeviceInfoUtils.isConnected(getApplicationContext())) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    Toaster.makeText(OperaMainActivity.this,
                            getResources().getString(R.string.drarino_sync_network_not_available),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().login(new Runnable() {

                    @Override
                    public void run() {
                        // The callback checks again, so nothing is opened or synced unless the
                        // login actually took effect.
                        if (!UserManager.getInstance().isLoggedIn()) {
                            return;
                        }

                        EventDispatcher.post(
                                new AddContainerRequest(
                                        new SyncFragment(),
                                        AddContainerRequest.EventType.Add));
                        LinkSyncManager.getInstance().requestSync();

                        if (event.fromBookmark) {
                            EventLogger.logScoped(EventLogger.Scope.UI, true,
                                    EventLogger.EventName.TRY_SYNC_SUCCEED_IN_BOOKMARK.getString());
                        }
                    }
                });
            } else {
                // Already logged in, only the sync screen is opened. No sync request or bookmark
                // event is issued on this path.
                EventDispatcher.post(new AddContainerRequest(new SyncFragment(),
                        AddContainerRequest.EventType.Add));
            }
        }

        @Subscribe
        public void onReloadRequest(ReloadEvent reloadEvent) {
            onReload();
        }

        @Subscribe
        public void onStopLoadRequest(StopLoadEvent event) {
            // Assumes a current tab always exists.
            Tab currentTab = mTabManager.getCurrentTab();
            if (currentTab.isSecure()) {
                onStopLoading();
            }
        }

        @Subscribe
        public void onTabTitleChanged(TextToggleEvent event) {
            if (event.tab.isLoading()) {
                updateVisibleTitle(event.tab);
            }
        }

        @Subscribe
        public void onTabExceedMax(TooManyTabsEvent event) {
            // One toast is built lazily and reused, so repeated events show it again instead of
            // stacking new ones.
            if (null == mTabExceedTost) {
                mTabExceedTost = Toaster.makeText(OperaMainActivity.this, R.string.tab_exceeds_max_count,
                        Toast.LENGTH_SHORT);
            }
            mTabExceedTost.show();
        }

        @Subscribe
        public void onVolumeAdjust(VolumeAdjustEvent event) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustSuggestedStreamVolume(
                    event.down ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI
            );
        }

        @Subscribe
        public void onLongTextEditShow(LongTextEditView.ShowEvent event) {
            // A ViewStub can be inflated only once and leaves the hierarchy when it is. The
            // inflated view is kept, and the stub is looked up only on the first show.
            if (mLongTextEditView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.long_text_edit_stub);
                mLongTextEditView = (LongTextEditView) stub.inflate();
            }
            mLongTextEditView.show();
        }

        @Subscribe
        public void onLongTextEditUpdate(LongTextEditView.UpdateEvent event) {
            // Updates that arrive before the first show, or while the editor is hidden, are
            // dropped.
            if (mLongTextEditView != null && mLongTextEditView.getVisibility() == View.VISIBLE) {
                mLongTextEditView.update(event.text, event.selection);
            }
        }

        @Subscribe
        public void onImeToolbarVisibility(IconOptions event) {
            // mBrowserIMEToolBar must be assigned before this event arrives.
            mBrowserIMEToolBar.setVisibility(event.enabled ? View.VISIBLE : View.GONE);
        }

        @Subscribe
        public void onSuggestionClicked(ItemSelectedEvent event) {
            if (event.item instanceof UrlSuggestion) {
                EventLogger.logRecord(EventLogger.Scope.UI, true,
                                EventLogger.EventName.SUGGESTION_RECORD.getString(),
                                "topurl");
            } else if (event.item instanceof AppStoreSuggestion) {
                String startPage = "appstore";
                AppStoreSuggestion item = (AppStoreSuggestion) event.item;
                String url = item.getUrl();

                // The start page is refined only when the URL is just the package name: READ maps
                // to "rd", APP to the subdomain, and any other source keeps "appstore". Suggestion
                // types other than these two are not logged.
                if (url.equals(item.getPackageName())) {
                    AppStoreSuggestion.SourceType sourceType = item.getSource();
                    if (sourceType == AppStoreSuggestion.SourceType.READ) {
                        startPage = "rd";
                    } else if (sourceType == AppStoreSuggestion.SourceType.APP) {
                        startPage = DownloadUtils.getDrarinoSubdomain(url);
                    }
                }
                EventLogger.logRecord(EventLogger.Scope.UI, true,
                        EventLogger.EventName.SUGGESTION_RECORD.getString(),
                        startPage);
            }
        }

        @Subscribe
        public void onSavedPageFragment(SavedPageFragmentEvent event) {
            mSavedPageFragment = event.fragment;
        }

        @Subscribe
        public void onAddToHomeScreen(AddToHomeScreenEvent event) {
            addToHomeScreen(event.title, event.url);
        }

        @Subscribe
        public void onFunctionMenuItem(final ItemHolder holder) {
            String action = holder.item.getUrl();
            if (action == null) {
                return;
            }

            // Fixed actions are handled here and return. Any other action is treated as a plugin
            // URL.
            switch (action) {
                case "action://hab" :
                    onShowBookmarkHistory();
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FUNCTION_MENU_BOOKMARK_HISTORY);
                    return;

                case "action://download" :
                    onShowDownloads();
                    EventLogger.logEventWithValue(EventLogger.Scope.UI, EventLogger.EventName.DOWNLOAD_OPEN, "dlSpdl");
                    return;

                case "action://savedpages" :
                    closeFolderPopupIfNeeded(false);
                    EventDispatcher.post(new AddContainerRequest(SavedPageFragment.newInstance(null)));
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FUNCTION_MENU_SAVED_PAGE);
                    return;

                case "action://feedback" :
                    EventDispatcher.post(new ShowFeedbackEvent());
                    return;

                case "action://headlines" :
                    DrarinoStatsReporter.logEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.news_list,
                            GotoFunctionEvent.GotoWhere.spdl));
                    showHeadlineNews("tuijian");
                    return;

                case "action://video" :
                    showHeadlineNews("shipin");
                    return;

                case "action://meitu":
                    showHeadlineNews("meitu");
                    return;

                case "action://barcode":
                    EventDispatcher.post(new BarcodeEntry(BarcodeEntry.ScanEntryPoint.SpeedDial));
                    return;
            }

            // The plugin is tried with the query cleared, while the original query is still read
            // for the fallback. If the plugin refuses and no fallback is given, the click does
            // nothing.
            Uri uri = Uri.parse(action);
            String url = uri.buildUpon().query("").build().toString();
            //first, try to open it as a plugin
            PluginManager2 pm = PluginManager2.getInstance();
            if(!pm.openUrl(url)) {
                //otherwise open the fallback url given in the query
                String fallback = Uri.decode(uri.getQueryParameter("fallback"));
                if(!TextUtils.isEmpty(fallback)) {
                    handleFavoriteActivate(fallback, holder.item);
                }
            }
        }

        @Subscribe
        public void onCloseAllPopups(RunnableEvent event) {
            // While the tab menu is being requested, plugin tabs and the fragment back stack are
            // left alone. Otherwise a null name with POP_BACK_STACK_INCLUSIVE pops every back
            // stack entry.
            if (!mActivityLifecycleHandler.isTabMenuRequested()) {
                for (Tab tab : mTabManager.getTabs()) {
                    if (tab instanceof PluginTab) {
                        PluginTab pluginTab = (PluginTab) tab;
                        pluginTab.close();
                    }
                }
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (mFindInPage != null && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.close();
            }

            if (event.shouldUnfocusUrl()) {
                unfocusUrlField();
            }
            hideCurrentMenu();
            hidePopupMenu();

            // Runs only after the popups and menus above have been closed.
            if (event.callback != null) {
                event.callback.run();
            }
        }

        @Subscribe
        public void onActionBarAlignChanged(AnimationUpdateEvent event) {
            updateActionBarAlignView(event.type);
        }

        @Subscribe
        public void onOperaPageScroll(SelectableIcon event) {
            closePopupIfNeeded(false);
            // Scrolls only with the fullscreen setting on, a selected icon, and the Opera page
            // able to scroll upward.
            if (SettingsManager.getInstance().isFullscreen() && event.selected && canScrollOnOperaPage(-1)) {
                EventDispatcher.post(new ScrollRequestEvent(null, true, true, true));
            }
        }

        @Subscribe
        public void onActionBarButtonSetChanged(ScrollStateEvent event) {
            updateActionBarButtonSet(event.enabled);
        }

        @Subscribe
        public void onActionBarHorizontalChanged(ActionBarHorizontalEvent event) {
            updateActionBarHorizontalPosition(event.position);
        }

        @Subscribe
        public void onActionBarPaddingChanged(HeaderScrollEvent event) {
            updateActionBarPadding(event.widthProportion, event.showPadding, event.animated);
        }

        @Subscribe
        public void onActionBarVerticalChanged(LayoutChangedEvent event) {
            updateActionBarVerticalPosition();
        }

        @Subscribe
        public void onFavoriteFolderOpened(FavoriteFolderOpenedEvent event) {
            // The same listener instance goes to both dimmers, so onFavoriteFolderClosed can undim
            // both with it.
            mFavoriteFolderPopupDimmerListener = new Dimmer.Listener() {

                @Override
                public void onDimmerClicked(Dimmer dimmer) {
                    EventDispatcher.post(new FlagEvent(true));
                }
            };
            int color = getResources().getColor(R.color.dimmer);
            mMainFrameDimmer.dim(mFavoriteFolderPopupDimmerListener, color);
            mBottomNavigationBarDimmer.dim(mFavoriteFolderPopupDimmerListener, color);
        }

        @Subscribe
        public void onFavoriteFolderClosed(FavoriteFolderClosedEvent event) {
            // Must use the listener from the open event. It is cleared afterwards, so the next
            // open creates a fresh one.
            mMainFrameDimmer.undim(mFavoriteFolderPopupDimmerListener);
            mBottomNavigationBarDimmer.undim(mFavoriteFolderPopupDimmerListener);
            mFavoriteFolderPopupDimmerListener = null;
        }

        @Subscribe
        public void onFullscreenRequest(BooleanFlag event) {
            // Acts only with the fullscreen setting on and a false flag. A true flag does nothing
            // here.
            if (SettingsManager.getInstance().isFullscreen() && !event.enabled) {
                enterFullscreenModeUI(true, true, true);
            }
        }

        @Subscribe
        public void onFullscreenButtonUpdate(SlideEvent event) {
            if (SettingsManager.getInstance().isFullscreen()) {
                // Shown only while fullscreen mode is active and the event does not report the
                // button hidden.
                updateFullscreenButton(mFullscreenMode && !event.hidden, false);
            }
        }
    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every received broadcast is forwarded as a network state read from the context.
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    class MenuDimmerListener implements Dimmer.Listener {
        private MenuDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            hideCurrentMenu();
        }
    }

    static class NoOpDimmerListener implements Dimmer.Listener {
        private NoOpDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            // No-op
        }
    }

    static class FavoriteManageDimmerListener implements Dimmer.Listener {
        private FavoriteManageDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            EventDispatcher.post(new FlagHolder3(false));
        }
    }

    class FullscreenDimmerListener implements Dimmer.Listener {
        private FullscreenDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            // Fullscreen is re-entered only for a closable current tab, but this listener always
            // removes itself from the dimmer.
            if (mTabManager.getCurrentTab().isClosable()) {
                enterFullscreenModeUI(true, false, false);
            }

            mMainFrameDimmerWithoutActionBar.undim(this);
        }
    }

    // Animates the page load progress bar, remembering the play time reached for each tab.
    class ProgressBarController {
        /**
         * Play time of the 50%–90% phase for each tab, so switching back to a loading tab resumes
         * instead of restarting. A tab with no entry starts from 0%.
         */
        private final Map<Tab, Long> tabPlayTimes = new HashMap<>();
        private ValueAnimator progressAnimator;
        private ValueAnimator fadeAnimator;
        /**
         * True from the start of the final run to 100% until resetProgress. It blocks chaining
         * into the next phase and repeated finishes.
         */
        private boolean finishing;

        private ProgressBarController() {}

        /**
         * Animations are cancelled before the progress is zeroed, so no pending update can raise
         * it again.
         */
        private void resetProgress() {
            finishing = false;
            cancelFadeAnimation();
            cancelProgressAnimation();
            mProgressBar.setProgress(0);
            ViewUtils.setVisibility(mProgressBar, View.INVISIBLE);
        }

        /**
         * The bar never moves backward through this path: at 600, an animated value of 550 is
         * ignored.
         */
        private void advanceProgress(int level) {
            if (level > mProgressBar.getProgress()) {
                mProgressBar.setProgress(level);
            }
        }

        /**
         * Builds the animator without starting it, so finishLoadProgress can hand it to an
         * AnimatorSet.
         */
        private void animateProgress(int startLevel, int endLevel, int duration, Interpolator interpolator) {
            progressAnimator = ValueAnimator.ofInt(startLevel, endLevel);
            progressAnimator.setDuration(duration);
            progressAnimator.setInterpolator(interpolator);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    advanceProgress((Integer) animation.getAnimatedValue());
                }
            });
        }

        private void startProgressAnimation(int startLevel, int endLevel, int duration, Interpolator interpolator) {
            animateProgress(startLevel, endLevel, duration, interpolator);
            progressAnimator.start();
        }

        /**
         * Listeners are removed before cancel(). Otherwise cancel() would deliver onAnimationEnd
         * and let startLoadProgress chain into continueLoadProgress.
         */
        private void cancelProgressAnimation() {
            if (progressAnimator != null) {
                progressAnimator.setCurrentPlayTime(progressAnimator.getCurrentPlayTime());
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }

        private void cancelFadeAnimation() {
            // Alpha is restored so a cancelled fade does not leave the bar partly transparent.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
                // Reset progress bar status
                mProgressBar.setAlpha(1.0f);
                mProgressBar.clearAnimation();
            }
        }

        // Accelerates from 0% to 50% in 300 ms
        private void startLoadProgress() {
            tabPlayTimes.remove(mTabManager.getCurrentTab());
            // With a max of 1000, this runs from 0 to 500.
            startProgressAnimation(0, mProgressBar.getMax() * 50 / 100, 300, new AccelerateInterpolator());
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The chain is skipped once a finish has begun, since finishLoadProgress has
                    // already taken over the bar.
                    if (!finishing) {
                        continueLoadProgress();
                    }
                }
            });
            // The 0 entry marks the tab as started, so updateProgressForTab resumes it rather than
            // restarting at 0%.
            tabPlayTimes.put(mTabManager.getCurrentTab(), 0L);
        }

        // Decelerates from 50% to 90% over 15 s, resuming from the play time saved for the current tab
        private void continueLoadProgress() {
            final int end = mProgressBar.getMax() * 90 / 100;

            // With a max of 1000, this runs from 500 to 900. DecelerateInterpolator(2.0) maps time
            // t to 1-(1-t)^4, so at 7500 ms (t = 0.5) the bar reads 500 + 0.9375 * 400 = 875.
            startProgressAnimation(mProgressBar.getMax() * 50 / 100, end, 15000, new DecelerateInterpolator(2.0f));
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Saved under whichever tab is current at each frame.
                    tabPlayTimes.put(mTabManager.getCurrentTab(), animation.getCurrentPlayTime());
                }
            });
            Long record = tabPlayTimes.get(mTabManager.getCurrentTab());
            // Seeking after start() resumes from the saved point. Without a record it plays from
            // 50%.
            if (record != null) {
                progressAnimator.setCurrentPlayTime(record);
            }
        }

        // Runs to 100% in 80 ms while fading out, then resets the bar.
        private void finishLoadProgress() {
            // The entry is dropped first so the next load on this tab starts again at 0%.
            tabPlayTimes.remove(mTabManager.getCurrentTab());
            // A hidden bar is reset at once, skipping the 80 ms finish.
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                resetProgress();
                return;
            }
            // Set before the animators run, so the pending start-phase end listener does not chain
            // into continueLoadProgress.
            finishing = true;
            animateProgress(mProgressBar.getProgress(), mProgressBar.getMax(), 80, new AccelerateInterpolator());
            prepareFadeAnimation();
            AnimatorSet set = new AnimatorSet();
            // fadeAnimator is non-null here because the bar was found visible above.
            set.playTogether(progressAnimator, fadeAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Posted so the reset, which cancels and drops these animators, runs after the
                    // set has finished dispatching its end callbacks.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetProgress();
                        }
                    });
                }
            });
            set.start();
        }

        private void prepareFadeAnimation() {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                // No fading for invisible progress bars
                return;
            }

            // Alpha goes from 1 to 0 over 80 ms, the same length as the final progress run.
            fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            fadeAnimator.setDuration(80);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgressBar.setAlpha((Float) animation.getAnimatedValue());
                }
            });
        }

        private void updateProgressForTab(Tab tab, boolean animated) {
            if (shouldShowProgress(tab)) {
                // Resets first so a leftover fade or animation from another tab does not carry
                // over.
                resetProgress();
                ViewUtils.setVisibility(mProgressBar, View.VISIBLE);
                mProgressBar.setCompressed(false);
                // When animated is true or a play time is saved, the 50%–90% phase resumes.
                // Animated with no saved time starts at 50%.
                if (!animated && tabPlayTimes.get(tab) == null) {
                    // No saved progress for this tab, start from 0%
                    startLoadProgress();
                } else {
                    // continue from previous progress
                    continueLoadProgress();
                }
            } else if (!finishing) {
                // Skipped while finishing, so a finish already in flight is not restarted.
                cancelProgressAnimation();
                finishLoadProgress();
            }
        }

        private boolean shouldShowProgress(Tab tab) {
            // Shown only for a loading, secure, unattached tab whose favicon URL is non-empty and
            // not a saved page, and never while editing.
            return tab.isLoading() && tab.isSecure() && !isEditing() && !tab.isAttached() &&
                    !TextUtils.isEmpty(tab.getFaviconUrl()) && !UrlUtils.isSavedPageUrl(tab.getFaviconUrl());
        }

        private void setProgressRatio(double ratio) {}
    }
}
