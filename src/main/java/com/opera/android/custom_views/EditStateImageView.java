package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that knows whether its list is in edit mode; the edit state shows as the activated
 * drawable state, so a selector can draw the two modes apart.
 */
public class EditStateImageView extends ImageView {
    public EditStateImageView(Context context) {
        super(context);
    }

    public EditStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEditState(boolean editState) {
        setActivated(editState);
    }
}
