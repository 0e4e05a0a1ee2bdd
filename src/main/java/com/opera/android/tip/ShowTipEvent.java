/*
 * Plain mutable holder for a tip's type, duration and priority.
 */
package com.opera.android.tip;

public class ShowTipEvent {
    public int duration;
    public Tip.Type type;
    public int priority;
}
