/*
 * Implements every SeekBar.OnSeekBarChangeListener callback as an empty method, so seek events can
 * be ignored or only some callbacks overridden.
 */
package unnamed;

import android.widget.SeekBar;

public class NoOpSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}
}
