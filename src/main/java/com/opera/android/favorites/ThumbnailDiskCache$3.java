/*
 * Background task that loads one thumbnail through its own load method, passing true, using the
 * application resources, so the file is produced off the main thread.
 */
package com.opera.android.favorites;

import android.os.AsyncTask;

import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ThumbnailProvider$Thumbnail;

class ThumbnailDiskCache$3 extends AsyncTask<Void, Void, Void> {
    ThumbnailDiskCache$3(ThumbnailDiskCache cache, ThumbnailProvider$Thumbnail thumbnail) {
        super();
        this.cache = cache;
        this.thumbnail = thumbnail;
    }

    @Override
    public Void doInBackground(Void... params) {
        this.thumbnail.load(SystemUtil.getApplicationContext().getResources(), true);
        return null;
    }

    final ThumbnailProvider$Thumbnail thumbnail;
    final ThumbnailDiskCache cache;

}
