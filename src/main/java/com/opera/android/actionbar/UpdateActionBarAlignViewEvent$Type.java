package com.opera.android.actionbar;

/**
 * Values carried as alignType by UpdateActionBarAlignViewEvent.
 */
public enum UpdateActionBarAlignViewEvent$Type {
    ALIGN_TO_STARTPAGE_PLACEHOLDER,
    ALIGN_TO_ACTION_BAR,
    UPDATE
}
