package com.opera.android;

/**
 * Keys for addToGroup and flushGroup. Main is the only group.
 */
public enum ThreadEventDispatcher$Group
{
    Main
}
