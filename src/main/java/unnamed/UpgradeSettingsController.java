/*
 * Drives the upgrade rows of a settings screen, the menu-button icons and the upgrade dialogs from
 * one current UpgradeStatus. Callers push state through setState, version details through the
 * set…Info methods and download numbers through updateProgress. Each UI piece is a listener bound
 * to view ids and looked up on the host Activity, so calls made while the settings layout is
 * absent find no views and change nothing on screen. Button and dialog taps are routed back to the
 * UpgradeCallback. Events from EventDispatcher rebind clicks when the view appears and show a
 * deferred dialog on resume.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.UpgradeSettingsViewShownEvent;
import com.opera.android.utilities.StringUtils;
import com.tencent.mtt.R;

// Class that manages upgrade UI elements.
public class UpgradeSettingsController implements View.OnClickListener {

	/**
	 * Set by init and cast to Activity by getActivity, so it must be an Activity; every view
	 * lookup and string load goes through it.
	 */
	private Context context;
	
	private UpgradeCallback callback;
	
	/**
	 * Passed to each DialogClickListener so a single listener class can choose the callback for
	 * the positive button.
	 */
	public static enum DialogType {
		NEW_APP_AVAILABLE,
		NEW_CORE_AVAILABLE,
		NEW_APP_DOWNLOADED,
		NEW_CORE_DOWNLOADED,
		DOWNLOAD_FAILED,
		INSTALL_FAILED,
		APP_RELAUNCH,
	}
	
	public static enum UpgradeStatus {
		UP_TO_DATE,
		WIFI_AUTO_DOWNLOADING,
		MANUAL_UPDATE_CHECKING,
		NEW_APP_AVAIL,
		NEW_CORE_AVAIL,
		APP_DOWNLOAD_IN_PROGRESS,
		APP_DOWNLOAD_PAUSED,
		CORE_DOWNLOAD_IN_PROGRESS,
		CORE_DOWNLOAD_PAUSED,
		READY_TO_INSTALL_APP,
		READY_TO_INSTALL_CORE,
		PREPARING_INSTALL_APP,
		INSTALLING_CORE,
		NEED_RELAUNCH,
		CORE_DIFF_AUTO_DOWNLOADING,
	}
	
	public interface UpgradeCallback {

		void onRetryCheck();

		void onDownloadApp();

		void onInstallApp();

		void onRetryDownload();

	}

	private UpgradeSettingsController() {
		
	}

	private static UpgradeSettingsController instance;
	
	/**
	 * Created lazily on the first call; all callers share the one instance and its state.
	 */
	public static UpgradeSettingsController getInstance() {
		if (instance == null) {
			instance = new UpgradeSettingsController();
		}
		return instance;
	}

	/**
	 * Must run before setState or any dialog call, which use context and callback. Registers an
	 * EventHandler on the main group so its subscribe methods below receive events.
	 */
	public void init(Context context, UpgradeCallback callback) {
		this.context = context;
		this.callback = callback;
		EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
	}
	
	/** Hides the download progress once the file is in place. */
	public void dismissProgress() {
		// Resetting the stored value keeps onViewReady from restoring an old percentage onto the
		// bar later.
		progress = 0;
		setViewVisibility(R.id.upgrade_progressbar, View.GONE);
	}

	public void setAutoDownloadEnabled(boolean enabled) {
		autoDownloadEnabled = enabled;
	}
	
	public void setAppUpgradeInfo(String version, String releaseNotes) {
		newAppVersion = version;
		newAppReleaseNotes = releaseNotes;
	}
	
	public void setCoreUpgradeInfo(String version, String releaseNotes) {
		newCoreVersion = version;
		newCoreReleaseNotes = releaseNotes;

		// The core version is also written straight into the status label's text, unlike
		// setAppUpgradeInfo, which only stores its values for the dialog.
		coreUpgradeStatus.setValue(version);
	}
	
	/**
	 * The value is kept in progress so a settings view shown later can be brought to the same
	 * point in onViewReady; the label shows, for example, "(" + formatted bytes + ")".
	 */
	public void updateProgress(int newProgress, long progressBytes, long contentLength) {
		ProgressBar bar = (ProgressBar) findView(R.id.upgrade_progressbar);
		progress = newProgress;
		if (bar != null) {
			bar.setProgress(newProgress);
		}
		progressLabel.setValue("(" + StringUtils.formatBytesProgress(progressBytes, contentLength) + ")");
	}
	
	@SuppressWarnings("incomplete-switch")
	public void setState(UpgradeStatus newState) {
		// A null or unchanged state is ignored, so repeated calls cost nothing. Otherwise every
		// toggled view is hidden first and the case below shows only what the new state needs.
		if (newState != null && newState != currentState) {
			previousState = currentState;
			currentState = newState;
			
			hideAllViews();
			// Menu buttons stay hidden while idle, checking or auto-downloading; in the other
			// states showMenuButtons shows them only if autoDownloadEnabled is set.
			if (currentState == UpgradeStatus.WIFI_AUTO_DOWNLOADING ||
					currentState == UpgradeStatus.MANUAL_UPDATE_CHECKING ||
					currentState == UpgradeStatus.UP_TO_DATE ||
					currentState == UpgradeStatus.CORE_DIFF_AUTO_DOWNLOADING) {
				hideMenuButtons();
			} // menu button should only be shown when auto download is on
			else {
				showMenuButtons();
			}
			switch (currentState) {
			case UP_TO_DATE:
				// Only a manual check swaps the spinner for the done image; coming from any other
				// state, UP_TO_DATE leaves every toggled view hidden.
				if (previousState == UpgradeStatus.MANUAL_UPDATE_CHECKING) {
					checkingSpinner.onFalse();
					checkingImage.onTrue();
				}
				break;
				
			case MANUAL_UPDATE_CHECKING:
				checkingImage.onFalse();
				checkingSpinner.onTrue();
				// Cleared so onViewReady does not start another check while this one runs.
				upgradeChecked = false;
				break;
				
			case NEW_APP_AVAIL:
				newApkAvailableLabel.onTrue();
				apkUpgradeButton.setValue(R.string.settings_upgrade).onTrue();

				// The dialog is not shown here; onResumeEvent shows it once on the next resume
				// unless a button tap clears the flag first.
				dialogPending = true;
				break;
				
			case NEW_CORE_AVAIL:
				coreSeparator.onTrue();
				coreUpgradeButton.setValue(R.string.dialog_button_core_upgrade).onTrue();

				dialogPending = true;
				break;
				
			case APP_DOWNLOAD_IN_PROGRESS:
				apkUpgradeButton.onFalse();
				newApkAvailableLabel.onTrue();
				statusLabel.setValue(R.string.settings_upgrading);
				progressBar.onTrue();
				progressLabel.onTrue();

				break;
				
			case APP_DOWNLOAD_PAUSED:
				statusLabel.setValue(R.string.progressbar_upgrade_pause);
				// progressBar wraps a ViewEnabler, so this disables the bar; it does not hide it.
				progressBar.onFalse();
				progressLabel.onTrue();
				break;
				
			case CORE_DOWNLOAD_IN_PROGRESS:
				statusLabel.setValue(R.string.progressbar_upgrade_download);
				progressBar.onTrue();
				progressLabel.onTrue();
				coreSeparator.onTrue();
				break;
				
			case CORE_DOWNLOAD_PAUSED:
				statusLabel.setValue(R.string.progressbar_upgrade_pause);
				progressBar.onFalse();
				progressLabel.onTrue();
				coreSeparator.onTrue();
				break;
				
			case READY_TO_INSTALL_APP:
				newApkAvailableLabel.onTrue();
				apkUpgradeButton.setValue(R.string.settings_need_install).onTrue();
				break;
				
			case READY_TO_INSTALL_CORE:
				coreSeparator.onTrue();
				coreUpgradeButton.setValue(R.string.settings_need_install).onTrue();
				break;
				
			case PREPARING_INSTALL_APP:
				installStatus.setValue(R.string.settings_prepare_to_install).onTrue();
				break;
				
			case INSTALLING_CORE:
				coreSeparator.onTrue();
				installStatus.setValue(R.string.settings_installing).onTrue();
				break;
				
			case NEED_RELAUNCH:
				// Entering this state always pops the relaunch dialog as well as showing the
				// relaunch row.
				showRelaunchDialog();
				coreSeparator.onTrue();
				relaunchRow.onTrue();
				break;
			}
		}
	}

	public void showNewAppDialog(boolean downloaded) {
		DialogType type = downloaded ?
			DialogType.NEW_APP_DOWNLOADED :
			DialogType.NEW_APP_AVAILABLE;
		// Title is the resource text plus " v" and the stored version, so it reads "… vnull" if
		// setAppUpgradeInfo was never called.
		OperaDialog dialog = createDialog(
			getString(R.string.dialog_title_new_app) + " v" + newAppVersion,
			newAppReleaseNotes,
			R.string.dialog_button_app_upgrade,
			R.string.dialog_button_later,
			type);
		styleDialog(dialog);
		dialog.show();
	}

	public void showNewCoreDialog(boolean downloaded) {
		DialogType type = downloaded ?
			DialogType.NEW_CORE_DOWNLOADED :
			DialogType.NEW_CORE_AVAILABLE;
		OperaDialog dialog = createDialog(
			getString(R.string.dialog_title_new_core) + " v" + newCoreVersion,
			newCoreReleaseNotes,
			R.string.dialog_button_core_upgrade,
			R.string.dialog_button_later,
			type);
		styleDialog(dialog);
		dialog.show();
	}

	public void showRelaunchDialog() {
		// Unlike the new-version dialogs, this one and the failure dialogs skip styleDialog and
		// keep the default button look.
		createDialog(
			getString(R.string.dialog_title_relaunch),
			getString(R.string.dialog_message_relaunch),
			R.string.dialog_button_relaunch_confirm,
			R.string.string_cancel,
			DialogType.APP_RELAUNCH).show();
	}

	public void showDownloadFailedDialog() {
		createDialog(
			getString(R.string.dialog_title_upgrade_failed),
			getString(R.string.dialog_message_download_failed),
			R.string.dialog_button_retry,
			R.string.dialog_button_later,
			DialogType.DOWNLOAD_FAILED).show();
	}
	
	public void showInstallFailedDialog() {
		createDialog(
			getString(R.string.dialog_title_upgrade_failed),
			getString(R.string.dialog_message_install_failed),
			R.string.dialog_button_retry,
			R.string.dialog_button_later,
			DialogType.INSTALL_FAILED).show();
	}

	/**
	 * The colour is applied in onShow because the positive button view can only be found once the
	 * dialog is showing; if it is absent, nothing is changed.
	 */
	private OperaDialog styleDialog(final OperaDialog dialog) {
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				Button button = (Button) dialog.findViewById(R.id.opera_dialog_button_positive);
				if (button != null) {
					button.setTextColor(
						context.getResources().getColorStateList(R.color.blue_button_text));
					button.setBackgroundResource(R.drawable.blue_button);
				}
			}
		});
		return dialog;
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument.
	 */
	private OperaDialog createDialog(String title, String message,
	                                 int buttonPositiveResId, int buttonNegativeResId,
	                                 DialogType dialogType) {
		OperaDialog dialog = new OperaDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		DialogClickListener listener = new DialogClickListener(dialogType);
		dialog.setPositiveButton(buttonPositiveResId, listener);
		dialog.setNegativeButton(buttonNegativeResId, listener);
		return dialog;
	}

	class DialogClickListener implements DialogInterface.OnClickListener {

		private final DialogType dialogType;

		DialogClickListener(DialogType dialogType) {
			this.dialogType = dialogType;
		}

		@SuppressWarnings("incomplete-switch")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Every button closes the dialog; only the positive button goes on to trigger an
			// action, so the negative one just dismisses.
			dialog.dismiss();

			if (which == DialogInterface.BUTTON_POSITIVE) {
				switch (dialogType) {
				case NEW_APP_AVAILABLE:
				// Both available cases, app and core, call onDownloadApp; the callback has no
				// separate core download method.
				case NEW_CORE_AVAILABLE:
					callback.onDownloadApp();
					break;

				case DOWNLOAD_FAILED:
					callback.onRetryDownload();
					break;

				case NEW_APP_DOWNLOADED:
				case NEW_CORE_DOWNLOADED:
					callback.onInstallApp();
					break;

				case INSTALL_FAILED:
					// Retrying a failed install repeats the same install request.
					callback.onInstallApp();
					break;

				case APP_RELAUNCH:
					EventDispatcher.post(new RelaunchEvent());
					break;
				}
			}
		}
	}
	
	/**
	 * Only autoDownloadEnabled gates showing; hideMenuButtons hides them whatever the flag.
	 */
	private void showMenuButtons() {
		if (autoDownloadEnabled) {
			menuButton.onTrue();
			bottomMenuButton.onTrue();
		}
	}

	private void hideMenuButtons() {
		menuButton.onFalse();
		bottomMenuButton.onFalse();
	}

	/**
	 * Leaves statusLabel, progressBar, versionBar, coreUpgradeStatus and the menu buttons
	 * untouched, so their last text or enabled state carries over into the next state.
	 */
	private void hideAllViews() {
		progressLabel.onFalse();
		apkUpgradeButton.onFalse();
		coreUpgradeButton.onFalse();
		installStatus.onFalse();
		checkingSpinner.onFalse();
		checkingImage.onFalse();
		coreSeparator.onFalse();
		relaunchRow.onFalse();
		newApkAvailableLabel.onFalse();
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// The progress bar row also has this listener, but its id matches none of these, so
		// tapping it does nothing.
		if (id == R.id.settings_apk_upgrade_button ||
			id == R.id.settings_core_upgrade_button ||
			id == R.id.settings_relaunch_button) {
			// A tap counts as the user's answer, so the dialog deferred by setState is not shown
			// on the next resume.
			dialogPending = false;
			switch (currentState) {
			case NEW_APP_AVAIL:
				callback.onDownloadApp();
				break;
			case NEW_CORE_AVAIL:
				// A new core needs confirming in a dialog first, while a new app starts
				// downloading straight away.
				showNewCoreDialog(false);
				break;
			case READY_TO_INSTALL_APP:
			case READY_TO_INSTALL_CORE:
				callback.onInstallApp();
				break;
			case NEED_RELAUNCH:
				showRelaunchDialog();
				break;
			default:
				break;
			}
		}
	}

	class EventHandler {
		private EventHandler() {
		}

		@Subscribe
		public void onStateEvent(OmniBarInitEvent event) {
			// Re-evaluates menuButtonCheck once the bar holding the menu buttons has been set up.
			menuButtonCheck.onChanged();
		}

		@Subscribe
		public void onViewReady(UpgradeSettingsViewShownEvent event) {
			View view = event.view;

			// The click listeners are rebound each time the settings view is shown, because each
			// shown view is a fresh set of widgets.
			view.findViewById(R.id.settings_apk_upgrade_button).setOnClickListener(UpgradeSettingsController.this);
			view.findViewById(R.id.settings_core_upgrade_button).setOnClickListener(UpgradeSettingsController.this);
			view.findViewById(R.id.settings_upgrade_progressbar).setOnClickListener(UpgradeSettingsController.this);
			view.findViewById(R.id.settings_relaunch_button).setOnClickListener(UpgradeSettingsController.this);

			// The check runs in a posted Runnable, so it happens after this handler returns rather
			// than during the show event itself.
			view.post(new Runnable() {
				@Override
				public void run() {
					// check if already visible
					versionBarCheck.onChanged();
				}
			});

			// If the settings were left idle after a resume, opening them starts a new check;
			// clearing the flag first stops a second check from the same view.
			if (isIdleAndChecked()) {
				upgradeChecked = false;
				callback.onRetryCheck();
			}
			// Restores the bar to the last value from updateProgress, or 0 after dismissProgress.
			ProgressBar bar = (ProgressBar) findView(R.id.upgrade_progressbar);
			if (bar != null)
				bar.setProgress(progress);
		}

		@Subscribe
		public void onResumeEvent(DataHolder dh) {
			// In an idle state the views are hidden and the check flag is set, so the next
			// onViewReady requests a fresh check. Example: UP_TO_DATE, then resume, then the
			// settings view is shown, which calls onRetryCheck once.
			if (currentState == UpgradeStatus.UP_TO_DATE ||
				currentState == UpgradeStatus.WIFI_AUTO_DOWNLOADING) {
				hideAllViews();
				upgradeChecked = true;
			}
			// Shows at most one deferred dialog, and only if the state is still one of the two
			// that set the flag; otherwise the flag is just dropped.
			if (dialogPending) {
				dialogPending = false;
				if (currentState == UpgradeStatus.NEW_APP_AVAIL) {
					showNewAppDialog(false);
				} else if (currentState == UpgradeStatus.NEW_CORE_AVAIL) {
					showNewCoreDialog(false);
				}
			}
		}
	}

	/**
	 * True only in UP_TO_DATE or WIFI_AUTO_DOWNLOADING after a resume has set upgradeChecked and
	 * no check has reset it.
	 */
	private boolean isIdleAndChecked() {
		return (currentState == UpgradeStatus.UP_TO_DATE ||
			currentState == UpgradeStatus.WIFI_AUTO_DOWNLOADING)
			&& upgradeChecked;
	}

	/**
	 * Both checks report whether their views exist in the Activity right now and are shared by the
	 * wrappers below that depend on them.
	 */
	private final StateNotifier versionBarCheck = new StateNotifier() {
		@Override
		public boolean isEnabled() {
			return isVersionBarShown();
		}
	};
	private final StateNotifier menuButtonCheck = new StateNotifier() {
		@Override
		public boolean isEnabled() {
			return isMenuButtonShown();
		}
	};

	/**
	 * Shows or hides every view id it holds together; ids missing from the current layout are
	 * skipped by setViewVisibility.
	 */
	class VisibilityToggle implements Animation.AnimationListener, StateListener {
		protected final int[] viewIds;
		VisibilityToggle(int... viewIds) {
			this.viewIds = viewIds;
		}
		@Override
		public void onTrue() {
			for (int viewId : viewIds)
				setViewVisibility(viewId, View.VISIBLE);
		}
		@Override
		public void onFalse() {
			for (int viewId : viewIds)
				setViewVisibility(viewId, View.GONE);
		}
		@Override
		public void onAnimationStart(Animation animation) {
			// The animation callbacks act only when a pending flag is set, and the end callback
			// clears both flags each time.
			if (animStartPending)
				onTrue();
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			if (animEndPending)
				onFalse();
			animStartPending = animEndPending = false;
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
			// ignore
		}

		private boolean animStartPending;
		private boolean animEndPending;
	}

	/**
	 * Text always goes to the first id only; the other ids just follow its visibility.
	 */
	class ViewTextHolder extends VisibilityToggle implements ValueListener {
		ViewTextHolder(int... viewIds) {
			super(viewIds);
		}
		@Override
		public ValueListener setValue(int value) {
			setViewTextResource(viewIds[0], value);
			return this;
		}
		@Override
		public ValueListener setValue(String value) {
			setViewText(viewIds[0], value);
			return this;
		}
	}

	/**
	 * Toggles enabled state, not visibility, for one view.
	 */
	class ViewEnabler implements StateListener {
		private final int viewId;

		ViewEnabler(int viewId) {
			this.viewId = viewId;
		}

		@Override public void onTrue() {
			View view = findView(viewId);
			if (view != null)
				view.setEnabled(true);
		}
		@Override public void onFalse() {
			View view = findView(viewId);
			if (view != null)
				view.setEnabled(false);
		}
	}

	/**
	 * Swaps the image on one ImageView: the active icon on onTrue, the inactive one on onFalse.
	 */
	class ActiveIconToggle implements StateListener {
		private final int buttonViewId;
		private final int activeIconResId;
		private final int inactiveIconResId;

		ActiveIconToggle(int buttonViewId, int activeIconResId, int inactiveIconResId) {
			this.buttonViewId = buttonViewId;
			this.activeIconResId = activeIconResId;
			this.inactiveIconResId = inactiveIconResId;
		}

		@Override
		public void onTrue()
		{
			setViewImage(buttonViewId, activeIconResId);
		}

		@Override
		public void onFalse()
		{
			setViewImage(buttonViewId, inactiveIconResId);
		}
	}


	/**
	 * Every widget below pairs a check (versionBarCheck, or menuButtonCheck for the menu icons)
	 * with the toggle that acts on its view ids.
	 */
	private final StateListener versionBar = new CachedBooleanNotifier(versionBarCheck,
		new VisibilityToggle(R.id.settings_version_bar));

	/**
	 * Text goes to the progress label, while showing or hiding covers both the label and the
	 * progress bar row.
	 */
	private final ValueListener progressLabel = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.upgrade_progressbar_label_progress, R.id.settings_upgrade_progressbar));

	private final ValueListener statusLabel = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.upgrade_progressbar_label_status));

	private final StateListener progressBar = new CachedBooleanNotifier(versionBarCheck,
		new ViewEnabler(R.id.upgrade_progressbar));

	/**
	 * Text lands on the button itself, the first id; the new-APK row shows and hides with it.
	 */
	private final ValueListener apkUpgradeButton = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_apk_upgrade_button, R.id.settings_upgrade_to_new_apk));

	private final ValueListener coreUpgradeButton = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_upgrade_to_new_core_label, R.id.settings_core_upgrade_button));

	private final ValueListener newApkAvailableLabel = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_new_apk_aviliable));

	private final ValueListener coreUpgradeStatus = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_core_upgrade_button_status));

	private final ValueListener installStatus = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_prepare_install_text, R.id.settings_install_status_bar));

	private final StateListener checkingImage = new CachedBooleanNotifier(versionBarCheck,
		new ViewTextHolder(R.id.settings_upgrade_checking_image_status));

	private final ValueListener checkingSpinner = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_upgrade_checking_spinner_status));


	/**
	 * Both menu icons follow menuButtonCheck, so they react only when a menu button exists in the
	 * layout.
	 */
	private final StateListener menuButton = new CachedBooleanNotifier(menuButtonCheck,
		new ActiveIconToggle(R.id.opera_menu_button,
			R.drawable.bottom_navigation_bar_menu_new_button,
			R.drawable.bottom_navigation_bar_menu_button));

	private final StateListener bottomMenuButton = new CachedBooleanNotifier(menuButtonCheck,
		new ActiveIconToggle(R.id.bottom_navigation_bar_opera_menu_button,
			R.drawable.bottom_navigation_bar_menu_new_button,
			R.drawable.bottom_navigation_bar_menu_button));

	private final StateListener coreSeparator = new CachedBooleanNotifier(versionBarCheck,
		new ViewTextHolder(R.id.settings_core_upgrade_separator));

	private final ValueListener relaunchRow = new CachingValueListener(versionBarCheck,
		new ViewTextHolder(R.id.settings_relaunch_label, R.id.settings_relaunch_button));


	private String newAppVersion;
	private String newCoreVersion;

	private String newAppReleaseNotes;
	private String newCoreReleaseNotes;

	/**
	 * Last progress value, kept so a newly shown view can be filled in; zeroed by dismissProgress.
	 */
	private int progress;

	/**
	 * Set on entering NEW_APP_AVAIL or NEW_CORE_AVAIL, cleared by a button tap or by the resume
	 * that shows the dialog.
	 */
	private boolean dialogPending;
	private boolean autoDownloadEnabled;
	/**
	 * Set on resume while idle and cleared when a check starts or is requested, so one resume
	 * leads to at most one recheck.
	 */
	private boolean upgradeChecked;

	/**
	 * previousState is read only by the UP_TO_DATE case to tell a finished manual check from other
	 * transitions.
	 */
	private UpgradeStatus previousState = UpgradeStatus.UP_TO_DATE;
	private UpgradeStatus currentState = UpgradeStatus.UP_TO_DATE;

	private String getString(int resId) {
		return context.getResources().getString(resId);
	}
	
	private void setViewVisibility(int id, int visibility) {
		View v = findView(id);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	private void setViewTextResource(int id, int resId) {
		View v = findView(id);
		if (v instanceof TextView) {
			((TextView) v).setText(resId);
		}
	}

	private void setViewText(int id, String text) {
		View v = findView(id);
		if (v instanceof TextView) {
			((TextView) v).setText(text);
		}
	}

	private void setViewImage(int id, int resId) {
		View v = findView(id);
		if (v instanceof ImageView) {
			((ImageView) v).setImageResource(resId);
		}

	}

	private Activity getActivity() {
		return (Activity) context;
	}

	/**
	 * Looks only in the Activity's current content, so it returns null whenever the settings
	 * layout is not showing.
	 */
	private View findView(int id) {
		return getActivity().findViewById(id);
	}

	/**
	 * The settings layout counts as present exactly when its version bar id can be found.
	 */
	private boolean isVersionBarShown() {
		return findView(R.id.settings_version_bar) != null;
	}

	private boolean isMenuButtonShown() {
		return findView(R.id.opera_menu_button) != null ||
			findView(R.id.bottom_navigation_bar_opera_menu_button) != null;
	}
}
