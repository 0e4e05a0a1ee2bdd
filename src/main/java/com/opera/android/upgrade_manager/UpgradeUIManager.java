/*
 * Drives the upgrade parts of the browser UI from a single status value: the settings version bar,
 * progress bar, install and relaunch rows, the upgrade badges on the menu buttons, and the upgrade
 * dialogs. A caller must first call init with an Activity context and a Listener, which also
 * registers an inner EventHandler with EventDispatcher. After that, setStatus resets the settings
 * views and turns on only the views that fit the new status. Clicks on settings buttons and dialog
 * buttons go back to the Listener as accept, install, retry or ready calls. View helpers look
 * views up in the current Activity and skip any view that is absent, so status changes are safe to
 * make while the settings screen is closed.
 */
package com.opera.android.upgrade_manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMenuOperation;
import com.opera.android.RelaunchRequestEvent;
import com.opera.android.ShowSettingsEvent;
import com.opera.android.UpgradeSettingsViewShownEvent;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.utilities.StringUtils;
import com.drarino.browser.R;

public class UpgradeUIManager implements View.OnClickListener {

	/**
	 * Set through setSettingsShown; showMenuButtons changes the menu icons only while this is
	 * true.
	 */
	private boolean settingsShown;
	/**
	 * Set when a new app or core becomes available; onShowSettings consumes it once to open the
	 * upgrade dialog, and settings button clicks clear it.
	 */
	boolean pendingDialog;
	private static UpgradeUIManager instance;
	/**
	 * Last download percentage, kept so onSettingsViewShown can refill a freshly built progress
	 * bar.
	 */
	int progress;
	private String newAppVersion;
	private String newAppChangelog;
	private String newCoreVersion;
	private String newCoreChangelog;
	Context context;
	Listener listener;
	/**
	 * Set by onShowSettings while idle and cleared once onUpgradeReady has fired, so the listener
	 * hears about readiness once per settings opening.
	 */
	boolean settingsReady;

	/**
	 * Each SyncManager reports ready only when its anchor view exists in the current Activity; the
	 * switchers below are built against the matching one.
	 */
	final SyncManager settingsSync = new SyncManager(){

		@Override
		public boolean isReady() {
			return hasSettingsVersionBar();
		}
		
	};
	final SyncManager functionMenuSync = new SyncManager() {

		@Override
		public boolean isReady() {
			return hasFunctionMenuButton();
		}
	};
	final SyncManager operaMenuSync = new SyncManager() {

		@Override
		public boolean isReady() {
			return hasOperaMenuButton();
		}
	};

	/**
	 * Upgrade states the settings UI can show; setStatus maps each one to a set of visible views.
	 */
	public enum UIStatus {
		UP_TO_DATE, WIFI_AUTO_DOWNLOADING, MANUAL_UPDATE_CHECKING, NEW_APP_AVAIL, 
		NEW_CORE_AVAIL, APP_DOWNLOAD_IN_PROGRESS, APP_DOWNLOAD_PAUSED, 
		CORE_DOWNLOAD_IN_PROGRESS, CORE_DOWNLOAD_PAUSED, READY_TO_INSTALL_APP, 
		READY_TO_INSTALL_CORE, PREPARING_INSTALL_APP, INSTALLING_CORE, NEED_RELAUNCH, 
		CORE_DIFF_AUTO_DOWNLOADING
	}
	
	/**
	 * Lets UP_TO_DATE tell whether it follows a manual check, which is the only case that shows
	 * the "newest version" result.
	 */
	private UIStatus previousStatus = UIStatus.UP_TO_DATE;
	UIStatus status = UIStatus.UP_TO_DATE;
	
