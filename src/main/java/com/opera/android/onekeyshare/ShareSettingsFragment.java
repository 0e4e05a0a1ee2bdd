/*
 * Settings screen with one ShareBindingButton per share target, whose login state follows
 * ShareAccountManager. onCreateView builds the layout, adds the buttons and registers this
 * fragment as an account listener; onDestroyView unregisters it and drops the buttons, so
 * callbacks come only while the view exists. The back button pops the fragment back stack.
 */
package com.opera.android.onekeyshare;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarino.browser.R;

import java.util.ArrayList;

public class ShareSettingsFragment extends Fragment implements View.OnClickListener, ShareAccountManager.AccountStatusChangedListener {

    /**
     * Buttons in provider order, searched by updateLoginStatus and cleared when the view is
     * destroyed.
     */
    private final ArrayList targetButtons = new ArrayList();

    private void goBack() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Places a separator before every button except the first, so three targets give button,
     * separator, button, separator, button.
     */
    private void addTargetButtons(LayoutInflater inflater, ViewGroup container) {
        ArrayList targets = ShareTargetsProvider.getInstance().getTargets();
        for (int i = 0; i < targets.size(); ++i) {
            if (i > 0) {
                View separator = inflater.inflate(R.layout.activity_opera_settings_choice_separator, container, false);
                container.addView(separator);
            }

            ShareBindingButton button = new ShareBindingButton(getActivity());
            ShareTargetsProvider.Target target = (ShareTargetsProvider.Target) targets.get(i);
            button.setTarget(target);
            container.addView(button);
            targetButtons.add(button);
        }
    }

    /**
     * Updates only the first button whose target key matches; an unknown key changes nothing.
     */
    private void updateLoginStatus(String targetKey, boolean isLoggedIn) {
        for (Object targetButton : targetButtons) {
            ShareBindingButton button = (ShareBindingButton) targetButton;
            if (button.getTarget().getKey().equals(targetKey)) {
                button.setLoginStatus(isLoggedIn);
                break;
            }
        }
    }

    @Override
    public void onAccountUnbound(String targetKey) {
        updateLoginStatus(targetKey, false);
    }

    @Override
    public void onAccountBindingChanged(String targetKey, boolean login) {
        updateLoginStatus(targetKey, login);
    }

    /**
     * A failed authentication shows the target as logged out, the same as unbinding.
     */
    @Override
    public void onAccountAuthFailed(String targetKey) {
        updateLoginStatus(targetKey, false);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            goBack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
        View back = root.findViewById(R.id.back);
        back.setOnClickListener(this);
        ViewGroup containerLayout = (ViewGroup) root.findViewById(R.id.container);
        TextView title = (TextView) root.findViewById(R.id.title);
        title.setText(this.getResources().getString(R.string.settings_share_settings));
        // add content
        View shareSettings = inflater.inflate(R.layout.share_settings_view, container, false);
        containerLayout.addView(shareSettings);
        // The root of share_settings_view must be a ViewGroup, because the buttons are added
        // straight into it.
        addTargetButtons(inflater, (ViewGroup) shareSettings);
        // Registered after the buttons exist, so each callback finds them.
        ShareAccountManager.loadState().addListener(this);
        return root;
    }

    @Override
    public void onDestroyView() {
        ShareAccountManager.loadState().removeListener(this);
        targetButtons.clear();
        super.onDestroyView();
    }
}
