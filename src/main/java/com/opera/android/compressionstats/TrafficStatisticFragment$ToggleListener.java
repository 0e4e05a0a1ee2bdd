package com.opera.android.compressionstats;

import com.opera.android.custom_views.ToggleSwitch;

class TrafficStatisticFragment$ToggleListener implements ToggleSwitch.Listener {
    final TrafficStatisticFragment fragment;

    TrafficStatisticFragment$ToggleListener(TrafficStatisticFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onToggled(ToggleSwitch sw) {
        // The switch's tag is its settings key; the on state is stored as is, not inverted.
        TrafficStatisticFragment.settings.setBoolean((String) sw.getTag(), sw.isOn());
    }
}
