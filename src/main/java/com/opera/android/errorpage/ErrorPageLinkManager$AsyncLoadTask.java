package com.opera.android.errorpage;

import android.os.AsyncTask;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;

class ErrorPageLinkManager$AsyncLoadTask extends AsyncTask {
   final ErrorPageLinkManager manager;

   // Reads the cached links; if that fails, restores the pushed content and reads it once more.
   protected Boolean loadInBackground(Void... params) {
       // Pushed content has already been applied, so the cache is not read.
       if (manager.loaded) return false;
       boolean succeeded = manager.loadFromCache();
       // A true result means the default content was restored, so a second read can succeed.
       if (!succeeded && DrarinoPushedContentManager.getInstance().deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.ERROR_PAGE_LINKS)) {
           return manager.loadFromCache();
       }
       return succeeded;
   }

   protected void applyLoadResult(Boolean result) {
       // Checked again because content may have been pushed while the cache was being read.
       if (!manager.loaded && result) {
           manager.applyPendingItems();
       }
   }

   @Override
   protected Object doInBackground(Object[] params) {
       return loadInBackground((Void[]) params);
   }

   @Override
   protected void onPostExecute(Object result) {
       applyLoadResult((Boolean) result);
   }

   ErrorPageLinkManager$AsyncLoadTask(ErrorPageLinkManager manager) {
       this.manager = manager;
   }
}
