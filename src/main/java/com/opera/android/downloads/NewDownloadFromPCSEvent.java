package com.opera.android.downloads;

/**
 * Event indicating that a new Download from PCS is started
 */
/* package private */class NewDownloadFromPCSEvent
{
}
