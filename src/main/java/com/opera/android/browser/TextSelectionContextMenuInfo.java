package com.opera.android.browser;

/**
 * The selection that TextSelectionContextMenu is opened for.
 */
public interface TextSelectionContextMenuInfo extends ContextMenuInfo {
}
