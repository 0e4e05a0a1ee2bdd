/*
 * Pairs a captured bitmap with the file name it was taken for, carried from capture to the worker.
 */
package com.opera.android.startpage;

import android.graphics.Bitmap;

class StartPageScreenShotSaver$ScreenShotInfo {

    public StartPageScreenShotSaver$ScreenShotInfo(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }

    public String url;
    public Bitmap bitmap;
}
