package com.opera.android.compressionstats;

import android.view.View;

import com.opera.android.custom_views.ToggleSwitch;

class TrafficStatisticFragment$3 extends TrafficStatisticFragment$ToggleListener {
    final TrafficStatisticFragment owner;
    final View root;

    TrafficStatisticFragment$3(TrafficStatisticFragment owner, View view) {
        super(owner);
        this.owner = owner;
        this.root = view;
    }

    @Override
    public void onToggled(ToggleSwitch sw) {
        // this switch turns image loading off, so the setting is stored inverted
        String key = (String) sw.getTag();
        // For example, switch on stores false.
        TrafficStatisticFragment.settings.setBoolean(key, !sw.isOn());
        // Image quality depends on image loading, so the enabled state is recomputed after
        // storing.
        this.owner.updateImageQualityState(this.root);
    }
}
