/*
 * Linear layout for one settings row: an icon, a title, a result text and a symbol image, all
 * looked up after inflation. Setters and getResult work on those child views directly, so they
 * need onFinishInflate to have run.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;

public class SettingDetailItem extends NightModeLinearLayout {

    private NightModeImageView icon;
    private NightModeImageView symbol;
    private NightModeTextView title;
    private NightModeTextView result;

    public SettingDetailItem(Context context) {
        super(context);
    }

    public SettingDetailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        icon = (NightModeImageView)findViewById(R.id.setting_icon);
        title = (NightModeTextView)findViewById(R.id.setting_title);
        result = (NightModeTextView)findViewById(R.id.setting_result);
        symbol = (NightModeImageView)findViewById(R.id.setting_sym);
    }

    public void setIconResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setResult(String text) {
        result.setText(text);
    }

    /**
     * Reads the text currently shown, so it reflects the last setResult or whatever the layout
     * inflated.
     */
    public String getResult() {
        return result.getText().toString();
    }

    /**
     * The value is passed straight to the view, so it takes View.VISIBLE, View.INVISIBLE or
     * View.GONE.
     */
    public void setSymbolVisibility(int visibility) {
        symbol.setVisibility(visibility);
    }

}
