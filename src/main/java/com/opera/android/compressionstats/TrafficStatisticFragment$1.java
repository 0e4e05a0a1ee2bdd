package com.opera.android.compressionstats;

import android.content.DialogInterface;

class TrafficStatisticFragment$1 implements DialogInterface.OnClickListener {
    final TrafficStatisticFragment fragment;

    TrafficStatisticFragment$1(TrafficStatisticFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Nothing is saved, so either dialog can use this as its cancel action.
        dialog.dismiss();
    }
}
