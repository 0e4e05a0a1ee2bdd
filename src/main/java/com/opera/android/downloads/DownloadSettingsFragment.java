/*
 * Shows the download settings screen: a titled full-screen container holding a row for the
 * download folder, a PCS login switch, and two check boxes. Rows read their state from
 * SettingsManager when they are bound. The switch listener starts login or logout through
 * PCSDownloadManager and shows the new status at once. The nested EventHandler, registered between
 * onAttach and onDetach, rebinds every row when any setting changes. It also resets the PCS row
 * from the stored login flag when a login fails or a logout arrives.
 */
package com.opera.android.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.ButtonPressProvider.Receiver;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.ShowDialogOperation;
import com.opera.android.custom_views.AnimatedToggleSwitch;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.settings.BaseSettingsFragment;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Scope;
import com.drarino.browser.R;

public class DownloadSettingsFragment extends BaseSettingsFragment implements View.OnClickListener, Receiver {

	/**
	 * Receives dispatcher events for the lifetime of the attachment; it reaches back into this
	 * fragment's views, so it must stay unregistered once the fragment is detached.
	 */
	private final EventHandler eventHandler = new EventHandler(this);
	/**
	 * Package-private so EventHandler can refresh the outer frame and the settings body; both stay
	 * null until onCreateView runs.
	 */
	View containerView;
	View settingsView;

	@Override
	public void onBackPressed() {
		// Back pops this fragment off the activity's back stack at once, with no confirmation.
		goBack();
	}

	@Override
	public void onButtonPress() {
	}