 	/**
 	 * Each field pairs an inner switcher, which does the actual view work through the helpers
 	 * below, with the SyncManager for the screen that holds its views.
 	 */
 	private final UISwitcher versionBarSwitcher = new CachedUISwitcher(settingsSync, new SimpleUISwitcher(R.id.settings_version_bar));
	/**
	 * The label comes first because SimpleUIOperator writes text only to its first view id, while
	 * turnOn and turnOff apply to both.
	 */
	private final UIOperator progressOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.upgrade_progressbar_label_progress, R.id.settings_upgrade_progressbar));
	private final UISwitcher progressImageSwitcher = new CachedUISwitcher(settingsSync, new ImageUISwitcher(R.id.upgrade_progressbar_image, 
			R.drawable.pause, R.drawable.download));
	private final UIOperator progressStatusOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.upgrade_progressbar_label_status));
	private final UISwitcher progressBarActivator = new CachedUISwitcher(settingsSync, new SimpleUIActivator(R.id.upgrade_progressbar));

	private final UIOperator newApkOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_upgrade_to_new_apk_label ,R.id.settings_apk_upgrade_button));
	private final UIOperator newCoreOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_upgrade_to_new_core_label, R.id.settings_core_upgrade_button));
	private final UIOperator newApkAvailableOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_new_apk_aviliable));
	private final UIOperator coreStatusOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_core_upgrade_button_status));
	private final UIOperator installStatusOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_prepare_install_text, R.id.settings_install_status_bar));
	private final UISwitcher checkingImageSwitcher = new CachedUISwitcher(settingsSync, new SimpleUIOperator(R.id.settings_upgrade_checking_image_status));
	private final UIOperator checkingLabelOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_upgrade_checking_label_status));
	private final UIOperator checkingSpinnerOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_upgrade_checking_spinner_status));
	/**
	 * On these image switchers turnOn shows the upgrade badge icon and turnOff shows the plain
	 * icon.
	 */
	private final UISwitcher operaMenuSwitcher = new CachedUISwitcher(operaMenuSync, new ImageUISwitcher(R.id.opera_menu_button,R.drawable.opera_o_upgrade, R.drawable.opera_o));
	private final UISwitcher bottomMenuSwitcher = new CachedUISwitcher(operaMenuSync, new ImageUISwitcher(R.id.bottom_navigation_bar_opera_menu_button,R.drawable.opera_o_upgrade, R.drawable.opera_o));
	private final UISwitcher functionMenuSwitcher = new CachedUISwitcher(functionMenuSync, new ImageUISwitcher(R.id.function_menu_settings_button_image_field_bottom, R.drawable.function_menu_settings_upgrade_icon, R.drawable.function_menu_settings_icon));
	private final UISwitcher coreSeparatorSwitcher = new CachedUISwitcher(settingsSync,new SimpleUIOperator(R.id.settings_core_upgrade_separator));
	private final UIOperator relaunchOperator = new CachedUIOperator(settingsSync, new SimpleUIOperator(R.id.settings_relaunch_label, R.id.settings_relaunch_button));

	
	/**
	 * Private so the only instance comes from getInstance.
	 */
	private UpgradeUIManager() {

	}

	/**
	 * The positive button is looked up inside onShow because the dialog's views exist only once it
	 * is shown; if the button is not found, the dialog keeps its default style.
	 */
	private OperaDialog applyDialogStyle(final OperaDialog dlg) {
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button button = (Button) dlg.findViewById(R.id.opera_dialog_button_positive);
				if (button != null) {
					button.setTextColor(context.getResources().getColorStateList(R.color.blue_button_text));
					button.setBackgroundResource(R.drawable.blue_button);
				}
			}
		});
		return dlg;
	}

	/**
	 * Both buttons share one listener, and that listener acts only on the positive button for the
	 * given type.
	 */
	private OperaDialog createDialog(String title, String message, int positiveResId, int negativeResId,
			DialogType type) {
		OperaDialog dialog = new OperaDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		DialogButtonListener listener = new DialogButtonListener(type);
		dialog.setPositiveButton(positiveResId, listener);
		dialog.setNegativeButton(negativeResId, listener);
		return dialog;
	}

	/**
	 * Created on the first call; init must still be called before any method that touches views or
	 * resources.
	 */
	public static UpgradeUIManager getInstance() {
		if (instance == null) {
			instance = new UpgradeUIManager();
		}
		return instance;
	}

	/**
	 * Needs init to have set context; otherwise context is null and this throws.
	 */
	private String getString(int id) {
		return context.getResources().getString(id);
	}

	private void setViewVisibility(int viewId, int visibility) {
		View view = findView(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	private void setViewText(int viewId, String msg) {
		View view = findView(viewId);
		// A null view fails instanceof, so a missing or non-text view is skipped without error.
		if (view instanceof TextView) {
			((TextView) view).setText(msg);
		}

	}

	/**
	 * Looks only in the Activity's current layout, so it returns null when settings or menus are
	 * not on screen; each caller checks for that.
	 */
	private View findView(int viewId) {
		return getActivity().findViewById(viewId);
	}

	private void setViewTextResource(int viewId, int msgId) {
		View view = findView(viewId);
		if (view instanceof TextView) {
			((TextView) view).setText(msgId);
		}
	}

	final void setViewImageResource(int viewId, int imageResId) {
		View view = findView(viewId);
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(imageResId);
		}
	}

	/**
	 * True only while idle (up to date or silently downloading over Wi-Fi) and after
	 * onShowSettings has marked settings ready.
	 */
	final boolean isIdleAndReady() {
		return (status == UIStatus.UP_TO_DATE || status == UIStatus.WIFI_AUTO_DOWNLOADING) && settingsReady;
	}

	/**
	 * Only turning the badges on is gated by settingsShown; turning them off in hideMenuButtons is
	 * not.
	 */
	private void showMenuButtons() {
		if (settingsShown) {
			operaMenuSwitcher.turnOn();
			bottomMenuSwitcher.turnOn();
			functionMenuSwitcher.turnOn();
		}
	}

	private void hideMenuButtons() {
		operaMenuSwitcher.turnOff();
		bottomMenuSwitcher.turnOff();
		functionMenuSwitcher.turnOff();
		
	}

	/**
	 * Shows the version bar and hides every status row. setStatus calls this first so that each
	 * case only has to turn on its own views; the progress image, progress status label and
	 * progress bar enabled state are left as they were.
	 */
	final void resetAllViews() {
		versionBarSwitcher.turnOn();
		progressOperator.turnOff();
		newApkOperator.turnOff();
		newCoreOperator.turnOff();
		installStatusOperator.turnOff();
		checkingLabelOperator.turnOff();
		checkingSpinnerOperator.turnOff();
		checkingImageSwitcher.turnOff();
		coreSeparatorSwitcher.turnOff();
		relaunchOperator.turnOff();
	}

	/**
	 * Casts the context from init, so init must be given an Activity or every view lookup throws
	 * ClassCastException.
	 */
	final Activity getActivity() {
		return (Activity) context;
	}

	final boolean hasSettingsVersionBar() {
		return findView(R.id.settings_version_bar) != null;
	}

	final boolean hasFunctionMenuButton() {
		return findView(R.id.function_menu_settings_button_bottom) != null;
	}

	/**
	 * Either the top menu button or the bottom navigation menu button is enough.
	 */
	final boolean hasOperaMenuButton() {
		return findView(R.id.opera_menu_button) != null || findView(R.id.bottom_navigation_bar_opera_menu_button) != null;
	}

	/**
	 * Registered with EventDispatcher in init; each method takes one of the event types this
	 * manager reacts to.
	 */
	private class EventHandler {
		
		public void onOperaMenu(OperaMenuOperation event){
			// Opening the menu may bring the function menu settings button on screen, so the
			// function menu views are synced again.
			functionMenuSync.sync();
		}

		public void onShowSettings(ShowSettingsEvent event) {
			// Views are reset and marked ready only while idle; during a download or install the
			// current status views are kept.
			if (status == UIStatus.UP_TO_DATE || status == UIStatus.WIFI_AUTO_DOWNLOADING) {
				resetAllViews();
				settingsReady = true;
			}
			if (pendingDialog) {
				pendingDialog = false;
				// Shows at most one dialog per availability change, because the flag is cleared
				// first.
				event.settingsFragment.showUpgradeDialog();
			}
		}

		/**
		 * Runs for each newly shown settings view, so listeners are attached again every time. The
		 * view must contain all four ids, or the setOnClickListener calls throw on null.
		 */
		public void onSettingsViewShown(UpgradeSettingsViewShownEvent event){
			View settingsView = event.view;
			View upgradeButton = settingsView.findViewById(R.id.settings_apk_upgrade_button);
			upgradeButton.setOnClickListener(UpgradeUIManager.this);
			View upgradeCoreButton = settingsView.findViewById(R.id.settings_core_upgrade_button);
			upgradeCoreButton.setOnClickListener(UpgradeUIManager.this);
			View startDownloadLink = settingsView.findViewById(R.id.settings_upgrade_progressbar);
			startDownloadLink.setOnClickListener(UpgradeUIManager.this);
			View relaunchButton = settingsView.findViewById(R.id.settings_relaunch_button);
			relaunchButton.setOnClickListener(UpgradeUIManager.this);
			// Posted so the sync runs after this handler returns, on the same thread.
			settingsView.post(new Runnable() {

				@Override
				public void run() {
					settingsSync.sync();
				}
			});
			// Example: onShowSettings while UP_TO_DATE sets settingsReady; here onUpgradeReady
			// fires once and the flag is cleared, so the next view shown does not fire it again
			// until settings open anew.
			if (isIdleAndReady()) {
				settingsReady = false;
				listener.onUpgradeReady();
			}
			// Restores the last known download progress into the new progress bar.
			ProgressBar pb = (ProgressBar) findView(R.id.upgrade_progressbar);
			if (pb != null) {
				pb.setProgress(progress);
			}

		}
		
		public void onActionBarInflated(
				com.opera.android.actionbar.ActionBarInflatedEvent event) {
			// The action bar holds the menu buttons, so the badges are synced once it is inflated.
			operaMenuSync.sync();
		}

	}

	public interface Listener {
		void onUpgradeReady();

		void onUpgradeAccepted();

		void onInstallConfirmed();

		void onRetryRequested();
	}

	/**
	 * Shows state by swapping an ImageView's drawable rather than changing visibility.
	 */
	private class ImageUISwitcher implements UISwitcher {
		@Override
		public void turnOn() {
			setViewImageResource(viewId, shownDrawable);
		}

		@Override
		public void turnOff() {
			setViewImageResource(viewId, hiddenDrawable);
		}

		@Override
		public void enable() {
			// Fade-in is not supported here; with assertions enabled this call fails.
			assert(false) : "shouldn't reach here";
		}

		private final int viewId;
		private final int shownDrawable;
		private final int hiddenDrawable;
		private ImageUISwitcher(int viewId, int shownDrawable, int hiddenDrawable) {
			this.viewId = viewId;
			this.shownDrawable = shownDrawable;
			this.hiddenDrawable = hiddenDrawable;
			
		}
	}

	/**
	 * Toggles visibility of one or more views between VISIBLE and GONE, and can also fade them in.
	 */
	private class SimpleUISwitcher implements Animation.AnimationListener, UISwitcher {

		@Override
		public void turnOn() {
			for (int viewId : viewIds) {
				setViewVisibility(viewId, View.VISIBLE);
			}
		}

		@Override
		public void turnOff() {
			for (int viewId : viewIds) {
				setViewVisibility(viewId, View.GONE);
			}
			
		}

		@Override
		public void enable() {
			// One fade-in animation is shared by all present views. showPending makes
			// onAnimationStart switch them to VISIBLE, so a view that is GONE appears as the fade
			// starts.
			Animation animation = AnimationUtils.loadAnimation(context, R.animator.upgrade_ui_fade_in);
			animation.setAnimationListener(this);
			for (int viewId : viewIds) {
				View view = getActivity().findViewById(viewId);
				if (view != null) {
					// Set only when at least one view exists; if none is on screen, no animation
					// runs and nothing becomes visible.
					showPending = true;
					view.clearAnimation();
					view.startAnimation(animation);
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if(hidePending) {
				turnOff();
			}
			// Both pending flags are cleared after every animation, so a later fade starts clean.
			showPending = false;
			hidePending = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// doing nothing
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if(showPending) {
				turnOn();
			}
		}

		protected final int[] viewIds;
		private boolean showPending;
		private boolean hidePending;

		private SimpleUISwitcher(int ...viewIds) {
			// Every switcher needs at least one view id, because subclasses write to viewIds[0].
			assert(viewIds != null && viewIds.length > 0);
			this.viewIds = viewIds;
		}
	}

	/**
	 * Enables or disables a view instead of hiding it; turnOff keeps the progress bar visible but
	 * not clickable while paused.
	 */
	private class SimpleUIActivator implements UISwitcher {

		@Override
		public void turnOn() {
			View view = findView(viewId);
			if (view != null) {
				view.setEnabled(true);
			}
		}

		@Override
		public void turnOff() {
			View view = findView(viewId);
			if (view != null) {
				view.setEnabled(false);
			}
		}

		@Override
		public void enable() {
			assert(false) : "shouldn't reach here";
		}
		
		private final int viewId;
		private SimpleUIActivator(int viewId) {
			this.viewId = viewId;
		}

	}

	/**
	 * Adds status text to SimpleUISwitcher; text goes to viewIds[0] and the fluent return allows
	 * setStatusCode(...).turnOn().
	 */
	private class SimpleUIOperator extends SimpleUISwitcher implements UIOperator {

		@Override
		public UIOperator setStatusCode(int code) {
			setViewTextResource(viewIds[0], code);
			return this;
		}

		@Override
		public UIOperator setStatusText(String text) {
			setViewText(viewIds[0], text);
			return this;
		}

		private SimpleUIOperator(int ... viewIds) {
			super(viewIds);
		}
		
	}
	/**
	 * Stores progress even when no progress bar is on screen, so it can be restored later; the
	 * label text comes from StringUtils.formatProgress of the byte counts.
	 */
	public void updateDownloadProgress(int progress, long downloaded, long totalSize) {
		ProgressBar pb = (ProgressBar) findView(R.id.upgrade_progressbar);
		this.progress = progress;
		if (pb != null) {
			pb.setProgress(progress);
		}
		progressOperator.setStatusText(StringUtils.formatProgress(downloaded, totalSize));
	}

	public void init(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		// Each call registers a new handler, so calling init more than once would deliver each
		// event more than once.
		EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
	}

	public void setStatus(UIStatus status) {
		// A null status or a repeat of the current one does nothing, so repeated updates neither
		// reset views nor show the relaunch dialog again.
		if (status == null || status == this.status) {
			return;
		}
		this.previousStatus = this.status;
		this.status = status;

		resetAllViews();

		// The idle and checking states remove the upgrade badges from the menus; every other state
		// asks for them, subject to settingsShown.
		if (this.status == UpgradeUIManager.UIStatus.WIFI_AUTO_DOWNLOADING
				|| this.status == UpgradeUIManager.UIStatus.MANUAL_UPDATE_CHECKING
				|| this.status == UpgradeUIManager.UIStatus.UP_TO_DATE
				|| this.status == UIStatus.CORE_DIFF_AUTO_DOWNLOADING) {
			hideMenuButtons();
		} else {
			showMenuButtons();
		}

		switch (this.status) {
		case NEED_RELAUNCH:
			// The dialog is shown on entering this state; later clicks on the relaunch button show
			// it again through onClick.
			showRelaunchDialog();
			this.coreSeparatorSwitcher.turnOn();
			this.relaunchOperator.turnOn();
			break;
		case INSTALLING_CORE:
			this.coreSeparatorSwitcher.turnOn();
			// App states hide the version bar, while core states keep it and turn on the core
			// separator instead.
			this.installStatusOperator.setStatusCode(R.string.settings_installing).turnOn();
			break;
		case PREPARING_INSTALL_APP:
			this.versionBarSwitcher.turnOff();
			this.installStatusOperator.setStatusCode(R.string.settings_prepare_to_install).turnOn();
			break;
		case READY_TO_INSTALL_CORE:
			this.coreSeparatorSwitcher.turnOn();
			this.newCoreOperator.setStatusCode(R.string.settings_need_install).turnOn();
			break;
		case READY_TO_INSTALL_APP:
			this.versionBarSwitcher.turnOff();
			this.newApkOperator.setStatusCode(R.string.settings_need_install).turnOn();
			break;
		case CORE_DOWNLOAD_PAUSED:
			// In the paused state turnOn selects the pause drawable and the progress bar is
			// disabled. The status text is set without turnOn, so the label's visibility is left
			// as it was.
			this.progressImageSwitcher.turnOn();
			this.progressStatusOperator.setStatusCode(R.string.progressbar_upgrade_pause);
			this.progressBarActivator.turnOff();
			this.progressOperator.turnOn();
			this.coreSeparatorSwitcher.turnOn();
			break;
		case CORE_DOWNLOAD_IN_PROGRESS:
			this.progressStatusOperator.setStatusCode(R.string.progressbar_upgrade_download);
			this.progressImageSwitcher.turnOff();
			this.progressBarActivator.turnOn();
			this.progressOperator.turnOn();
			this.coreSeparatorSwitcher.turnOn();
			break;
		case APP_DOWNLOAD_PAUSED:
			this.versionBarSwitcher.turnOff();
			this.progressImageSwitcher.turnOn();
			this.progressStatusOperator.setStatusCode(R.string.progressbar_upgrade_pause);
			this.progressBarActivator.turnOff();
			this.progressOperator.turnOn();
			break;
		case APP_DOWNLOAD_IN_PROGRESS:
			this.progressImageSwitcher.turnOff();
			this.versionBarSwitcher.turnOff();
			this.progressStatusOperator.setStatusCode(R.string.progressbar_upgrade_download);
			this.progressBarActivator.turnOn();
			this.progressOperator.turnOn();
			break;
		case NEW_CORE_AVAIL:
			this.coreSeparatorSwitcher.turnOn();
			this.newCoreOperator.setStatusCode(R.string.dialog_button_core_upgrade).turnOn();
			// The dialog is deferred until settings are shown, through onShowSettings.
			this.pendingDialog = true;
			break;
		case NEW_APP_AVAIL:
			this.versionBarSwitcher.turnOff();
			this.newApkOperator.setStatusCode(R.string.dialog_button_app_upgrade).turnOn();
			this.pendingDialog = true;
			break;
		case MANUAL_UPDATE_CHECKING:
			this.checkingImageSwitcher.turnOff();
			// Both views fade in. Clearing settingsReady keeps onSettingsViewShown from calling
			// onUpgradeReady during the check.
			this.checkingSpinnerOperator.enable();
			this.checkingLabelOperator.setStatusCode(R.string.settings_upgrade_checking).enable();
			this.settingsReady = false;
			break;
		case UP_TO_DATE:
			// Example: MANUAL_UPDATE_CHECKING then UP_TO_DATE swaps the spinner for the check
			// image and the newest-version label. Reaching UP_TO_DATE from any other state shows
			// only the reset views.
			if (this.previousStatus == UpgradeUIManager.UIStatus.MANUAL_UPDATE_CHECKING) {
				this.checkingSpinnerOperator.turnOff();
				this.checkingImageSwitcher.turnOn();
				this.checkingLabelOperator.setStatusCode(R.string.settings_upgrade_newest_version).turnOn();
			}
			break;
		default:
			break;
		}
	}

	public void setNewAppInfo(String version, String changelog) {
		this.newAppVersion = version;
		this.newAppChangelog = changelog;
		// The version is appended directly to the button's label text.
		this.newApkAvailableOperator.setStatusText(getString(R.string.settings_new_apk_aviliable_button) + version);
	}

	public enum DialogType {
		NEW_APP_AVAILABLE, NEW_CORE_AVAILABLE, NEW_APP_DOWNLOADED, NEW_CORE_DOWNLOADED, DOWNLOAD_FAILED, INSTALL_FAILED, APP_RELAUNCH

	}

	/**
	 * Every button dismisses the dialog, but only the positive button triggers an action, chosen
	 * by dialog type. Failed installs share onInstallConfirmed with downloaded packages, while
	 * failed downloads use onRetryRequested.
	 */
	private class DialogButtonListener implements DialogInterface.OnClickListener {
		private final DialogType dialogType;

		DialogButtonListener(DialogType type) {
			this.dialogType = type;
		}

		@Override
		public void onClick(DialogInterface dialog, int button) {
			dialog.dismiss();
			if (button != DialogInterface.BUTTON_POSITIVE)
				return;
			switch (dialogType) {
			case NEW_APP_AVAILABLE:
			case NEW_CORE_AVAILABLE:
				listener.onUpgradeAccepted();
				break;
			case DOWNLOAD_FAILED:
				listener.onRetryRequested();
				break;
			case NEW_APP_DOWNLOADED:
			case NEW_CORE_DOWNLOADED:
			case INSTALL_FAILED:
				listener.onInstallConfirmed();
				break;
			case APP_RELAUNCH:
				// Relaunch has no Listener method; it is posted as an event instead.
				EventDispatcher.post(new RelaunchRequestEvent());
			default:
				break;
			}
		}
	}

	public void setSettingsShown(boolean shown) {
		this.settingsShown = shown;
	}

	public void showRelaunchDialog() {
		String title =  getString(R.string.dialog_title_relaunch);
		String message = getString(R.string.dialog_message_relaunch);
		createDialog(title, message, R.string.dialog_button_relaunch_confirm, R.string.string_cancel, DialogType.APP_RELAUNCH).show();
	}

	/**
	 * Only the version is shown in the settings row; the changelog is kept for showNewCoreDialog.
	 */
	public void setNewCoreInfo(String version, String changelog) {
		this.newCoreVersion = version;
		this.newCoreChangelog = changelog;
		this.coreStatusOperator.setStatusText(version);
	}
	
	/**
	 * setNewAppInfo must come first, since the title and message read the stored version and
	 * changelog. Example: version "5.1" gives the title text followed by " v5.1". The downloaded
	 * flag makes the positive button confirm install instead of accepting the upgrade.
	 */
	public void showNewAppDialog(boolean downloaded) {
		DialogType type = (downloaded) ? DialogType.NEW_APP_DOWNLOADED
				: DialogType.NEW_APP_AVAILABLE;
		String title = getString(R.string.dialog_title_new_app) + " v" + newAppVersion;
		String message = newAppChangelog;
		applyDialogStyle(createDialog(
				title, message,
				R.string.dialog_button_app_upgrade,
				R.string.dialog_button_later, type)).show();
	}

	/**
	 * The positive Retry button leads to onRetryRequested.
	 */
	public void showDownloadFailedDialog() {
		String title = getString(R.string.dialog_title_upgrade_failed);
		String message = getString(R.string.dialog_message_download_failed);
		createDialog(title, message, R.string.dialog_button_retry,
				R.string.dialog_button_later, DialogType.DOWNLOAD_FAILED).show();
	}

	public void showNewCoreDialog(boolean downloaded) {
		DialogType type = (downloaded) ? DialogType.NEW_CORE_DOWNLOADED : DialogType.NEW_CORE_AVAILABLE;
		String title = getString(R.string.dialog_title_new_core) + " v" + newCoreVersion;
		String message = newCoreChangelog;
		applyDialogStyle(createDialog(
				title,
				message,
				R.string.dialog_button_core_upgrade,
				R.string.dialog_button_later, type)).show();
	}

	/**
	 * Retry here goes through onInstallConfirmed, not onRetryRequested.
	 */
	public void showInstallFailedDialog() {
		String title = getString(R.string.dialog_title_upgrade_failed);
		String message = getString(R.string.dialog_message_install_failed);
		createDialog(title, message, R.string.dialog_button_retry,
				R.string.dialog_button_later, DialogType.INSTALL_FAILED).show();
	}

	/**
	 * Listens on the views wired in onSettingsViewShown. The three upgrade buttons share one
	 * handler, so the action depends on the current status, not on which button was pressed.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.settings_apk_upgrade_button:
		case R.id.settings_core_upgrade_button:
		case R.id.settings_relaunch_button:
			// Clearing the flag stops onShowSettings from opening a second dialog for the same
			// availability.
			pendingDialog = false; // ui is managing the flow by itself
			switch (status) {
			case NEED_RELAUNCH:
				showRelaunchDialog();
				break;
			case READY_TO_INSTALL_CORE:
			case READY_TO_INSTALL_APP:
				listener.onInstallConfirmed();
				break;
			case NEW_CORE_AVAIL:
				showNewCoreDialog(false);
				break;
			case NEW_APP_AVAIL:
				showNewAppDialog(false);
				break;
			default:
				break;
			}
			break;
		// A tap on the progress bar always asks the listener to retry, whatever the status.
		case R.id.settings_upgrade_progressbar:
			listener.onRetryRequested();
			break;
		}
	}
}
