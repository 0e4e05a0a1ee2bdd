/*
 * Base for settings screens that bind views to settings by using each view's tag as the settings
 * key. Status buttons show the label for the stored choice and, when clicked, open a choice dialog
 * posted through the event dispatcher. Toggle switches, toggle buttons and check boxes write their
 * new state as a boolean under their tag on every change. Subclasses call these setup methods on
 * views that carry such tags.
 */
package unnamed;

import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.RoundedToggleSwitch;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;
import com.opera.android.settings.ToggleButton;
import com.tencent.mtt.R;

public class SettingsFragmentBase extends BaseFragment {
    protected void setupStatusButton(StatusButton button) {
        // The button must have a tag. The stored int indexes the choice labels, so it must lie in
        // 0..titles.length-1 or the lookup throws.
        final String key = button.getTag().toString();
        int choice = SettingsManager.getInstance().getInt(key);
        final int[] titles = SettingsManager.getInstance().getChoiceStringIds(key);
        String buttonTitle = button.getResources().getString(titles[choice]);
        button.setStatus(buttonTitle);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDetached() || !isAdded() || isRemoving()) {
                    return;
                }
                StatusButton statusButton = (StatusButton) v;
                // Goes through createChoiceDialog so that subclasses can supply their own dialog.
                ChoiceDialogFragment choiceDialog = createChoiceDialog(statusButton.getCaption(), key);
                EventDispatcher.post(new FragmentDialogOperation(choiceDialog));

                int id = v.getId();
                // These three settings are not logged here; every other status button logs its
                // view id.
                if (id != R.id.settings_navigation_bar_placement
                        && id != R.id.settings_screen_rotation
                        && id != R.id.settings_user_agent) {
                    // log the action
                    EventLogger.logId(EventLogger.Scope.UI, v.getId());
                }
            }
        });
    }

    protected ChoiceDialogFragment createChoiceDialog(String title, String key) {
        return ChoiceDialogFragment.newInstance(title, key);
    }

    protected void setupToggleSwitch(final RoundedToggleSwitch toggleSwitch, boolean checked) {
        toggleSwitch.setChecked(checked, false);
        toggleSwitch.setOnCheckedListener(new RoundedToggleSwitch.OnCheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The tag is read when the switch changes, not at setup, so the key is whatever
                // tag the switch holds at that moment.
                String key = toggleSwitch.getTag().toString();
                SettingsManager.getInstance().setBoolean(key, isChecked);
            }
        });
    }

    protected void setupToggleButton(final ToggleButton button) {
        final RoundedToggleSwitch rts = (RoundedToggleSwitch)
                button.findViewById(R.id.toggle);
        boolean checked = readToggleValue(button);
        // Changes the inner switch only when the stored value differs from its current state.
        if(rts.isChecked() != checked) {
            rts.setChecked(checked, false);
        }
        rts.setOnCheckedListener(new RoundedToggleSwitch.OnCheckedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // The key is the outer toggle button's tag, not the tag of the inner switch.
                String key = button.getTag().toString();
                SettingsManager.getInstance().setBoolean(key, isChecked);
            }
        });
    }

    protected void setupToggleButtonById(final int id, View parent) {
        ToggleButton button = (ToggleButton) parent.findViewById(id);
        setupToggleButton(button);
    }

    protected boolean readToggleValue(View toggleButton) {
        return SettingsManager.getInstance().getBoolean(toggleButton.getTag().toString());
    }

    protected void setupCheckBox(final CheckBox checkBox, boolean checked, final int id) {
        checkBox.setChecked(checked);
        checkBox.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(CheckBox box) {
                // Persists the new state first, then logs the id passed in at setup together with
                // the on/off state.
                saveCheckBox(box);
                EventLogger.logIdWithExtra(EventLogger.Scope.UI, id,
                        EventLogger.toOnOff(box.isChecked()));
            }
        });
    }

    protected void saveCheckBox(CheckBox checkBox) {
        String key = checkBox.getTag().toString();
        SettingsManager.getInstance().setBoolean(key, checkBox.isChecked());
    }
}
