/*
 * Toggles the fragment's description between expanded and collapsed. It flips the fragment's
 * expanded flag, then swaps the label, the arrow icon and the line limit (50 or 2). It then
 * reports 4 on expand or 5 on collapse to the activity.
 */
package com.bc.activities.details.fragment;

import android.view.View;

import com.bc.activities.details.AppDetailsActivity;
import com.bc.loader.R;

class ExpandClickListener implements View.OnClickListener {

    final MainFragment fragment;

    ExpandClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The flag is flipped first, so every following line reads the new state.
        fragment.expanded = !fragment.expanded;
        fragment.expandText.setText(fragment.getString(fragment.expanded ? R.string.bcad_pack_up : R.string.bcad_unfold_more));
        fragment.arrowImage.setImageResource(fragment.expanded ? R.drawable.bcad_cf_ic_arrows_packup : R.drawable.bcad_cf_ic_arrows_more);
        fragment.contentText.setMaxLines(fragment.expanded ? 50 : 2);
        ((AppDetailsActivity)fragment.activity).notifyBtnClick(fragment.expanded
                ? 4
                : 5);
    }
}
