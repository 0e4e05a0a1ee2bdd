/*
 * Contract for one share destination: its display data, backing ResolveInfo, priority and launch
 * action. The nested comparator puts higher priorities first, which the favourite queue in
 * ShareGridAdapter relies on.
 */
package unnamed;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Comparator;

public interface ShareTarget {
    public Drawable getIcon();

    public CharSequence getLabel();

    public ResolveInfo getResolveInfo();

    public int getPriority();

    public void launch(Bundle args);

    public boolean isFavorite();

    public boolean isRecordable();

    public static class ShareTargetComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return comparePriority((ShareTarget) first, (ShareTarget)second);
        }

        public int comparePriority(ShareTarget target1, ShareTarget target2) {
            // Subtraction gives descending order: priorities 95 and 90 compare to 90 - 95 = -5, so
            // the 95 target sorts first.
            return target2.getPriority() - target1.getPriority();
        }
    }
}
