/*
 * Presents one setting as a single-choice dialog. The title and setting key travel in the fragment
 * arguments. The view builds one radio button per choice string that the settings manager lists
 * for that key, and the chosen index is written back as an int setting. A tap records the index
 * and dismisses the dialog. onPause then persists whatever index is held, so pausing without a tap
 * stores the index that was read at creation.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.support.v4.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.tencent.mtt.R;

public class ChoiceDialogFragment extends DialogFragment {

    protected String settingKey;
    private View rootView;
    protected RadioGroup choiceGroup;
    protected String settingTitle;
    int selectedIndex;

    public static ChoiceDialogFragment newInstance(String title, String settingKey) {
        ChoiceDialogFragment f = new ChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putString("setting_key", settingKey);
        args.putString("setting_title", title);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager s = SettingsManager.getInstance();
        int theme = R.style.OperaDialog;
        if(s.isNightMode()) {
            theme = R.style.NightModeOperaDialog;
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
        // After recreation, the key and title come from the state saved in onSaveInstanceState
        // rather than from the original arguments.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        settingKey = args.getString("setting_key");
        settingTitle = args.getString("setting_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_dialog, container, false);

        ScrollView contentScrollView = (ScrollView) rootView.findViewById(R.id.settings_content);
        inflater.inflate(R.layout.activity_opera_settings_choice_group, contentScrollView);
        choiceGroup = (RadioGroup) rootView.findViewById(R.id.settings_radio_group);

        TextView title = (TextView) rootView.findViewById(R.id.opera_dialog_title);
        title.setText(settingTitle);

        // The stored int is a position in the choice list; if it falls outside 0..titles.length-1,
        // no button starts checked.
        selectedIndex = SettingsManager.getInstance().getInt(settingKey);
        int[] titles = SettingsManager.getInstance().getChoiceStringIds(settingKey);

        for (int i = 0; i < titles.length; i++) {
            // Each button's tag is its position; for example, the third choice carries tag 2,
            // which the click handler stores as the new index.
            addChoiceItem(inflater, getResources().getString(titles[i]), i == selectedIndex, i, i == titles.length - 1);
        }
        return rootView;
    }

    private void addChoiceItem(LayoutInflater inflater, String text, boolean checked, Object tag, boolean last) {
        RadioButton rb = (RadioButton) inflater.inflate(R.layout.activity_opera_settings_choice_item, choiceGroup, false);
        choiceGroup.addView(rb);
        rb.setText(text);
        rb.setChecked(checked);
        rb.setTag(tag);
        rb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDetached() || !isAdded() || isRemoving()) {
                    return;
                }
                // Only records the choice; the settings write happens in onPause, which runs as
                // the dismissed dialog is removed.
                ChoiceDialogFragment.this.selectedIndex = (Integer) v.getTag();
                dismiss();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, not only after a tap, so the key always ends up holding the current
        // selectedIndex.
        SettingsManager.getInstance().setInt(settingKey, selectedIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("setting_key", settingKey);
        outState.putString("setting_title", settingTitle);
    }
}
