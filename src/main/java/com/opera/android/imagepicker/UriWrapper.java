/*
 * Where one image lives: the Uri given to activities, the final Uri for the listener, and cleanup.
 */
package com.opera.android.imagepicker;

import android.net.Uri;

abstract class UriWrapper {
    abstract Uri getUri();
    abstract Uri getResultUri();
    abstract void cleanup();
}
