/*
 * Settings screen for message notifications, shown inside a full-screen container with its own
 * back button. onCreateView inflates the container, sets the title, adds the settings layout and
 * hooks up two toggles. While attached, the fragment is registered with the host activity for
 * hardware button presses, so both the back view and the back key pop this screen.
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

public class MessagesSettingsFragment extends SettingsFragmentBase implements
        View.OnClickListener, ButtonPressHost.ButtonPressListener {

    private View rootView;
    private View settingsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);

        rootView.findViewById(R.id.back).setOnClickListener(this);

        final ViewGroup container2 = (ViewGroup) rootView.findViewById(R.id.container);
        
        TextView newsMsgView = (TextView) rootView.findViewById(com.pw.R.id.title);
        newsMsgView.setText(getResources().getString(R.string.settings_messages_settings));
        
        // Inflated with attachToRoot false and then added by hand to the inner container, not to
        // the fragment's parent.
        settingsView = inflater.inflate(R.layout.messages_settings_view, container, false);
        container2.addView(settingsView);
        initSwitches(settingsView);
        
        return rootView;
    }

    /**
     * Registration happens on attach and is undone on detach, and the casts there require the host
     * to be an OperaMainActivity.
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

    private void initSwitches(View root){
        setupToggleButtonById(R.id.settings_add_fav_notify, root);
        setupToggleButtonById(R.id.settings_show_system_notification_bar_message, root);
    }
    
    @Override
    public void onClick(View view) {
        // Clicks that arrive while the fragment is detached, not yet added or being removed are
        // ignored, so goBack never pops the stack for a fragment that is already gone.
        if (isDetached() || !isAdded() || isRemoving())
            return;

        int id = view.getId();
        switch (id) {
        case R.id.back: {
            goBack();
            break;
        }
        default:
            // Any other clicked id is only logged.
            EventLogger.logId(EventLogger.Scope.UI, id);
            break;
        }
    }
    
    @Override
    public void onBackButtonPressed() {
        goBack();
    }
    

    @Override
    public void onMenuButtonPressed() {

    }
    
    private void goBack(){
        // Pops at once instead of scheduling the pop, so the screen is gone when this returns.
        getFragmentManager().popBackStackImmediate();
    }
    
}