	@Override
	public void onAttach(Activity activity) {
		// The host activity is cast to OperaMainActivity, so attaching to any other activity type
		// throws; onDetach removes the receiver and handler registered here.
		super.onAttach(activity);
		((OperaMainActivity) getActivity()).addButtonPressReceiver(this);
		EventDispatcher.register(eventHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		containerView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
		containerView.findViewById(R.id.back).setOnClickListener(this);
		ViewGroup container_ = (ViewGroup) containerView.findViewById(R.id.container);
		((TextView) containerView.findViewById(R.id.title)).setText(getResources().getString(
				R.string.settings_downloads_settings));
		// The settings body is inflated separately and then added to the container, so its ids are
		// searched for in settingsView rather than in the outer frame.
		settingsView = inflater.inflate(R.layout.downloads_settings_view, container, false);
		container_.addView(settingsView);
		// Rows are bound after the body is attached so that their first state matches the current
		// settings.
		initViews(settingsView);
		return containerView;
	}

	@Override
	public void onDetach() {
		// Unregistering before super.onDetach keeps dispatcher events from reaching views of a
		// fragment that is going away.
		EventDispatcher.unregister(eventHandler);
		((OperaMainActivity) getActivity()).removeButtonPressReceiver(this);
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Clicks delivered while the fragment is detached, not yet added or being removed are
		// dropped, so goBack never runs without an activity.
		if (isDetached() || !isAdded() || isRemoving()) {
			return;
		}
		final int viewId = v.getId();
		if (viewId == R.id.back) {
			goBack();
		} else {
			// Any click other than back is only recorded by its view id for UI statistics.
			EventLogger.logId(Scope.UI, viewId);
		}
	}

	private void goBack() {
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

	private void initViews(View contentView) {
		// Also reached again from EventHandler.onSettingChanged, so each bind step must tolerate
		// running repeatedly on the same views.
		bindStatusButton(R.id.settings_download_dir, contentView);
		bindPcsSwitch(R.id.settings_download_pcs_switch, contentView);
		bindCheckBox(R.id.settings_download_wifi_only, contentView);
		this.bindCheckBox(R.id.settings_wifi_auto_update, contentView);
	}

	private void bindStatusButton(int buttonId, View contentView) {
		StatusButton button = (StatusButton) contentView.findViewById(buttonId);
		// The row's status text is the current download path; the click handler reads that text
		// back as the folder browser's starting folder.
		button.setStatus(SettingsManager.getInstance().getDownloadPath());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The folder picker is shown by posting a dialog operation rather than opening it
				// directly.
				EventDispatcher.post(new ShowDialogOperation(FolderBrowser.newInstance(((StatusButton) v)
						.getStatus())));
				EventLogger.logId(Scope.UI, v.getId());
			}
		});
	}

	private void bindPcsSwitch(int viewId, View downloadSettingsView) {
		final View pcsView = downloadSettingsView.findViewById(viewId);
		((StatusButton) pcsView.findViewById(R.id.settings_download_pcs_title)).setOnClickListener(null);
		// The status text and switch start from the stored login flag before the listener is
		// attached, so the initial setOn call does not trigger login or logout.
		updatePcsStatus(pcsView);
		((AnimatedToggleSwitch) downloadSettingsView.findViewById(R.id.toggle_switch)).setListener(new ToggleSwitch.Listener() {

			@Override
			public void onToggled(ToggleSwitch toggleSwitch) {
				// The status text changes straight away, before login or logout completes; a
				// failed login is later corrected by EventHandler.onPcsLoginFinished, which calls
				// updatePcsStatus.
				StatusButton statusButton = (StatusButton) pcsView.findViewById(R.id.settings_download_pcs_title);
				boolean logined = SettingsManager.getInstance().isPcsLoggedIn();
				if (toggleSwitch.isOn()) {
					if (!logined) {
						PCSDownloadManager.getInstance().login();
					}
					statusButton.setStatus(getResources().getString(R.string.logged_in));
				} else {
					// Logout is requested only if the stored flag says logged in, so switching off
					// while logged out changes only the text.
					if (logined) {
						PCSDownloadManager.getInstance().logout();
					}
					statusButton.setStatus(getResources().getString(R.string.logged_out));
				}
			}
		});
	}

	/**
	 * The text and switch both follow the stored flag; for example, after a failed login the flag
	 * is still false, so the text returns to logged out and the switch turns off.
	 */
	private void updatePcsStatus(View pcsView) {
		boolean pcsIsLoggedIn = SettingsManager.getInstance().isPcsLoggedIn();
		((StatusButton) pcsView.findViewById(R.id.settings_download_pcs_title)).setStatus(getResources()
				.getString(pcsIsLoggedIn ? R.string.logged_in : R.string.logged_out));
		((AnimatedToggleSwitch) pcsView.findViewById(R.id.toggle_switch)).setOn(pcsIsLoggedIn);
	}

	protected void bindCheckBox(int resId, View downloadSettingsView) {
		CheckBox checkBox = (CheckBox) downloadSettingsView.findViewById(resId);
		// The check box starts from the value getCheckBoxValue reads for it, and resId is passed
		// along as its identifier.
		this.initCheckBox(checkBox, this.getCheckBoxValue(checkBox), resId);
	}

	static class EventHandler {
		final DownloadSettingsFragment settingsFragment;

		EventHandler(DownloadSettingsFragment settingsFragment) {
			this.settingsFragment = settingsFragment;
		}

		/**
		 * Every setting change rebinds all four rows from settingsView, which refreshes the folder
		 * path and the PCS state together.
		 */
		public void onSettingChanged(SettingChangedEvent event) {
			settingsFragment.initViews(settingsFragment.settingsView);
		}

		public void onPcsLoginFinished(PCSLoginFinishedEvent event) {
			// Only failed logins reset the row, because the switch listener has already shown the
			// logged-in text.
			if (!event.success) {
				settingsFragment.updatePcsStatus(settingsFragment.containerView);
			}
		}

		public void onPcsLogout(PCSLoginLogoutEvent event) {
			// After a logout the row is rebuilt from the stored flag.
			settingsFragment.updatePcsStatus(settingsFragment.containerView);
		}
	}
}
