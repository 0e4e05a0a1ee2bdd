/*
 * Handles a click on the progress button. It resets the fragment, maps the controller's current
 * state to a notifyBtnClick code, clears pending, then sends ACTION_CANCEL to the progress
 * listener if one is set.
 */
package com.bc.activities.details.fragment;

import android.view.View;

import com.bc.activities.details.AppDetailsActivity;
import com.bc.activities.details.widget.progressButton.ProgressButtonController;
import com.bc.common.util.Logger;

class ProgressClickListener implements View.OnClickListener {

    final MainFragment fragment;

    ProgressClickListener(MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.resetState();
        try {
            int state = fragment.progressButtonController.getState();
            // State 1 sends 6, states 0, 3 and 4 send 1, state 5 sends 8, and state 6 sends 7. Any
            // other state, such as 2, sends nothing.
            if (state == 1) {
                ((AppDetailsActivity) fragment.activity).notifyBtnClick(6);
            }else if(state == 4){
                ((AppDetailsActivity)fragment.activity).notifyBtnClick(1);
            }else if(state == 5){
                ((AppDetailsActivity)fragment.activity).notifyBtnClick(8);
            } else if(state == 3 || state == 0){
                ((AppDetailsActivity)fragment.activity).notifyBtnClick(1);
            } else if(state == 6){
                ((AppDetailsActivity)fragment.activity).notifyBtnClick(7);
            }
        }catch (Exception e){
            // An exception here, such as a failed cast of the activity, is only logged. The steps
            // below still run.
            Logger.error("MainFragment", "btnClick Exception:"+e);
        }
        // pending is cleared and ACTION_CANCEL is sent on every click, whatever the state or any
        // exception above.
        fragment.pending = false;
        if (fragment.progressListener != null) {
            fragment.progressListener.onClickProgressButton(fragment.activity, ProgressButtonController.ACTION_CANCEL);
        }
    }

}
