package com.opera.android.compressionstats;

import android.content.DialogInterface;

class TrafficStatisticFragment$4 implements DialogInterface.OnClickListener {
    final TrafficStatisticFragment fragment;

    TrafficStatisticFragment$4(TrafficStatisticFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Order: stored sites, then the list, then the no-data state. The summary text is not
        // refreshed here.
        CompressionStatsManager.getInstance().clearSites();
        this.fragment.topList.clear();
        this.fragment.showNoData();
        dialog.dismiss();
    }
}
