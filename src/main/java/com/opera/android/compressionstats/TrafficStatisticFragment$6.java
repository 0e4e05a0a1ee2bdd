package com.opera.android.compressionstats;

import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.android.custom_views.DefaultOnSeekBarChangeListener;

class TrafficStatisticFragment$6 extends DefaultOnSeekBarChangeListener {
    final TrafficStatisticFragment fragment;
    final SeekBar seekBar;
    final TextView descView;
    final ImageView imageView;

    TrafficStatisticFragment$6(TrafficStatisticFragment fragment, SeekBar seekBar, TextView textView, ImageView imageView) {
        this.fragment = fragment;
        this.seekBar = seekBar;
        this.descView = textView;
        this.imageView = imageView;
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
        // Only user drags change the preview. setProgress calls made when opening or snapping do
        // not reach this branch.
        if (fromUser) {
            TrafficStatisticFragment$ImageModeDesc iqd = TrafficStatisticFragment$ImageModeDesc.forProgress(progress);
            this.descView.setText(iqd.getDescription());
            this.imageView.setImageDrawable(iqd.getDrawable());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        // snap the slider to the position of the chosen mode
        this.seekBar.setProgress(TrafficStatisticFragment$ImageModeDesc.forProgress(this.seekBar.getProgress()).getDefaultProgress());
    }
}
