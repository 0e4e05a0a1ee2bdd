package com.opera.android.downloads;

/* package private */class LongClickOnLocalDownloadItemEvent
{
}
