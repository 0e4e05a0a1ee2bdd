package com.opera.android.downloads;

/**
 * A new Download starts in COMPLETED. setStatus posts an event only on change.
 */
public enum Download$Status {
    NOT_START,
    IN_PROGRESS,
    PAUSED,
    FAILED,
    FILE_BROKEN,
    COMPLETED
}
