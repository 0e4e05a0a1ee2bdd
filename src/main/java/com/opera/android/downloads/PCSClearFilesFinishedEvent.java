/*
 * Immutable event carrying one success flag, set once in its package-private constructor.
 */
package com.opera.android.downloads;

class PCSClearFilesFinishedEvent
{
    final boolean success;

    PCSClearFilesFinishedEvent(boolean success)
    {
        this.success = success;
    }
}
