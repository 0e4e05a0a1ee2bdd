/*
 * A dialog that lists the choices of an integer setting as radio buttons and stores the picked
 * index. newInstance puts the key and title into the arguments, and onCreate reads them back from
 * the saved state or the arguments. onCreateView builds one button per choice string, tagged with
 * its index. A click records the index and dismisses the dialog, and onPause writes selectedIndex
 * to SettingsManager, so the stored value is rewritten on every pause, unchanged if nothing was
 * picked.
 */
package com.opera.android.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.drarino.browser.R;

public class OperaSettingsChoiceFragment extends DialogFragment {
    private View rootView;
    protected RadioGroup choiceGroup;
    /**
     * Index into the setting's choice array; it is loaded in onCreateView and written back in
     * onPause.
     */
    int selectedIndex;
    protected String settingKey;
    protected String settingTitle;

    public static OperaSettingsChoiceFragment newInstance(String title, String settingKey) {
        OperaSettingsChoiceFragment fragment = new OperaSettingsChoiceFragment();
        Bundle bundle = new Bundle();
        bundle.putString("setting_key", settingKey);
        bundle.putString("setting_title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Adds a radio button tagged with its choice index, followed by a separator unless it is the
     * last item, so n choices get n - 1 separators.
     */
    private void addChoiceItem(LayoutInflater inflater, final String title, final boolean checked, final Object tag, boolean isLast) {
        final RadioButton button = (RadioButton) inflater.inflate(R.layout.activity_opera_settings_choice_item,
                this.choiceGroup, false);
        this.choiceGroup.addView(button);
        button.setText(title);
        button.setChecked(checked);
        button.setTag(tag);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks while the fragment is detached or being removed, so selectedIndex
                // does not change then.
                if (isDetached() || !isAdded() || isRemoving()) {
                    return;
                }
                selectedIndex = ((Integer) button.getTag()).intValue();
                dismiss();
            }
        });
        if (!isLast) {
            inflater.inflate(R.layout.activity_opera_settings_choice_separator, this.choiceGroup, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog :
                R.style.OperaDialog);
        // On recreation, the key and title come from the state saved in onSaveInstanceState; on
        // first creation, they come from the arguments set by newInstance.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        assert savedInstanceState != null;
        this.settingKey = savedInstanceState.getString("setting_key");
        this.settingTitle = savedInstanceState.getString("setting_title");
        assert this.settingKey != null;
        assert this.settingTitle != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.settings_dialog, container, false);
        ScrollView scrollView = (ScrollView) this.rootView.findViewById(R.id.settings_content);
        ((TextView) this.rootView.findViewById(R.id.opera_dialog_title)).setText(this.settingTitle);
        inflater.inflate(R.layout.activity_opera_settings_choice_group, scrollView);
        this.choiceGroup = (RadioGroup) this.rootView.findViewById(R.id.settings_radio_group);
        this.selectedIndex = SettingsManager.getInstance().getInteger(this.settingKey);
        int[] choices = SettingsManager.getInstance().getChoiceStringIds(this.settingKey);
        for (int i = 0; i < choices.length; i++) {
            // Button i is checked when it matches the stored index, so a stored 2 with three
            // choices checks the last one.
            addChoiceItem(inflater, getResources().getString(choices[i]), this.selectedIndex == i, Integer.valueOf(i), i == choices.length - 1);
        }
        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog pauses when it is dismissed after a click, which is when the chosen index
        // gets saved.
        SettingsManager.getInstance().setInteger(this.settingKey, this.selectedIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("setting_key", this.settingKey);
        outState.putString("setting_title", this.settingTitle);
    }
}
