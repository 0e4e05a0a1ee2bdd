package com.opera.android.onekeyshare;

import android.graphics.drawable.Drawable;

/**
 * A share destination identified by a string key. getIcon(true) returns the selected icon.
 */
public interface ShareTargetsProvider$Target
{

    public abstract int getId();

    public abstract Drawable getIcon(boolean flag);

    public abstract String getKey();

    public abstract String getTitle();

    public abstract int getLimit();
}
