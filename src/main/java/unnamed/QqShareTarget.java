/*
 * A text share target that swaps in bundled icons and type names for two recognised activities,
 * and otherwise falls back to the inherited values.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.tencent.mtt.R;

public class QqShareTarget extends TextShareTarget {
    public QqShareTarget(Context context, ResolveInfo info, int priority) {
        super(context, info, priority);
    }

    @Override
    public Drawable getIcon() {
        // JumpActivity matches only when it also comes from the com.tencent.mobileqq package, the
        // same test ShareTargetFactory uses; the qzonex activity is matched by class name alone.
        if ("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)
                && "com.tencent.mobileqq".equals(packageName)) {
            return context.getResources().getDrawable(R.drawable.qq_friend);
        } else if ("com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(activityName)) {
            return context.getResources().getDrawable(R.drawable.qq_qzone);
        }

        return super.getIcon();
    }

    @Override
    protected String getTypeName() {
        // Uses the same two activity checks as getIcon, so the icon and the type name always stay
        // in step.
        if ("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)
                && "com.tencent.mobileqq".equals(packageName)) {
            return "qq";
        } else if ("com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(activityName)) {
            return "Qzone";
        }

        return super.getTypeName();
    }
}
