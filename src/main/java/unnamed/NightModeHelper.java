/*
 * Pushes a night mode flag through a view tree. applyNightMode calls setNightMode on each
 * NightModeListener, then recurses depth-first into every child of a ViewGroup, so one call on a
 * root updates all descendants.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.R;

public class NightModeHelper {

    public static final int nightModeState[] = {R.attr.night_mode};

    public static void applyNightMode(View v, boolean nightMode) {
        if (v instanceof NightModeListener) {
            ((NightModeListener) v).setNightMode(nightMode);
        }

        if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i++) {
                applyNightMode(vg.getChildAt(i), nightMode);
            }
        }
    }
}
