/*
 * Maps each resolved activity to a ShareTarget subclass and a priority by its class name. Two
 * com.tencent.mm activities, the mobileqq and qzonex activities, a com.sina.weibo composer, and
 * known SMS and email composers each get their own type. Everything else becomes a
 * ShortUrlShareTarget, and a null ResolveInfo yields the more tile.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ResolveInfo;

public class ShareTargetFactory {
    /**
     * These priorities set the favourite ordering: 95 for ShareImgUI, 90 for the timeline, then
     * 85, 80 and 60, and 50 for any unlisted activity.
     */
    private int priorityOf(String activityName) {
        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName)) {
            return 90;
        } else if ("com.tencent.mm.ui.tools.ShareImgUI".equals(activityName)) {
            return 95;
        } else if ("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)) {
            return 85;
        } else if ("com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(activityName)) {
            return 80;
        } else if ("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName)) {
            return 60;
        }

        return 50;
    }

    public ShareTarget createTarget(Context context, ResolveInfo info) {
        if (info == null) {
            return new MoreShareTarget(context, 10);
        }

        String activityName = info.activityInfo.name;
        // priorityOf looks at the class name only, so an activity named JumpActivity from another
        // package still gets 85 but falls through to the later branches below.
        int priority = priorityOf(activityName);

        if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(activityName)
                || "com.tencent.mm.ui.tools.ShareImgUI".equals(activityName)) {
            return new WeChatShareTarget(context, info, priority);
        } else if (("com.tencent.mobileqq.activity.JumpActivity".equals(activityName)
                    && "com.tencent.mobileqq".equals(info.activityInfo.packageName))
                    || "com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(activityName)) {
            return new QqShareTarget(context, info, priority);
        } else if ("com.sina.weibo.composerinde.ComposerDispatchActivity".equals(activityName)) {
            return new WeiboShareTarget(context, info, priority);
        } else if (ShareUtils.isComposeActivity(activityName)) {
            return new ResolveInfoItem(context, info, priority);
        }

        return new ShortUrlShareTarget(context, info, priority);
    }
}
