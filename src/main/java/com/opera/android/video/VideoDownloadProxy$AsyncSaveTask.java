package com.opera.android.video;

import android.os.AsyncTask;

/**
 * Writes the URL snapshot off the main thread. onPostExecute runs on the main thread and clears
 * proxy.saveTask, which allows the next save.
 */
class VideoDownloadProxy$AsyncSaveTask extends AsyncTask {
    final VideoDownloadProxy proxy;

    VideoDownloadProxy$AsyncSaveTask(VideoDownloadProxy proxy)
    {
        super();
        this.proxy = proxy;
        return;
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
        return this.saveInBackground(((String[]) params));
    }

    @Override
    protected void onPostExecute(Object result)
    {
        this.onSaved(((Void) result));
        return;
    }

    protected Void saveInBackground(String... urls)
    {
        VideoDownloadProxy.saveState(this.proxy, urls);
        return null;
    }

    protected void onSaved(Void result)
    {
        // Until this runs, saveRunnable keeps postponing itself by 5000 ms.
        this.proxy.saveTask = null;
        return;
    }
}
