/*
 * A settings screen fragment that shows its sections in a list, binds each section's checkboxes
 * and status buttons to values held by SettingsManager, and routes every click through one onClick
 * handler. That handler either posts an operation on the EventDispatcher or opens a local dialog.
 * The clear-browsing-data dialog is built once and read back when confirmed. While the view
 * exists, an event handler refreshes the visible sections when a setting changes and closes the
 * screen on request. A debug section edits numeric settings and hex colour values in place.
 */
package com.opera.android.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.SearchHistoryDeleteView.SearchHistoryDeleteEvent;
import com.opera.android.ShowAboutSettingsOperation;
import com.opera.android.ShowDownloadSettingsOperation;
import com.opera.android.ShowGuideEvent;
import com.opera.android.ShowNotificationSettingDialogOperation;
import com.opera.android.ShowSettingsEvent;
import com.opera.android.ShowShareSettingsOperation;
import com.opera.android.ShowSyncSettingOperation;
import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.BrowserGotoOperation.GotoType;
import com.opera.android.browser.ClearCacheOperation;
import com.opera.android.browser.ClearCookiesOperation;
import com.opera.android.browser.ClearPasswordsOperation;
import com.opera.android.compressionstats.CompressionStatsManager;
import com.opera.android.compressionstats.ShowTrafficStatisticOperation;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.DefaultOnSeekBarChangeListener;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.custom_views.StatusCheckBox;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.history.HistoryManager;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.search.SearchHistoryManager;
import com.opera.android.settings.DrarinoSettingsAdapter.SettingsSectionType;
import com.opera.android.startpage.BackgroundChangedEvent;
import com.opera.android.startpage.WavesView;
import com.opera.android.statistic.EventLogger;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.DrarinoUtils;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the click listener for every clickable control it wires up, so onClick must map
 * each view id it registers.
 */
public class OperaSettingsFragment extends BaseSettingsFragment implements View.OnClickListener {

    protected static final List sItems = new ArrayList();

    /**
     * Built lazily by createClearDataDialog and reused for every later opening.
     * onClearBrowsingDataConfirmed reads its checkboxes directly, so it has to exist before the
     * confirm path runs.
     */
    protected OperaDialog clearDataDialog;

    private int fontSize;

    protected ListView settingsList;
    protected View rootView;

