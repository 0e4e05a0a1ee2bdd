package com.opera.android.plugin;

import android.content.Context;

/**
 * An entry of the plugin centre: its id, kind, texts and icon, whether it is installed, and the
 * action that opens it and the one that clears its data.
 */
public interface Plugin {
    String getId();

    int getType();

    /**
     * The icon for a place in the UI (1 the list, 2 the detail page): a drawable resource id, a
     * Drawable or null.
     */
    Object getIcon(int type);

    String getTitle();

    String getDescription();

    boolean isHidden();

    String getHelpUrl();

    String getStatus();

    String getVersion();

    boolean hasAction();

    String getActionLabel();

    String getActionUrl();

    boolean hasRemoveAction();

    void runRemoveAction();

    void runAction();

    void loadInfo(Context context);

    boolean isInstalled();
}
