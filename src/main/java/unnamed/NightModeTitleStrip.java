/*
 * Title strip that swaps its title and underline colors between day and night resources only when
 * the night flag actually changes.
 */
package unnamed;

import com.tencent.mtt.R;

public class NightModeTitleStrip extends NightThemedView {
    @Override
    public void setNightMode(boolean nightMode) {
        // Checked before the super call, against the value held on entry.
        boolean nightModeChanged = nightMode != this.nightMode;
        super.setNightMode(nightMode);
        if (nightModeChanged) {
            setTitleColor(nightMode ? getResources().getColor(R.color.pager_title_color_night_mode) :
                    getResources().getColor(R.color.pager_title_color));
            setUnderlineColor(nightMode ? R.color.underline_color_red_in_night_mode : R.color.underline_color_red);
        }
    }
}
