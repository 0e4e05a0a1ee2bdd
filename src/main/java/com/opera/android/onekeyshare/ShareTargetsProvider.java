/*
 * A singleton holding a fixed list of share targets ("sina", "qq", "renren"), built once when the
 * class loads. Lookup by key is a linear scan, and getTargets returns the list itself, so callers
 * see the targets in the order they were added. TargetImpl implements Target; it gives each
 * instance a sequential id and loads its two icons lazily.
 */
package com.opera.android.onekeyshare;

import android.graphics.drawable.Drawable;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.ArrayList;

public class ShareTargetsProvider {

    /**
     * Built when the class loads; its titles come from SystemUtil.getContext(), so the context
     * must be ready before first use.
     */
    private static ShareTargetsProvider instance = new ShareTargetsProvider();
    private final ArrayList targets = new ArrayList();

    private ShareTargetsProvider() {
        initTargets();
    }

    public static ShareTargetsProvider getInstance() {
        return instance;
    }

    private void initTargets() {
        // The last argument becomes the limit returned by getLimit; "qq" gets Integer.MAX_VALUE,
        // the same as TargetImpl's default.
        TargetImpl target = TargetImpl.create("sina", SystemUtil.getContext().getResources().getString(R.string.share_target_name_sina_weibo),
                null, null,
                R.drawable.share_sina_weibo_selected, R.drawable.share_sina_weibo_unselected,
                140);
        targets.add(target);
        target = TargetImpl.create("qq", SystemUtil.getContext().getResources().getString(R.string.share_target_name_qzone),
                null, null,
                R.drawable.share_qzone_selected, R.drawable.share_qzone_unselected,
                Integer.MAX_VALUE);
        targets.add(target);
        target = TargetImpl.create("renren", SystemUtil.getContext().getResources().getString(R.string.share_target_name_renren),
                null, null,
                R.drawable.share_renren_selected, R.drawable.share_renren_unselected,
                185);
        targets.add(target);
    }

    /**
     * True only for keys in the list, so "weixin" and "timeline" need their own handling in
     * describeTargets.
     */
    public boolean hasTarget(String key) {
        return findTarget(key) != null;
    }

    /**
     * Returns the first target whose key equals the given key, or null; a null key also gives
     * null.
     */
    public Target findTarget(String key) {
        for (Object target : targets) {
            Target ret = (Target) target;
            if (ret.getKey().equals(key)) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes affect every later lookup.
     */
    public final ArrayList getTargets() {
        return targets;
    }

    public interface Target
    {

        public abstract int getId();

        public abstract Drawable getIcon(boolean flag);

        public abstract String getKey();

        public abstract String getTitle();

        public abstract int getLimit();
    }

    static class TargetImpl
        implements Target
    {

        /**
         * Shared by all instances and incremented on each construction, so the targets built in
         * initTargets get ids 1, 2 and 3.
         */
        private static int idCounter = 0;
        String key;
        String title;
        int selectedIconRes;
        int unselectedIconRes;
        Drawable selectedIcon;
        Drawable unselectedIcon;
        int limit = Integer.MAX_VALUE;
        private final int id = ++idCounter;

        private TargetImpl()
        {
        }

        // the two String arguments are not used
        public static TargetImpl create(String key, String title, String selectedIconName, String unselectedIconName,
                                                             int selectedIconRes, int unselectedIconRes, int limit)
        {
            TargetImpl impl = new TargetImpl();
            impl.key = key;
            impl.title = title;
            impl.selectedIconRes = selectedIconRes;
            impl.unselectedIconRes = unselectedIconRes;
            impl.limit = limit;
            return impl;
        }

        @Override
        public int getId()
        {
            return id;
        }

        @Override
        public Drawable getIcon(boolean flag)
        {
            // Each icon is loaded from its resource on first request and then cached; true returns
            // the selected icon.
            if (flag)
            {
                if (selectedIcon == null)
                    selectedIcon = SystemUtil.getContext().getResources().getDrawable(selectedIconRes);
                return selectedIcon;
            }
            if (unselectedIcon == null)
                unselectedIcon = SystemUtil.getContext().getResources().getDrawable(unselectedIconRes);
            return unselectedIcon;
        }

        @Override
        public String getKey()
        {
            return key;
        }

        @Override
        public String getTitle()
        {
            return title;
        }

        @Override
        public int getLimit()
        {
            return limit;
        }
    }
}
