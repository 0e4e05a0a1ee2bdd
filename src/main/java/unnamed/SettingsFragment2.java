/*
 * Runs the settings screen: a ListView of three section rows from SettingsAdapter, whose
 * SettingsSectionView rows call back into bindSection and bindSectionItems to fill in statuses,
 * toggles and click listeners. Every wired row routes its clicks to onClick, which either posts an
 * event through EventDispatcher or opens a dialog (clear browsing data, paging mode, font size).
 * An EventHandler registered in onCreateView and unregistered in onDestroyView rebinds sections
 * when a setting changes, pops the back stack on a close event, and refreshes the user center
 * caption on login changes. Arguments from newInstance choose a section to scroll to and an item
 * to highlight in it.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.SearchHistoryDeleteView;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.marketing.ShowUserCenterEvent;
import com.opera.android.savedpages.SavedPageFolderConfigDialog;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.settings.CloseSettingsViewEvent;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.SettingsSectionView;
import com.opera.android.settings.StatusButton;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.WebViewUtils;
import com.tencent.mtt.R;

import java.util.Date;

public class SettingsFragment2 extends SettingsFragmentBase implements View.OnClickListener {

  public static SettingsFragment2 newInstance() {
    return new SettingsFragment2();
  }

  /**
   * Arguments are set only when both values are usable, so a null section or a resource id of 0 or
   * less gives a plain screen with no scroll or highlight.
   */
  public static SettingsFragment2 newInstance(SettingsAdapter.SectionType initialSection, int itemResId) {

    if (initialSection == null || itemResId <= 0) {
      return newInstance();
    }

    SettingsFragment2 fragment = new SettingsFragment2();
    Bundle args = new Bundle();
    // The section is stored by ordinal, and onCreate turns it back with values()[...], so the enum
    // order must match between writing and reading.
    args.putInt("init_section", initialSection.ordinal());
    args.putInt("highlight_item_res_id", itemResId);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The dialog is built once, during the first binding of the basic section, and then reused.
   * clearBrowsingData reads its checkboxes at click time.
   */
  protected OperaDialog clearDataDialog;
  protected ListView listView;
  protected View contentView;
  private SettingsAdapter.SectionType initialSection;
  private int highlightResId;
  /**
   * The button is set only once the basic section is bound. Login events can come earlier, so
   * updateUserCenterStatus checks it for null.
   */
  private StatusButton userCenterButton;

  private final EventHandler eventHandler = new EventHandler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    if (args != null) {
      // Arguments come only from the two-argument newInstance, which always writes both keys, so
      // the index read here is one that was stored.
      initialSection = SettingsAdapter.SectionType.values()[args.getInt("init_section")];
      highlightResId = args.getInt("highlight_item_res_id");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    contentView = inflater.inflate(R.layout.activity_drarino_settings, container, false);
    contentView.findViewById(R.id.settings_back).setOnClickListener(this);
    listView = (ListView) contentView.findViewById(R.id.settings_content);
    listView.setAdapter(new SettingsAdapter(this));

    // The handler is registered here and unregistered in onDestroyView, so it receives events only
    // while the view exists.
    EventDispatcher.post(new DataHolder(this));
    EventDispatcher.register(eventHandler);

    if (initialSection != null) {
      // Posted so the selection is applied after the list is attached and its adapter is in place.
      // A section missing from the adapter gives -1 and is skipped.
      contentView.post(new Runnable() {
        @Override
        public void run() {
          if (listView != null) {
            int position = ((SettingsAdapter) listView.getAdapter()).indexOfSection(initialSection);
            if (position >= 0) {
              listView.setSelection(position);
            }
          }
        }
      });
    }
    return contentView;
  }

  private void updateUserCenterStatus() {
    // The caption starts as the login prompt. When the user is logged in it becomes the nickname,
    // or the user name if the nickname is empty.
    String userName  = getString(R.string.usercenter_login);
    if(UserManager.getInstance().isLoggedIn()){
      userName = UserManager.getInstance().getNickName();
      if(TextUtils.isEmpty(userName)){
        userName = UserManager.getInstance().getUserName();
      }
    }

    if(userCenterButton != null){
      userCenterButton.setCaption(userName);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Every resume unbinds the section rows that are currently visible in the list.
    refreshSectionViews();
  }

  public void openAboutPage() {
    EventDispatcher.post(new ShowAboutSettingsEvent());
  }

  protected void bindStatusButton(int id, View view) {
    StatusButton statusButton = (StatusButton) view.findViewById(id);
    setupStatusButton(statusButton);
  }

  protected void bindCheckBox(int id, Dialog dialog) {
    CheckBox checkBox = (CheckBox) dialog.findViewById(id);
    // The stored value is read through readToggleValue before the checkbox is set up, so each
    // opening of the dialog shows the saved choice.
    boolean enabled = readToggleValue(checkBox);
    setupCheckBox(checkBox, enabled, id);
  }

  private void createClearDataDialog(final Context context) {
    // bindBasicSection can run on every rebind, and this guard keeps one dialog instance. The
    // context of the first binding is the one the dialog and its OK handler keep.
    if (clearDataDialog == null) {
      final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      clearDataDialog = new OperaDialog(context);
      clearDataDialog.setTitle(R.string.clear_browsing_data_dialog_title);
      clearDataDialog.setCustomView(inflater.inflate(R.layout.clear_browsing_data_dialog_content, null));
      clearDataDialog.applyDefaultStyle();
      clearDataDialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // clearAll is passed as false. clearBrowsingData decides what to clear only from the
          // checkbox states.
          clearBrowsingData(dialog, which, context, false);
        }
      });
      clearDataDialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EventDispatcher.unregister(eventHandler);
  }

  /**
   * Wires a whole section once its view is inflated, then applies the requested highlight. HELP
   * has no separate item refresh, so it only gets listeners.
   */
  public void bindSection(SettingsAdapter.SectionType sectionType, View view) {
    switch (sectionType) {
      case BASIC:
        bindBasicSection(view);
        break;
      case ADVANCED:
        bindAdvancedSection(view);
        break;
      case HELP:
        bindHelpSection(view);
        break;
    }

    highlightItem(sectionType, view);
  }

  private void highlightItem(SettingsAdapter.SectionType sectionType, View view) {
    // The highlight applies only to the section chosen at creation and only for a positive id. The
    // item is skipped when it is missing or GONE, and only TextViews get bold text and the pressed
    // state.
    if (initialSection == sectionType && highlightResId > 0) {
      View itemView = view.findViewById(highlightResId);
      if (itemView != null && itemView.getVisibility() != View.GONE) {
        if (itemView instanceof TextView) {
          ((TextView) itemView).getPaint().setFakeBoldText(true);
          itemView.setPressed(true);
        }
      }
    }
  }

  /**
   * This refreshes values only. HELP has nothing to refresh, so it falls through without action.
   */
  public void bindSectionItems(SettingsAdapter.SectionType sectionType, View view) {
    switch (sectionType) {
      case BASIC:
        bindBasicItems(view);
        break;
      case ADVANCED:
        bindAdvancedItems(view);
        break;
    }
  }


  private void bindBasicSection(View view) {
    bindBasicItems(view);

    // The basic layout must contain user_center, because the cast and the listener call have no
    // null check.
    userCenterButton = ((StatusButton) view.findViewById(R.id.user_center));
    userCenterButton.setOnClickListener(this);
    updateUserCenterStatus();

    view.findViewById(R.id.settings_font_size_adjust).setOnClickListener(this);
    view.findViewById(R.id.settings_compression).setOnClickListener(this);
    view.findViewById(R.id.settings_drarino_sync).setOnClickListener(this);
    view.findViewById(R.id.settings_clear_browsing_data).setOnClickListener(this);

    createClearDataDialog(view.getContext());
    bindEmptySection(view);
  }

  private void bindBasicItems(View view) {
    StatusButton fontSizeButton = (StatusButton) view.findViewById(R.id.settings_font_size_adjust);
    // The status shows the current percentage with a sign; for example 120 becomes "120%".
    fontSizeButton.setStatus(String.valueOf(FontSizeDialogFragment.getCurrentPercent()) + "%");

    bindStatusButton(R.id.settings_user_agent, view);
    bindStatusButton(R.id.settings_navigation_bar_placement, view);
    bindDrarinoSync(view);
    bindMiniMigration(view);
  }

  private void bindMiniMigration(View view) {
    View migrationItem = view.findViewById(R.id.settings_mini_migration);

    // When migration is unavailable, the whole row is hidden and none of the status logic runs.
    boolean showItem = MiniMigrationHelper.getInstance().isMigrationAvailable(getActivity());
    if (!showItem) {
      migrationItem.setVisibility(View.GONE);
    } else {

      boolean isLoading = MiniMigrationHelper.getInstance().isLoading();
      long lastOpTime = SettingsManager.getInstance().getMiniMigrationLastTime();
      boolean isLastOpSucceeded = SettingsManager.getInstance().isMiniMigrationSucceeded();

      // Status priority: loading first, then the last result, and an empty status when no run has
      // been recorded (lastOpTime of 0).
      String status = "";
      if (isLoading) {
        status = getResources().getString(R.string.settings_mini_migration_status_loading);
      } else if (lastOpTime != 0) {
        // Within this period after the last run, a success is shown instead of its time.
        final long SUCCESS_BUTTON_TIME_PERIOD_MS = 60 * 1000;
        if (isLastOpSucceeded) {
          // For example, after a success at time T the status reads "succeed" until T+60000 ms.
          // After that it reads the last-time label followed by T formatted as "yyyy-MM-dd
          // kk:mm:ss", where kk is the hour from 1 to 24.
          if (lastOpTime + SUCCESS_BUTTON_TIME_PERIOD_MS > System.currentTimeMillis()) {
            status = getResources().getString(R.string.settings_mini_migration_status_succeed);
          } else {
            CharSequence date = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(lastOpTime));
            status = getResources().getString(R.string.settings_mini_migration_status_last_time) + date.toString();
          }
        } else {
          // A failure is shown however long ago the run was; the time window only applies to
          // successes.
          status = getResources().getString(R.string.settings_mini_migration_status_failed);
        }
      }
      
      // The listener is attached only when the row is visible, so startMiniMigration can only be
      // reached from a shown row.
      StatusButton migrationButton = (StatusButton) migrationItem.findViewById(R.id.settings_mini_migration_status);
      migrationButton.setStatus(status);
      migrationButton.setOnClickListener(this);

      // Update loading ProgressBar visibility.
      view.findViewById(R.id.settings_mini_migration_loading).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
  }

  private void bindDrarinoSync(View view) {
    StatusButton syncButton = (StatusButton) view.findViewById(R.id.settings_drarino_sync);

    String lastSyncTime = null;
    // The last sync time is shown only while logged in. When it is null or empty, the status is
    // blank rather than a bare label.
    if(UserManager.getInstance().isLoggedIn()) {
      lastSyncTime = SettingsManager.getInstance().getString("drarino_last_sync_time");
    }
    syncButton.setStatus(TextUtils.isEmpty(lastSyncTime) ? "" : (getResources().getString(R.string.drarino_sync_last_time) + lastSyncTime));
  }

  private void bindAdvancedSection(View view) {
    bindAdvancedItems(view);

    view.findViewById(R.id.settings_paging_mode_settings).setOnClickListener(this);
    view.findViewById(R.id.settings_downloads_settings).setOnClickListener(this);
    view.findViewById(R.id.settings_messages_settings).setOnClickListener(this);
    view.findViewById(R.id.settings_ad_filter_settings).setOnClickListener(this);
    view.findViewById(R.id.settings_add_shortcut_newsflow).setOnClickListener(this);

    // Exactly one of the two rows, text wrap or gesture navigation, stays visible, together with
    // its separator, depending on library support.
    if (!LibraryManager.getInstance().isTextWrapSupported()) {
      view.findViewById(R.id.settings_text_wrap).setVisibility(View.GONE);
      view.findViewById(R.id.settings_text_wrap_separator).setVisibility(View.GONE);
    } else {
      view.findViewById(R.id.settings_gesture_navigation_sep).setVisibility(View.GONE);
      view.findViewById(R.id.settings_gesture_navigation).setVisibility(View.GONE);
    }

    if (!SearchServiceLauncher.isEnabled()) {
      view.findViewById(R.id.settings_clipboard_search_sep).setVisibility(View.GONE);
      view.findViewById(R.id.settings_clipboard_search).setVisibility(View.GONE);
    }
  }

  private void bindAdvancedItems(View view) {
    bindStatusButton(R.id.settings_screen_rotation, view);

    setupToggleButtonById(R.id.settings_gesture_navigation, view);

    StatusButton adSetting = (StatusButton) view.findViewById(R.id.settings_ad_filter_settings);
    // The stored int is widened to long and passed as the format argument of ad_filter_count.
    long blockCount = SettingsManager.getInstance().getInt("ad_filter_count");
    adSetting.setStatus(getResources().getString(R.string.ad_filter_count, blockCount));

    // bind saved pages settings
    StatusButton saveddPageSetting = (StatusButton) view.findViewById(R.id.settings_savedpages_settings);
    saveddPageSetting.setStatus(SavedPageManager.getSavedPagePath());
    saveddPageSetting.setOnClickListener(this);

    // bind default browser setting if supported
    StatusButton defaultbrowserButton = (StatusButton) view.findViewById(R.id.settings_default_browser);
    // The status reflects the default-browser state at bind time. onClick checks it again before
    // acting.
    int status = (DefaultBrowserUtil.isDefaultBrowser() ? R.string.already_set : R.string.not_set_as_default);
    defaultbrowserButton.setStatus(getResources().getString(status));
    defaultbrowserButton.setOnClickListener(this);
    // The button still gets its status and listener when hidden. Hiding only removes it and its
    // separator from view.
    if (!DefaultBrowserUtil.isSupported()) {
      view.findViewById(R.id.settings_default_browser_sep).setVisibility(View.GONE);
      defaultbrowserButton.setVisibility(View.GONE);
    }

    setupToggleButtonById(R.id.settings_preload, view);
    setupToggleButtonById(R.id.settings_text_wrap, view);

    setupToggleButtonById(R.id.settings_newsflow_enable, view);
    setupToggleButtonById(R.id.settings_newsflow_auto_refresh_only_wifi, view);
    setupToggleButtonById(R.id.settings_clipboard_search, view);
    setupToggleButtonById(R.id.settings_show_screenlock_message, view);
  }

  private void bindHelpSection(View view) {
    view.findViewById(R.id.settings_report_problem).setOnClickListener(this);
    view.findViewById(R.id.settings_about_settings).setOnClickListener(this);
  }

  /**
   * Only rows currently attached to the list are unbound; rows scrolled off screen are not
   * touched.
   */
  protected void refreshSectionViews() {
    for (int n = 0; n < listView.getChildCount(); n++) {
      View child = listView.getChildAt(n);
      if (child instanceof SettingsSectionView) {
        ((SettingsSectionView) child).unbind();
      }
    }
  }

  @Override
  public void onClick(View view) {
    // If fragment transactions were still pending, running them takes priority and the click is
    // dropped.
    if(getActivity().getSupportFragmentManager().executePendingTransactions()){
      return;
    }

    int id = view.getId();

    if (id == R.id.settings_back) {
      EventDispatcher.post(new CloseSettingsViewEvent());
    } else if(id == R.id.user_center){
      EventDispatcher.post(new ShowUserCenterEvent());
    } else if (id == R.id.settings_clear_browsing_data) {
      showClearDataDialog();
    } else if (id == R.id.settings_font_size_adjust) {
      showFontSizeDialog();
    } else if (id == R.id.settings_paging_mode_settings) {
      showPagingModeDialog(view.getContext());
    } else if (id == R.id.settings_downloads_settings) {
      EventDispatcher.post(new ShowDownloadSettingsEvent());
    } else if (id == R.id.settings_messages_settings) {
      EventDispatcher.post(new ShowMessagesSettingsEvent());
    } else if (id == R.id.settings_ad_filter_settings) {
      EventDispatcher.post(new ShowAdFilterSettingsEvent());
    } else if (id == R.id.settings_savedpages_settings) {
      SavedPageFolderConfigDialog.showFolderBrowserDirectly();
    } else if (id == R.id.settings_report_problem) {
      EventDispatcher.post(new ShowFeedbackEvent());
    } else if (id == R.id.settings_drarino_sync) {
      EventDispatcher.post(new SyncRequestEvent(false));
    } else if (id == R.id.settings_about_settings) {
      openAboutPage();
    } else if (id == R.id.settings_default_browser) {
      // An existing default gets a toast. Otherwise an event is posted so that its handler can
      // start setting the default.
      if (DefaultBrowserUtil.isDefaultBrowser()) {
        OpThemedToast.makeText(getActivity(), R.string.already_set_as_default, Toast.LENGTH_SHORT).show();
      } else {
        EventDispatcher.post(new ShowDefaultBrowserEvent());
      }
    } else if (id == R.id.settings_compression) {
      EventDispatcher.post(new ShowCompressionSettingsEvent());
    } else if (id == R.id.settings_mini_migration_status) {
      startMiniMigration();
    } else if (id == R.id.settings_add_shortcut_newsflow) {
      openNewsflowShortcut(getActivity(), HomeShortcutHelper.ShortcutType.NEWSFLOW);
    }
  }

  private void startMiniMigration() {
    // The row is switched to loading right away instead of waiting for a rebind. The lookup goes
    // through contentView because the row lives inside a list item.
    MiniMigrationHelper.getInstance().startLoading(getActivity());
    ((StatusButton) contentView.findViewById(R.id.settings_mini_migration_status))
      .setStatus(getResources().getString(R.string.settings_mini_migration_status_loading));
    contentView.findViewById(R.id.settings_mini_migration_loading).setVisibility(View.VISIBLE);
  }

  private void showFontSizeDialog() {
    // This uses the platform fragment manager, while onClick checks pending transactions on the
    // support manager.
    new FontSizeDialogFragment().show(getActivity().getFragmentManager(), "font_size_adjust_dialog_tag");
  }

  protected void clearBrowsingData(DialogInterface dialog, int which, Context context, boolean clearAll) {
    // Every choice is read from the dialog when OK is pressed. The recently-closed-tabs box is
    // read here but not prefilled by showClearDataDialog.
    boolean clearCache = ((CheckBox) clearDataDialog.findViewById(R.id.clear_cache_data_button)).isChecked();
    boolean clearSavedPasswords = ((CheckBox) clearDataDialog.findViewById(R.id.clear_saved_passwords_button))
        .isChecked();
    boolean clearAddressBarHistory = ((CheckBox) clearDataDialog.findViewById(R.id.clear_history_button)).isChecked();
    boolean clearCookiesAndData = ((CheckBox) clearDataDialog.findViewById(R.id.clear_cookies_and_data_button))
        .isChecked();
    boolean clearSearchHistory = ((CheckBox) clearDataDialog.findViewById(R.id.clear_search_history_button))
        .isChecked();
    boolean clearRecentlyClosedTabHistory = ((CheckBox) clearDataDialog
        .findViewById(R.id.settings_clear_recently_closed_tab_history_button)).isChecked();

    if (clearCache) {
      WebViewUtils.clearCache(getActivity());
    }

    if (clearSavedPasswords) {
      EventDispatcher.post(new ClearSavedPasswordsEvent());
    }

    if (clearAddressBarHistory) {
      UrlHistory.getInstance().clear();
    }

    if (clearCookiesAndData) {
      // Cookies and site data cover several stores. The event is posted first, then cookies, site
      // data, web storage, form data and site permissions are cleared in turn.
      EventDispatcher.post(new PageDataClearEvent());
      SettingsManager.getInstance().clearCookieData();
      SettingsManager.getInstance().clearSiteData();
      SettingsManager.getInstance().clearWebStorage();
      SettingsManager.getInstance().clearFormData();
      SettingsManager.getInstance().clearSitePermissions();
    }

    if (clearSearchHistory) {
      // Search history is dropped from RecentTitleList and a delete event is posted for views that
      // show it.
      RecentTitleList.getInstance().unregister();
      EventDispatcher.post(new SearchHistoryDeleteView.DeleteEvent());
    }

    if (clearRecentlyClosedTabHistory) {
      EventDispatcher.post(new ClearRecentlyClosedTabsEvent()); // clear recently closed-tabs
    }

    // The confirmation toast appears only if at least one box was checked. The dialog is dismissed
    // in every case.
    if (clearSavedPasswords || clearAddressBarHistory || clearCookiesAndData || clearCache || clearSearchHistory
        || clearRecentlyClosedTabHistory) {
      OpThemedToast.makeText(context, R.string.browsing_data_cleared, Toast.LENGTH_SHORT).show();
    }

    dialog.dismiss();
  }

  private void showClearDataDialog() {
    // The dialog is shown before its checkboxes are looked up and filled, the same order
    // showPagingModeDialog uses.
    clearDataDialog.show();
    bindCheckBox(R.id.clear_history_button, clearDataDialog);
    bindCheckBox(R.id.clear_search_history_button, clearDataDialog);
    bindCheckBox(R.id.clear_cache_data_button, clearDataDialog);
    bindCheckBox(R.id.clear_cookies_and_data_button, clearDataDialog);
    bindCheckBox(R.id.clear_saved_passwords_button, clearDataDialog);
  }

  private void showPagingModeDialog(Context context) {
    final OperaDialog dialog = new OperaDialog(context);
    // The current values are read before the dialog is built, so each opening starts from the
    // stored settings.
    boolean isPagingMode = SettingsManager.getInstance().isPagingModeButtonEnabled();
    boolean isClickingArea = SettingsManager.getInstance().isPagingModeClickingAreaEnabled();
    boolean isVolumeKey = SettingsManager.getInstance().isPagingModeVolumeKeyEnabled();
    // One listener serves both buttons. Only the positive button writes the three settings, and
    // both buttons dismiss the dialog.
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
          boolean isFullScreen = ((CheckBox) dialog.findViewById(R.id.paging_mode_button)).isChecked();
          boolean isFullScreenClick = ((CheckBox) dialog.findViewById(R.id.paging_mode_clicking_area)).isChecked();
          boolean isFullScreenVolume = ((CheckBox) dialog.findViewById(R.id.paging_mode_volume_key)).isChecked();
          SettingsManager.getInstance().setPagingModeButtonEnabled(isFullScreen);
          SettingsManager.getInstance().setPagingModeClickingAreaEnabled(isFullScreenClick);
          SettingsManager.getInstance().setPagingModeVolumeKeyEnabled(isFullScreenVolume);
        }
        dialogInterface.dismiss();
      }
    };

    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    dialog.setTitle(R.string.settings_paging_mode_title);
    dialog.setCustomView(inflater.inflate(R.layout.paging_mode_dialog_content, null));
    dialog.applyDefaultStyle();
    dialog.setPositiveButton(R.string.ok_button, listener);
    dialog.setNegativeButton(R.string.cancel_button, listener);
    // The dialog is new on each call, and its checkboxes are filled after show(), following the
    // order used for the clear-data dialog.
    dialog.show();

    ((CheckBox) dialog.findViewById(R.id.paging_mode_button)).setChecked(isPagingMode);
    ((CheckBox) dialog.findViewById(R.id.paging_mode_clicking_area)).setChecked(isClickingArea);
    ((CheckBox) dialog.findViewById(R.id.paging_mode_volume_key)).setChecked(isVolumeKey);
  }

  private void openNewsflowShortcut(Context context, HomeShortcutHelper.ShortcutType type) {
    // After the home shortcut is added, a stats event carrying the shortcut type's name is logged.
    HomeShortcutHelper.getInstance().addShortcut(context, type);
    AddShortcutEvent event = new AddShortcutEvent(type.getName());
    DrarinoStatsReporter.logEvent(event);
  }

  private void popBackStack() {
    // Pops the back stack immediately rather than queuing the pop, so the fragment change
    // completes within the close event.
    getFragmentManager().popBackStackImmediate();
  }

  protected void goBack() {
    popBackStack();
  }

  private void bindEmptySection(View view) {

  }

  /**
   * Subscriber object for EventDispatcher. It is kept as a separate field instance so it can be
   * registered with the view and unregistered again.
   */
  class EventHandler {

    private EventHandler() {
    }

    @Subscribe
    public void onSettingChanged(SettingChangedEvent event) {
      refreshSectionViews();
    }

    @Subscribe
    public void onSessionEvent(CloseSettingsViewEvent event) {
      goBack();
    }

    @Subscribe
    public void onLoginChanged(LoginStateEvent event){
      updateUserCenterStatus();
    }
  }
}
