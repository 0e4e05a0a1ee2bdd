package com.opera.android.adfilter;

import android.os.AsyncTask;

/**
 * Loads the filter list off the UI thread, holding AdFilterManager.instance so it cannot overlap
 * onContentUpdated.
 */
class AdFilterManager$AsyncLoadTask extends AsyncTask {
    final AdFilterManager manager;

    AdFilterManager$AsyncLoadTask(AdFilterManager adFilterManager) {
        super();
        this.manager = adFilterManager;
    }

    /**
     * The result is ignored. A failed load leaves needsReload set for the next attempt.
     */
    protected void onLoadComplete(Boolean result) {
    }

    protected Boolean doInBackgroundLoad(Void... params) {
        Boolean loadFilterListFromStorage;
        synchronized (AdFilterManager.instance) {
            loadFilterListFromStorage = AdFilterManager.instance.loadFilterListFromStorage();
        }
        return loadFilterListFromStorage;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return doInBackgroundLoad((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        onLoadComplete((Boolean) result);
    }
}
