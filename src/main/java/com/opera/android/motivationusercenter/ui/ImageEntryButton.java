/*
 * Relative layout whose inflated children (a main image, a secondary text view and a popup image)
 * are looked up once inflation ends. Callers then set the icon and the secondary text through the
 * setters.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.nightmode.NightModeTextView;

public class ImageEntryButton extends NightModeRelativeLayout {

    private NightModeImageView icon;
    private NightModeTextView secondaryText;
    private NightModeImageView popupImage;

    public ImageEntryButton(Context context) {
        super(context);
    }

    public ImageEntryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageEntryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        icon = (NightModeImageView)findViewById(R.id.main_image);
        secondaryText = (NightModeTextView)findViewById(R.id.second_text);
        popupImage = (NightModeImageView)findViewById(R.id.popup_image);
    }

    public void setIconResource(int resId) {
        icon.setImageResource(resId);
    }

    public void setSecondaryText(String text) {
        secondaryText.setText(text);
    }
}
