package com.opera.android.onekeyshare;

import android.graphics.drawable.Drawable;

import com.opera.android.utilities.SystemUtil;

class ShareTargetsProvider$TargetImpl
    implements ShareTargetsProvider$Target
{

    /**
     * Ids start at 1 and follow creation order, so the three provider targets get 1, 2 and 3.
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

    private ShareTargetsProvider$TargetImpl()
    {
    }

    // the two String arguments are not used
    public static ShareTargetsProvider$TargetImpl create(String key, String title, String selectedIconName, String unselectedIconName,
                                                         int selectedIconRes, int unselectedIconRes, int limit)
    {
        ShareTargetsProvider$TargetImpl impl = new ShareTargetsProvider$TargetImpl();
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

    /**
     * Each drawable is loaded on its first request and cached per state, so later calls return the
     * same instance.
     */
    @Override
    public Drawable getIcon(boolean flag)
    {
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
