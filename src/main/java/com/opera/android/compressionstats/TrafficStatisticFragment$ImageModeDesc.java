package com.opera.android.compressionstats;

import android.graphics.drawable.Drawable;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

/**
 * Slider ranges, upper bound exclusive: LOW 0 to 32, MEDIUM 33 to 65, HIGH 66 to 100. The max of
 * 101 lets 100 count as HIGH. The default positions 0, 50 and 100 are the values $5 maps back to
 * modes.
 */
enum TrafficStatisticFragment$ImageModeDesc {
    LOW(SettingsManager.ImageMode.LOW, R.string.image_low, R.string.image_quality_low_desc, R.drawable.image_quality_low, 0, 33, 0),
    MEDIUM(SettingsManager.ImageMode.MEDIUM, R.string.image_medium, R.string.image_quality_medium_desc, R.drawable.image_quality_medium, 33, 66, 50),
    HIGH(SettingsManager.ImageMode.HIGH, R.string.image_high, R.string.image_quality_high_desc, R.drawable.image_quality_high, 66, 101, 100);

    private final SettingsManager.ImageMode mode;
    private final String title;
    private final String description;
    private final Drawable drawable;
    private final int minProgress;
    private final int maxProgress;
    private final int defaultProgress;

    TrafficStatisticFragment$ImageModeDesc(SettingsManager.ImageMode m, int titleId, int descId, int imageId, int min, int max, int defaultProgress) {
        this.mode = m;
        // Text and drawables are loaded once, when the enum initialises, from the static
        // resources.
        this.title = TrafficStatisticFragment.resources.getString(titleId);
        this.description = TrafficStatisticFragment.resources.getString(descId);
        this.drawable = TrafficStatisticFragment.resources.getDrawable(imageId);
        this.minProgress = min;
        this.maxProgress = max;
        this.defaultProgress = defaultProgress;
    }

    static TrafficStatisticFragment$ImageModeDesc forProgress(int progress) {
        for (TrafficStatisticFragment$ImageModeDesc each : values()) {
            if (each.covers(progress)) {
                return each;
            }
        }
        // Progress outside 0 to 100 falls back to MEDIUM.
        return MEDIUM;
    }

    static TrafficStatisticFragment$ImageModeDesc forCurrentMode() {
        SettingsManager.ImageMode m = TrafficStatisticFragment.settings.getImageMode();
        for (TrafficStatisticFragment$ImageModeDesc each : values()) {
            if (each.getMode() == m) {
                return each;
            }
        }
        // MEDIUM is also used when the stored mode matches no constant.
        return MEDIUM;
    }

    static String currentTitle() {
        return forCurrentMode().getTitle();
    }

    SettingsManager.ImageMode getMode() {
        return this.mode;
    }

    boolean covers(int progress) {
        return this.minProgress <= progress && progress < this.maxProgress;
    }

    String getTitle() {
        return this.title;
    }

    String getDescription() {
        return this.description;
    }

    Drawable getDrawable() {
        return this.drawable;
    }

    int getDefaultProgress() {
        return this.defaultProgress;
    }
}
