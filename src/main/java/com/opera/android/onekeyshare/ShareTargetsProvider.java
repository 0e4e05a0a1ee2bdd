package com.opera.android.onekeyshare;

import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.ArrayList;

/**
 * Singleton holding the fixed list of share targets. It is built when the class is first used, so
 * the application context must already be available.
 */
public class ShareTargetsProvider {

    private static ShareTargetsProvider instance = new ShareTargetsProvider();
    private final ArrayList targets = new ArrayList();

    private ShareTargetsProvider() {
        initTargets();
    }

    public static ShareTargetsProvider getInstance() {
        return instance;
    }

    /**
     * The order here sets the button order in share settings. The last argument is each target's
     * limit.
     */
    private void initTargets() {
        ShareTargetsProvider$TargetImpl target = ShareTargetsProvider$TargetImpl.create("sina", SystemUtil.getContext().getResources().getString(R.string.share_target_name_sina_weibo),
                null, null,
                R.drawable.share_sina_weibo_selected, R.drawable.share_sina_weibo_unselected,
                140);
        targets.add(target);
        target = ShareTargetsProvider$TargetImpl.create("qq", SystemUtil.getContext().getResources().getString(R.string.share_target_name_qzone),
                null, null,
                R.drawable.share_qzone_selected, R.drawable.share_qzone_unselected,
                Integer.MAX_VALUE);
        targets.add(target);
        target = ShareTargetsProvider$TargetImpl.create("renren", SystemUtil.getContext().getResources().getString(R.string.share_target_name_renren),
                null, null,
                R.drawable.share_renren_selected, R.drawable.share_renren_unselected,
                185);
        targets.add(target);
    }

    public boolean hasTarget(String key) {
        return findTarget(key) != null;
    }

    /**
     * Linear search by key that returns null when no target matches. A null key never matches.
     */
    public ShareTargetsProvider$Target findTarget(String key) {
        for (Object target : targets) {
            ShareTargetsProvider$Target ret = (ShareTargetsProvider$Target) target;
            if (ret.getKey().equals(key)) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final ArrayList getTargets() {
        return targets;
    }
}
