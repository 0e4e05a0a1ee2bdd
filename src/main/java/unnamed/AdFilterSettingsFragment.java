/*
 * Shows the ad-filter settings screen. onCreateView inflates a full-screen container with a back
 * button and a title, adds the ad-filter layout into it, and binds that layout's two toggles to
 * boolean settings through the base class helpers. While attached, the fragment is registered with
 * the host activity for hardware button presses, so both the back key and the back view pop it off
 * the back stack.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.OperaMainActivity;
import com.tencent.mtt.R;

public class AdFilterSettingsFragment extends SettingsFragmentBase
		implements View.OnClickListener, ButtonPressHost.ButtonPressListener {
	private View rootView;
	private View adFilterView;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);

		rootView.findViewById(R.id.back).setOnClickListener(this);
		ViewGroup viewGroup = (ViewGroup) rootView.findViewById(R.id.container);

		// set title
		TextView title = (TextView) rootView.findViewById(com.pw.R.id.title);
		title.setText(getResources().getString(R.string.settings_ad_filter));

		adFilterView = inflater.inflate(R.layout.ad_filter_settings_view, container, false);
		viewGroup.addView(adFilterView);
		initSwitches(adFilterView);
		return rootView;
	}
	
	/**
	 * The host activity must be of the type cast to in the next lines, or the cast throws; this
	 * registration is paired with the unregister call in onDetach.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
	}

	@Override
	public void onDetach() {
		((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
		super.onDetach();
	}

	private void initSwitches(View adFilterView) {
		setupToggleButtonById(R.id.settings_ad_filter, adFilterView);
		setupToggleButtonById(R.id.settings_ad_filter_notify, adFilterView);
	}

	@Override
	public void onClick(View view) {
		// Clicks are ignored unless the fragment is still added and is not being removed or
		// detached.
		if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }
		int id = view.getId(); 
		// The back view is the only one that closes the screen; any other clicked id is only
		// logged.
		if (id == R.id.back) {
			closeFragment();
			return;
		}
		// log the action
		EventLogger.logId(EventLogger.Scope.UI, id);
	}

	@Override
	public void onBackButtonPressed() {
		closeFragment();
	}

	@Override
	public void onMenuButtonPressed() {
	}
	
	private void closeFragment() {
		// Pops the top back-stack entry synchronously rather than scheduling the pop.
		getActivity().getSupportFragmentManager().popBackStackImmediate();
	}

}
