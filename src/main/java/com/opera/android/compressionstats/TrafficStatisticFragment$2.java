package com.opera.android.compressionstats;

import android.view.View;

import com.opera.android.custom_views.ToggleSwitch;

class TrafficStatisticFragment$2 extends TrafficStatisticFragment$ToggleListener {
    final TrafficStatisticFragment owner;
    final View root;

    TrafficStatisticFragment$2(TrafficStatisticFragment owner, View view) {
        super(owner);
        this.owner = owner;
        this.root = view;
    }

    @Override
    public void onToggled(ToggleSwitch sw) {
        // The new value is stored first, so updateImageQualityState reads the changed compression
        // setting.
        super.onToggled(sw);
        this.owner.updateImageQualityState(this.root);
    }
}
