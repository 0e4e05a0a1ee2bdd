package com.opera.android;

/**
 * A click (or a held repeat) on the page up and page down buttons of the paging mode. toEdge
 * asks for the top or the bottom of the page instead of one screen.
 */
public class PagingEvent {
    public final boolean toEdge;
    public final boolean down;
    public final boolean repeated;

    public PagingEvent(boolean toEdge, boolean down, boolean repeated) {
        this.toEdge = toEdge;
        this.down = down;
        this.repeated = repeated;
    }
}
