package com.opera.android.compressionstats;

import android.content.DialogInterface;
import android.widget.SeekBar;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

class TrafficStatisticFragment$5 implements DialogInterface.OnClickListener {
    final TrafficStatisticFragment fragment;

    TrafficStatisticFragment$5(TrafficStatisticFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SeekBar seekBar = (SeekBar) this.fragment.imageQualityDialog.findViewById(R.id.slider);
        int progress = seekBar.getProgress();
        // The mode whose range covers the progress, as the preview shows it, also for a value
        // left between snap points.
        SettingsManager.ImageMode m = TrafficStatisticFragment$ImageModeDesc.forProgress(progress).getMode();
        TrafficStatisticFragment.settings.setImageMode(m);
        this.fragment.imageQualityText.setText(TrafficStatisticFragment$ImageModeDesc.currentTitle());
        dialog.dismiss();
    }
}
