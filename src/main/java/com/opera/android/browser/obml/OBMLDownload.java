package com.opera.android.browser.obml;

import com.opera.android.downloads.Download;

/**
 * A download that the OBML (server-rendered page) engine hands over. That engine is not part of
 * this build, so no such download is made here; the type only sets these downloads apart.
 */
public abstract class OBMLDownload extends Download {
}
