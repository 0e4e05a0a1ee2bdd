package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.tencent.mtt.R;

/**
 * A dialog with a wheel of the genders (male, female, unknown); OK hands the chosen one's text to
 * the listener.
 */
public class GenderPicker {

    public interface GenderListener {
        void onSelected(String gender);
    }

    private final Activity activity;
    private final GenderListener listener;
    private boolean cyclic;

    public GenderPicker(Activity activity, GenderListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /**
     * Opens the wheel at the given gender's text (the first one when it isn't one of them).
     */
    public void show(String current) {
        final String[] genders = {
            activity.getString(R.string.user_center_male),
            activity.getString(R.string.user_center_female),
            activity.getString(R.string.user_center_unknown)
        };
        final NumberPicker wheel = new NumberPicker(activity);
        wheel.setMinValue(0);
        wheel.setMaxValue(genders.length - 1);
        wheel.setDisplayedValues(genders);
        wheel.setWrapSelectorWheel(cyclic);
        for (int i = 0; i < genders.length; i++) {
            if (genders[i].equals(current)) {
                wheel.setValue(i);
            }
        }
        new AlertDialog.Builder(activity)
            .setView(wheel)
            .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onSelected(genders[wheel.getValue()]);
                }
            })
            .setNegativeButton(R.string.cancel_button, null)
            .show();
    }
}
