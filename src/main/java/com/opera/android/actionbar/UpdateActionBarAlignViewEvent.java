/*
 * Event carrying how the action bar's alignment view should be updated, chosen from three types.
 */
package com.opera.android.actionbar;

public class UpdateActionBarAlignViewEvent {
    public final Type alignType;

    public UpdateActionBarAlignViewEvent(Type alignType) {
        this.alignType = alignType;
    }

    public enum Type {
        ALIGN_TO_STARTPAGE_PLACEHOLDER,
        ALIGN_TO_ACTION_BAR,
        UPDATE
    }
}
