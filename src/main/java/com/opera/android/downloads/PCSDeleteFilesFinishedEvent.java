/*
 * Pairs a final success flag with a raw List, which is stored by reference as given.
 */
package com.opera.android.downloads;

import java.util.List;

class PCSDeleteFilesFinishedEvent
{
    final boolean success;
    final List files;

    PCSDeleteFilesFinishedEvent(boolean success, List files)
    {
        this.success = success;
        this.files = files;
    }
}
