/*
 * Builds toasts from a custom inflated layout whose background and text color follow the settings'
 * night-mode flag. makeText inflates the layout, sets the message and forces the theme once. show
 * re-checks the flag and restyles only if it changed since the last styling, which nightMode
 * tracks. setText only works on toasts built by makeText, because it looks up the message view
 * inside that custom layout.
 */
package com.opera.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class OpThemedToast extends Toast {
    private final Context context;
    /**
     * Night-mode value last applied to the view. It starts false, but makeText forces a first
     * styling regardless.
     */
    private boolean nightMode = false;

    private OpThemedToast(Context context) {
        super(context);
        this.context = context;
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        OpThemedToast result = new OpThemedToast(context);
        LayoutInflater inflate = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's root params are not applied and the toast holds
        // the view directly.
        View v = inflate.inflate(R.layout.optoast, null);
        TextView tv = (TextView) v.findViewById(R.id.optoast_message);
        tv.setText(text);

        result.setView(v);
        result.setDuration(duration);
        // force=true styles the fresh view even when the setting matches nightMode's initial false
        // value.
        result.applyTheme(true);

        return result;
    }

    private void applyTheme(boolean force) {
        boolean newNightMode = SettingsManager.getInstance().isNightMode();
        // Skips the view lookups when the applied theme already matches the setting, e.g.
        // nightMode false and setting false on a later show.
        if (nightMode != newNightMode || force) {
            // apply theme changes
            int toast_frame = newNightMode ? R.drawable.toast_frame_night
                    : R.drawable.toast_frame_day;
            int text_color = newNightMode ? R.color.switch_text_on_color_night_mode
                    : R.color.switch_text_on_color;
            View view = getView();

            LinearLayout layout = (LinearLayout) view.findViewById(R.id.optoast_layout_root);
            layout.setBackgroundResource(toast_frame);
            TextView tv = (TextView) view.findViewById(R.id.optoast_message);
            tv.setTextColor(context.getResources().getColor(text_color));
            nightMode = newNightMode;
        }
    }

    @Override
    public void setText(int resId) {
        setText(context.getText(resId));
    }

    @Override
    public void setText(CharSequence s) {
        View v = getView();
        // A toast with no view here was not built by makeText, so the message view cannot be
        // found.
        if (null == v) {
            throw new RuntimeException(
                    "This Toast was not created with OpThemedToast.makeText()");
        }
        TextView tv = (TextView) v.findViewById(R.id.optoast_message);
        if (null == tv) {
            throw new RuntimeException(
                    "This Toast was not created with OpThemedToast.makeText()");
        }
        tv.setText(s);
    }

    @Override
    public void show() {
        // The setting may have changed between creation and display, so restyle just before
        // showing.
        applyTheme(false);
        super.show();
    }
}
