package com.opera.android.custom_views;

import android.widget.SeekBar;

/**
 * A seek bar listener that does nothing, for listeners that want only some of the calls.
 */
public class DefaultOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
