package com.opera.android.actionbar;

/**
 * Event carrying the alignment the action bar view should take.
 */
public class UpdateActionBarAlignViewEvent {
    public final UpdateActionBarAlignViewEvent$Type alignType;

    public UpdateActionBarAlignViewEvent(UpdateActionBarAlignViewEvent$Type alignType) {
        this.alignType = alignType;
    }
}