    /**
     * Builds the dialog only on the first call and does nothing afterwards, so calling this from
     * each basic-section setup never stacks up extra dialogs. The positive button hands the choice
     * to onClearBrowsingDataConfirmed with the private-mode flag set to false. The negative button
     * only dismisses.
     */
    private void createClearDataDialog(final Context ctx) {
        if (clearDataDialog == null) {
            LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            clearDataDialog = new OperaDialog(ctx);
            clearDataDialog.setTitle(R.string.clear_browsing_data_dialog_title);
            clearDataDialog.setContent(inflater.inflate(R.layout.clear_browsing_data_dialog_content, null));
            clearDataDialog.setupLayout();
            clearDataDialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The captured context is passed on so the confirmation toast uses the same
                	// context the dialog was built with.
                	OperaSettingsFragment.this.onClearBrowsingDataConfirmed(dialog, which, ctx, false);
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

    /**
     * One instance for the fragment's lifetime, so the object unregistered in onDestroyView is the
     * same one registered in onCreateView.
     */
    private final EventHandler eventHandler = new EventHandler();

    /**
     * Receives dispatcher events only while registered, which is from onCreateView until
     * onDestroyView.
     */
    class EventHandler {
        @SuppressWarnings("unused")
        public void onCloseSettingsView(CloseSettingsViewEvent event) {
            closeSettings();
        }

        @SuppressWarnings("unused")
        public void onSettingChanged(SettingChangedEvent event) {
            // Any setting change refreshes every visible section instead of only the one that
            // changed.
            refreshSettingsSections();
        }
    }

    @Override
    protected OperaSettingsChoiceFragment createChoiceFragment(String caption,
            String items) {
        // Supplies the Drarino choice screen wherever the base settings fragment asks for a choice
        // fragment.
        return DrarinoSettingsChoiceFragment.newInstance(caption, items);
    }

    public void showAboutSettings() {
        EventDispatcher.post(new ShowAboutSettingsOperation());
    }

    /**
     * Walks only the rows currently attached to the ListView. Rows scrolled out of view are not
     * refreshed here, and children that are not SettingsSectionView are skipped.
     */
    protected void refreshSettingsSections() {
        for (int i = 0; i < settingsList.getChildCount(); ++i) {
            View view = settingsList.getChildAt(i);
            if (view instanceof SettingsSectionView) {
                ((SettingsSectionView) view).refresh();
            }
        }
    }

    /**
     * Looks up the checkbox by id inside the given view and initialises it from its stored value
     * through the base-class helpers.
     */
    protected void bindCheckBox(int id, View view) {
        CheckBox checkBox = (CheckBox) view.findViewById(id);
        initCheckBox(checkBox, getCheckBoxValue(checkBox), id);
    }

    /**
     * Same as bindCheckBox, but searches the dialog's views, which is needed for the checkboxes
     * inside the clear-data dialog.
     */
    protected void bindDialogCheckBox(int id, Dialog dialog) {
        CheckBox checkBox = (CheckBox) dialog.findViewById(id);
        initCheckBox(checkBox, getCheckBoxValue(checkBox), id);
    }

    protected void bindStatusButtonById(int id, View view) {
        StatusButton button = (StatusButton) view.findViewById(id);
        initStatusButton(button);
    }

    /**
     * Reads all six checkboxes first, then runs each selected clearing step in a fixed order and
     * logs it under the clear-browsing-data id with a short tag. Selecting nothing clears nothing
     * and shows no toast, but the dialog is still dismissed.
     */
    protected void onClearBrowsingDataConfirmed(DialogInterface dialog,
            int which, Context ctx, boolean invokedInPrivateMode) {
        boolean clearCache = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_cache_data_button)).isChecked();
        boolean clearPasswords = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_saved_passwords_button)).isChecked();
        boolean clearHistory = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_history_button)).isChecked();
        boolean clearCookies = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_cookies_and_data_button)).isChecked();
        boolean clearSearchHistory = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_search_history_button)).isChecked();
        boolean clearTrafficCompressionStats = ((CheckBox) clearDataDialog
                .findViewById(R.id.clear_top_site_traffic_stat)).isChecked();

        if (clearCache) {
            EventDispatcher.post(new ClearCacheOperation());
            EventLogger.log(EventLogger.Scope.UI, R.id.settings_clear_browsing_data, "cache");
        }

        if (clearPasswords) {
            EventDispatcher.post(new ClearPasswordsOperation());
            EventLogger.log(EventLogger.Scope.UI, R.id.settings_clear_browsing_data, "password");
        }

        // Clearing history also clears the search history store, so ticking only "history" still
        // empties search history. However, the search-history delete event is posted only by the
        // separate search option.
        if (clearHistory) {
            HistoryManager.getInstance().clearHistory();
            SearchHistoryManager.getInstance().clearHistory();
            EventLogger.log(EventLogger.Scope.UI, R.id.settings_clear_browsing_data, "history");
        }

        // Besides posting the cookie clear, this resets four groups of per-site preferences held
        // in SettingsManager.
        if (clearCookies) {
            EventDispatcher.post(new ClearCookiesOperation());
            SettingsManager.getInstance().clearCookiePreferences();
            SettingsManager.getInstance().clearSiteDataPreferences();
            SettingsManager.getInstance().clearStoragePreferences();
            SettingsManager.getInstance().clearSessionPreferences();
            EventLogger.log(EventLogger.Scope.UI, R.id.settings_clear_browsing_data, "cookie");
        }

        if (clearSearchHistory) {
            SearchHistoryManager.getInstance().clearHistory();
            EventDispatcher.post(new SearchHistoryDeleteEvent());
            EventLogger.log(EventLogger.Scope.UI, R.id.settings_clear_browsing_data, "search_history");
        }

        // Traffic statistics are cleared without an EventLogger entry, unlike the other options.
        if (clearTrafficCompressionStats) {
            CompressionStatsManager.getInstance().clearSites();
        }

        // The toast appears only when at least one option was ticked, whichever it was.
        if (clearPasswords || clearHistory || clearCookies || clearCache || clearSearchHistory
                || clearTrafficCompressionStats) {
            OpThemedToast.makeText(ctx, R.string.browsing_data_cleared, Toast.LENGTH_SHORT).show();
        }

        dialog.dismiss();
    }

    /**
     * Dispatches one-time wiring by section type. Types without a case are left untouched.
     */
    void setupSection(SettingsSectionType type, View section) {
        switch (type) {
            case BASIC:
                setupBasicSection(section);
                break;
            case ADVANCED:
                setupAdvancedSection(section);
                break;
            case HELP:
                setupHelpSection(section);
                break;
            case DEBUG:
                setupDebugSection(section);
                break;
            default:
                break;
        }
    }

    /**
     * Only the basic and advanced sections have statuses to refresh. Help, debug and any other
     * type fall through to default and do nothing.
     */
    void updateSectionStatuses(SettingsSectionType type, View section) {
        switch (type) {
            case BASIC:
                updateBasicStatuses(section);
                break;
            case ADVANCED:
                updateAdvancedStatuses(section);
                break;
            default:
                break;
        }
    }

    /**
     * Fills in the current statuses before attaching listeners, then makes sure the clear-data
     * dialog exists, using the section's context.
     */
    private void setupBasicSection(final View section) {
        updateBasicStatuses(section);

        section.findViewById(R.id.settings_font_size_adjust).setOnClickListener(this);
        fontSize = SettingsManager.getInstance().getFontSize();

        // On API levels 11 to 13 inclusive, the hide-status-bar option and its separator are
        // removed from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            section.findViewById(R.id.settings_full_screen_hide_status_bar).setVisibility(View.GONE);
            section.findViewById(R.id.settings_full_screen_hide_status_bar_separator).setVisibility(
                    View.GONE);
        }

        section.findViewById(R.id.settings_compression).setOnClickListener(this);

        section.findViewById(R.id.settings_drarino_sync).setOnClickListener(this);

        section.findViewById(R.id.settings_clear_browsing_data).setOnClickListener(this);

        // The clear-data button registered just above opens this dialog, so creating it here
        // ensures it exists before that button can be clicked.
        createClearDataDialog(section.getContext());
    }

    /**
     * Rereads every basic-section status from current values, so calling it again after a change
     * brings the rows up to date.
     */
    private void updateBasicStatuses(View section) {
        StatusButton fontSizeAdjustButton = (StatusButton) section
                .findViewById(R.id.settings_font_size_adjust);
        // The font size is shown as a percentage, e.g. a current size of 120 gives "120%".
        String size = String.valueOf(FontSizeAdjustDialog.getCurrentFontSize()) + "%";
        fontSizeAdjustButton.setStatus(size);
        bindStatusButtonById(R.id.settings_user_agent, section);
        bindStatusButtonById(R.id.settings_navigation_bar_placement, section);
        bindCheckBox(R.id.settings_full_screen_hide_status_bar, section);
        updateDrarinoSyncStatus(section);
    }

    /**
     * When signed in, the status is the localized label followed by the stored last-sync time, or
     * empty when no time is stored. When signed out, the status is always cleared, so a stale time
     * never stays visible.
     */
    private void updateDrarinoSyncStatus(View section) {
        if (AuthClient.getInstance().isLoggedIn()) {
            String lastSyncTime = SettingsManager.getInstance().getString("drarino_last_sync_time");
            String status;
            if (!TextUtils.isEmpty(lastSyncTime)) {
                status = getResources().getString(R.string.drarino_sync_last_time) + lastSyncTime;
            } else {
                status = "";
            }
            StatusButton button = (StatusButton) section.findViewById(R.id.settings_drarino_sync);
            button.setStatus(status);
        } else {
            StatusButton button = (StatusButton) section.findViewById(R.id.settings_drarino_sync);
            button.setStatus("");
        }
    }

    private void showFontSizeDialog() {
        FontSizeAdjustDialog fontAdjust = new FontSizeAdjustDialog();
        // The tag names this dialog instance within the fragment manager.
        fontAdjust.show(getFragmentManager(), "font_size_adjust_dialog_tag");
    }

    /**
     * Fills in the current statuses, registers the navigation rows, and hides the text-wrap and
     * gesture-navigation rows (with their separators) while LibraryManager reports it is not
     * loaded.
     */
    private void setupAdvancedSection(final View section) {
        updateAdvancedStatuses(section);

        section.findViewById(R.id.settings_notification).setOnClickListener(this);
        section.findViewById(R.id.settings_downloads_settings).setOnClickListener(this);
        section.findViewById(R.id.settings_share_settings).setOnClickListener(this);

        if (!LibraryManager.getInstance().isLoaded()) {
            section.findViewById(R.id.settings_text_wrap).setVisibility(View.GONE);
            section.findViewById(R.id.settings_text_wrap_separator).setVisibility(View.GONE);
            section.findViewById(R.id.settings_gesture_navigation).setVisibility(View.GONE);
            section.findViewById(R.id.settings_gesture_navigation_separator).setVisibility(
                    View.GONE);
        }

        section.findViewById(R.id.settings_access_opera_link).setOnClickListener(this);
    }

    /**
     * The checkboxes are rebound on each opening, so they show the stored values again rather than
     * the ticks left from the previous opening. This relies on createClearDataDialog having
     * already run during basic-section setup.
     */
    private void showClearBrowsingDataDialog() {
        clearDataDialog.show();
        bindDialogCheckBox(R.id.clear_history_button, clearDataDialog);
        bindDialogCheckBox(R.id.clear_search_history_button, clearDataDialog);
        bindDialogCheckBox(R.id.clear_cache_data_button, clearDataDialog);
        bindDialogCheckBox(R.id.clear_top_site_traffic_stat, clearDataDialog);
        bindDialogCheckBox(R.id.clear_cookies_and_data_button, clearDataDialog);
        bindDialogCheckBox(R.id.clear_saved_passwords_button, clearDataDialog);
    }

    /**
     * The ad-filter checkbox is bound first and then given a status line built from the stored
     * blocked-ad count through a format string resource.
     */
    private void updateAdvancedStatuses(View section) {
        bindStatusButtonById(R.id.settings_screen_rotation, section);
        bindStatusButtonById(R.id.settings_tab_manager_open_mode, section);
        bindCheckBox(R.id.settings_ad_filter, section);
        StatusCheckBox checkbox = (StatusCheckBox) section.findViewById(R.id.settings_ad_filter);
        int blockedAdCount = SettingsManager.getInstance().getInt("ad_filter_count");
        checkbox.setStatus(section.getContext().getResources()
                .getString(R.string.ad_filter_count, blockedAdCount));
        bindCheckBox(R.id.settings_preload, section);
        bindCheckBox(R.id.settings_text_wrap, section);
        bindCheckBox(R.id.settings_gesture_navigation, section);
        bindStatusButtonById(R.id.settings_ui_color, section);
    }

    protected void closeSettings() {
        popBackStack();
    }

    private void popBackStack() {
        // Pops synchronously, so the settings screen is gone by the time this returns.
        getFragmentManager().popBackStackImmediate();
    }

    private void setupHelpSection(final View section) {
        section.findViewById(R.id.settings_report_problem).setOnClickListener(this);
        section.findViewById(R.id.settings_about_settings).setOnClickListener(this);
    }

    /**
     * Makes the button clickable through onClick and shows the prefix followed by the stored
     * integer, e.g. prefix "[0, 100] " and value 40 give "[0, 100] 40".
     */
    private void bindStatusButton(StatusButton button, String key, String format) {
        button.setOnClickListener(this);
        button.setStatus(DrarinoUtils.Text.nullToEmpty(format) + SettingsManager.getInstance().getInt(key));
    }

    /**
     * Wires the debug controls: three checkboxes, a placeholder-scale slider with a live readout,
     * five hex colour fields, and five numeric status buttons that open showDebugEditDialog.
     */
    private void setupDebugSection(final View section) {
        section.findViewById(R.id.settings_about_tutorial).setOnClickListener(this);
        bindCheckBox(R.id.settings_debug_opcs_show_ratio, section);
        bindCheckBox(R.id.settings_debug_opcs_auto_hide, section);
        bindCheckBox(R.id.settings_debug_startpage_downscale, section);
        int initialValue = SettingsManager.getInstance().getInt("debug_placeholder_scale");
        final TextView placeholderScale = (TextView) section
                .findViewById(R.id.settings_debug_placeholder_value);
        final int ts = FavoriteManager.getInstance().getThumbSize();
        // The readout shows the thumbnail size, the scale as progress divided by 100, and the
        // scaled dimension, e.g. size 100 and stored value 150 give scale 1.5 and dimension 150.
        placeholderScale.setText(String.format(Locale.US, "TS: %d scale: %f dim: %d", ts,
                0.01f * initialValue, (int) (ts * initialValue * 0.01f)));
        SeekBar seekBar = (SeekBar) section.findViewById(R.id.settings_debug_placeholder_scale);
        // The slider range is 0 to 1000, which is a scale of 0.0 to 10.0.
        seekBar.setMax(1000);
        seekBar.setProgress(initialValue);
        seekBar.setOnSeekBarChangeListener(new DefaultOnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including programmatic ones, is saved at once and redraws the
                // readout using the size captured when the section was set up.
                if (placeholderScale != null) {
                    SettingsManager.getInstance().setInt("debug_placeholder_scale", progress);
                    placeholderScale.setText(String.format(Locale.US,
                            "TS: %d scale: %f dim: %d", ts, 0.01f * progress,
                            (int) (ts * progress * 0.01f)));
                }
            }
        });

        // Shared by all five colour fields. When a field loses focus its text is parsed as hex and
        // saved under the settings key held in the field's tag, and a background-changed event is
        // posted. Invalid text, such as an empty field, restores the stored value.
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String tmp = ((EditText) v).getText().toString();
                    try {
                        // Parsing as a long and then casting keeps the low 32 bits, so an
                        // eight-digit ARGB value with the top bit set still fits: "ff336699"
                        // becomes -13408615, which toHexString turns back into "ff336699".
                        int color = (int) Long.parseLong(tmp, 16);
                        SettingsManager.getInstance().setInt((String) v.getTag(), color);
                        EventDispatcher.post(new BackgroundChangedEvent(false));
                    } catch (Exception e) {
                        int color = SettingsManager.getInstance().getInt((String) v.getTag());
                        ((EditText) v).setText(Integer.toHexString(color));
                    }
                }
            }
        };

        EditText focusField = (EditText) section
                .findViewById(R.id.actionbar_placeholder_search_icon_dimmer_input_field);
        // The tag doubles as the settings key the focus listener reads and writes, so it must be
        // set before the listener fires.
        focusField.setTag("action_bar_placeholder_search_icon_dimmer");
        focusField.setText(Integer.toHexString(SettingsManager.getInstance().getInt(
                (String) focusField.getTag())));
        focusField.setOnFocusChangeListener(focusChangeListener);
        focusField = (EditText) section.findViewById(R.id.actionbar_placeholder_url_dimmer_input_field);
        focusField.setTag("action_bar_placeholder_url_dimmer");
        focusField.setText(Integer.toHexString(SettingsManager.getInstance().getInt((String) focusField.getTag())));
        focusField.setOnFocusChangeListener(focusChangeListener);
        focusField = (EditText) section.findViewById(R.id.actionbar_placeholder_barcode_icon_dimmer_input_field);
        focusField.setTag("action_bar_placeholder_barcode_dimmer");
        focusField.setText(Integer.toHexString(SettingsManager.getInstance().getInt((String) focusField.getTag())));
        focusField.setOnFocusChangeListener(focusChangeListener);
        focusField = (EditText) section.findViewById(R.id.startpage_bg_color_start);
        focusField.setTag("startpage_bg_color_start");
        focusField.setText(Integer.toHexString(SettingsManager.getInstance().getInt((String) focusField.getTag())));
        focusField.setOnFocusChangeListener(focusChangeListener);
        focusField = (EditText) section.findViewById(R.id.startpage_bg_color_end);
        focusField.setTag("startpage_bg_color_end");
        focusField.setText(Integer.toHexString(SettingsManager.getInstance().getInt((String) focusField.getTag())));
        focusField.setOnFocusChangeListener(focusChangeListener);
        // The amplitude rows get a "[0,max] " prefix from WavesView.maxAmplitudes, but only when
        // the first maximum is positive. The velocity rows get no prefix.
        bindStatusButton((StatusButton) section.findViewById(R.id.settings_debug_waves_amp_0),
                "debug_waves_amp_0", WavesView.maxAmplitudes[0] > 0 ? "[0," + (int) WavesView.maxAmplitudes[0] + "] " : null);
        bindStatusButton((StatusButton) section.findViewById(R.id.settings_debug_waves_amp_1),
                "debug_waves_amp_1", WavesView.maxAmplitudes[0] > 0 ? "[0," + (int) WavesView.maxAmplitudes[1] + "] " : null);
        bindStatusButton((StatusButton) section.findViewById(R.id.settings_debug_waves_amp_min_percentage),
                "debug_waves_amp_min_p", "[0, 100] ");
        bindStatusButton((StatusButton) section.findViewById(R.id.settings_debug_waves_velo_0),
                "debug_waves_velo_0", null);
        bindStatusButton((StatusButton) section.findViewById(R.id.settings_debug_waves_velo_1),
                "debug_waves_velo_1", null);
    }

    /**
     * Shows a dialog holding the current integer for the key, with the cursor placed after the
     * text. One listener serves both buttons: only the positive button parses and saves the text,
     * and either button dismisses.
     */
    void showDebugEditDialog(String title, final String key) {
        FragmentActivity activity = getActivity();
        assert activity != null;
        OperaDialog dialog = new OperaDialog(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        dialog.setTitle(title);
        View contentView = inflater.inflate(R.layout.debug_settings_textedit_dialog, null);
        dialog.setupLayout();
        final EditText textField = (EditText) contentView
                .findViewById(R.id.debug_settings_dialog_exittext);
        textField.setText(String.valueOf(SettingsManager.getInstance().getInt(key)));
        textField.setSelection(textField.getText().length());
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int progress = Integer.parseInt(textField.getText().toString());
                    SettingsManager.getInstance().setInt(key, progress);
                }
                dialog.dismiss();
            }
        };
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);

        // The inflated content is attached only here, after the buttons and the text field have
        // been set up.
        dialog.setCustomView(contentView);
        dialog.show();
    }

    /**
     * Handles clicks for every control this fragment wires. Most branches post an operation or
     * event for other components to handle, and a few open local dialogs.
     */
    @Override
    public void onClick(View view) {
        // If fragment transactions were still pending, they are run now and this click is dropped,
        // so a tap that races a screen change does nothing.
        if (getActivity().getSupportFragmentManager().executePendingTransactions()) {
            return;
        }

        int id = view.getId();
        if (id == R.id.settings_back) {
            popBackStack();
        } else if (id == R.id.settings_access_opera_link) {
            EventDispatcher.post(new BrowserGotoOperation("http://link.opera.com", UrlOrigin.UiLink,
                    GotoType.NEW_TAB_FOREGROUND));
            // The settings screen is popped right after posting, so the new tab is not left hidden
            // behind it.
            closeSettings();
        } else if (id == R.id.settings_clear_browsing_data) {
            showClearBrowsingDataDialog();
        } else if (id == R.id.settings_font_size_adjust) {
            showFontSizeDialog();
        } else if (id == R.id.settings_notification) {
            EventDispatcher.post(new ShowNotificationSettingDialogOperation());
        } else if (id == R.id.settings_downloads_settings) {
            EventDispatcher.post(new ShowDownloadSettingsOperation());
        } else if (id == R.id.settings_share_settings) {
            EventDispatcher.post(new ShowShareSettingsOperation());
        } else if (id == R.id.settings_report_problem) {
            EventDispatcher.post(new ShowFeedbackEvent());
        } else if (id == R.id.settings_drarino_sync) {
            EventDispatcher.post(new ShowSyncSettingOperation());
        } else if (id == R.id.settings_about_settings) {
            showAboutSettings();
        } else if (id == R.id.settings_compression) {
            EventDispatcher.post(new ShowTrafficStatisticOperation());
            // Each click also raises the adapter's static debugLevel by one.
            DrarinoSettingsAdapter.debugLevel++;
        } else if (id == R.id.settings_about_tutorial) {
            EventDispatcher.post(new ShowGuideEvent());
        } else if (id == R.id.settings_debug_waves_amp_0
                || id == R.id.settings_debug_waves_amp_1
                || id == R.id.settings_debug_waves_velo_0
                || id == R.id.settings_debug_waves_velo_1
                || id == R.id.settings_debug_waves_amp_min_percentage) {
            // The button's caption becomes the dialog title, and its tag is used as the settings
            // key to edit.
            StatusButton button = (StatusButton) view;
            showDebugEditDialog(button.getCaption(), (String) button.getTag());
        }

        // Every handled or unhandled id is logged here except clear-browsing-data, which logs each
        // cleared item separately when confirmed.
        if (id != R.id.settings_clear_browsing_data) {
            EventLogger.log(EventLogger.Scope.UI, id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_drarino_settings, container, /* attachToRoot */false);
        rootView.findViewById(R.id.settings_back).setOnClickListener(this);

        settingsList = (ListView) rootView.findViewById(R.id.settings_content);
        // The adapter gets this fragment, which exposes the package-level setupSection and
        // updateSectionStatuses methods.
        settingsList.setAdapter(new DrarinoSettingsAdapter(this));

        // ShowSettingsEvent is posted before the handler is registered, so this fragment's own
        // handler does not receive it.
        EventDispatcher.post(new ShowSettingsEvent(this));
        EventDispatcher.register(eventHandler);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here matches the registration in onCreateView, so no setting-change
        // refresh reaches the ListView after the view is torn down.
        EventDispatcher.unregister(eventHandler);
    }
}
