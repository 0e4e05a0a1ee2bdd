/*
 * Builds the About page of settings inside the shared fullscreen container and reacts to its taps.
 * onCreateView inflates the container, sets its title, inflates the about view into it and hands
 * that view to initViews. initViews shows the version and makes this fragment the click listener
 * of the two link rows; the back button was wired to it just before. onClick turns each tap into a
 * back-stack pop, a content-page event, or a new foreground tab followed by closing the settings.
 */
package com.opera.android;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.settings.CloseSettingsViewEvent;
import com.opera.android.settings.StatusButton;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.DeviceInfoUtils;
import com.drarino.browser.R;

import unnamed.ContentPages;
import unnamed.PrivacyOpenEvent;

public class AboutSettingsFragment extends FullscreenFragment implements
		View.OnClickListener {

	private void closeFragment() {
		// Pops the top back-stack entry synchronously rather than scheduling the pop.
		getActivity().getSupportFragmentManager()
				.popBackStackImmediate();
	}

	private void initViews(View view) {
		StatusButton version = (StatusButton) view
				.findViewById(R.id.settings_version);
		version.setStatus(DeviceInfoUtils.getVersionName(getActivity()));

		view.findViewById(R.id.settings_eula)
				.setOnClickListener(this);
		view.findViewById(R.id.settings_third_party).setOnClickListener(
				this);

        // Passes the inflated about view, not the outer container, with the event.
        EventDispatcher.post(new UpgradeSettingsViewShownEvent(view));
	}

	@Override
	public void onClick(View v) {
		final FragmentActivity activity = getActivity();
		// If pending fragment transactions had to be run first, the tap is dropped instead of
		// acting on a screen that just changed.
		if (activity.getSupportFragmentManager().executePendingTransactions()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.back) {
			closeFragment();
			// Returning here skips the log call, so back is the only tap that is not logged.
			return;
		} else if (id == R.id.settings_eula) {
			// The user agreement opens as the same content page the launcher's EULA links to.
			EventDispatcher.post(new PrivacyOpenEvent(ContentPages.ContentPage.Normal));
		} else if (id == R.id.settings_third_party) {
			EventDispatcher.post(new BrowserGotoOperation("opera:about",
					Browser.UrlOrigin.UiLink, BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND));
            EventDispatcher.post(new CloseSettingsViewEvent());
			closeFragment();
		}

		EventLogger.logId(EventLogger.Scope.UI, id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fullscreen_fragment_container,
				container, false);

		root.findViewById(R.id.back).setOnClickListener(this);
		ViewGroup contentContainer = (ViewGroup) root
				.findViewById(R.id.container);

		TextView title = (TextView) root.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.settings_about_settings));

		View settings = inflater.inflate(R.layout.about_settings_view,
				container, false);
		contentContainer.addView(settings);

		initViews(settings);

		return root;
	}
}
