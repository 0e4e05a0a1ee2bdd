/*
 * Linear layout for a task card. Once inflated, it looks up its title, description, pending amount
 * and that amount's container, a button, an icon and a detail entrance, and keeps references to
 * them.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeButton;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.nightmode.NightModeTextView;

public class TaskEntryCard extends NightModeLinearLayout {

    private NightModeTextView title;
    private NightModeTextView description;
    /**
     * Held as a plain View without a cast, unlike the other children, so any view type can carry
     * this id.
     */
    private View pendingAmountContainer;
    private NightModeTextView pendingAmount;
    private NightModeButton button;
    private  NightModeImageView icon;
    private NightModeRelativeLayout detailEntrance;

    public TaskEntryCard(Context context) {
        super(context);
    }

    public TaskEntryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        title = (NightModeTextView)findViewById(R.id.task_title);
        description = (NightModeTextView)findViewById(R.id.task_desc);
        pendingAmountContainer = findViewById(R.id.task_pending_amount_container);
        pendingAmount = (NightModeTextView)findViewById(R.id.task_pending_amount);
        button = (NightModeButton) findViewById(R.id.task_button);
        icon = (NightModeImageView)findViewById(R.id.task_icon);
        detailEntrance = (NightModeRelativeLayout) findViewById(R.id.task_detail_entrance);
    }
}
