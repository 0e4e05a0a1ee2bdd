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
        SettingsManager.ImageMode m;
        // Only exact 100 and 50 give HIGH and MEDIUM; any other progress becomes LOW. Snapping
        // normally leaves the slider at 0, 50 or 100.
        if (progress == 100) {
            m = SettingsManager.ImageMode.HIGH;
        } else if (progress == 50) {
            m = SettingsManager.ImageMode.MEDIUM;
        } else {
            m = SettingsManager.ImageMode.LOW;
        }
        TrafficStatisticFragment.settings.setImageMode(m);
        this.fragment.imageQualityText.setText(TrafficStatisticFragment$ImageModeDesc.currentTitle());
        dialog.dismiss();
    }
}
