/*
 * Binds setting widgets on a settings screen to SettingsManager, using each view's tag as the
 * setting key. Check boxes read and write booleans under that key and log each toggle. Status
 * buttons show the label of the stored integer choice and open a choice dialog for it.
 */
package com.opera.android.settings;

import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.ShowDialogOperation;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

public class BaseSettingsFragment extends FullscreenFragment {
    /**
     * Subclasses can override this to supply a different choice dialog for a status button.
     */
    protected OperaSettingsChoiceFragment createChoiceFragment(String title, String settingKey) {
        return OperaSettingsChoiceFragment.newInstance(title, settingKey);
    }

    /**
     * The initial state is set before the listener is attached; after that, each toggle is saved
     * under the box's tag key and logged with the given position and an on/off value.
     */
    protected void initCheckBox(CheckBox checkBox, boolean checked, final int position) {
        checkBox.setChecked(checked);
        checkBox.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(CheckBox checkBox) {
                saveCheckBox(checkBox);
                EventLogger.logIdWithValue(EventLogger.Scope.UI, position,
                                           EventLogger.onOffString(checkBox.isChecked()));
            }
        });
    }

    protected boolean getCheckBoxValue(CheckBox checkBox) {
        // The tag must be set on the view, since it is dereferenced to get the setting key.
        String settingKey = checkBox.getTag().toString();
        return SettingsManager.getInstance().getBoolean(settingKey);
    }

    protected void saveCheckBox(CheckBox checkBox) {
        String key = checkBox.getTag().toString();
        SettingsManager.getInstance().setBoolean(key, checkBox.isChecked());
    }

    protected void initStatusButton(final StatusButton statusButton) {
        final String settingKey = statusButton.getTag().toString();
        // The stored integer is an index into the choice array, so index 1 shows the string from
        // the second entry.
        int settingIndex = SettingsManager.getInstance().getInteger(settingKey);
        int[] settingChoices = SettingsManager.getInstance().getChoiceStringIds(settingKey);
        statusButton.setStatus(statusButton.getResources().getString(
                settingChoices[settingIndex]));
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks that arrive while the fragment is not attached to its activity.
                if (isDetached() || !isAdded() || isRemoving()) {
                    return;
                }
                OperaSettingsChoiceFragment fragment = createChoiceFragment(statusButton.getCaption(), settingKey);
                EventDispatcher.post(new ShowDialogOperation(fragment));
                // Clicks on these three settings are not logged by view id here.
                int id = v.getId();
                if (id != R.id.settings_navigation_bar_placement &&
                        id != R.id.settings_screen_rotation &&
                        id != R.id.settings_user_agent) {
                    EventLogger.logId(EventLogger.Scope.UI, v.getId());
                }
            }
        });
    }
}
