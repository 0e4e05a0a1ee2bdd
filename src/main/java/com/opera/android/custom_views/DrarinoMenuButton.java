/*
 * Composite menu button whose first child is an ImageButton icon and whose second child is a
 * TextView label. The enabled and selected states set on the button are passed on to both
 * children, so all three change state together.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeLinearLayout;

public class DrarinoMenuButton extends NightModeLinearLayout {
    private ImageButton icon;
    private TextView label;

    public DrarinoMenuButton(Context context) {
        super(context);
    }

    public DrarinoMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrarinoMenuButton(Context context, AttributeSet attrs, int defaultStyle) {
        this(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Children are found by position, so the layout must keep this order; setEnabled and
        // setSelected need these fields assigned before they are called.
        icon = (ImageButton) getChildAt(0);
        label = (TextView) getChildAt(1);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        icon.setEnabled(enabled);
        label.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        icon.setSelected(selected);
        label.setSelected(selected);
    }
}
