package com.opera.android.feedback;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FeedbackManager$RetryAsyncTask extends AsyncTask {
   final FeedbackManager manager;

   FeedbackManager$RetryAsyncTask(FeedbackManager manager) {
      this.manager = manager;
   }

   protected Map retryAll(FeedbackManager$Param... params) {
      Map newmap = new HashMap();
      Iterator iter = params[0].map.entrySet().iterator();

      while(iter.hasNext()) {
         Map.Entry entry = (Map.Entry)iter.next();
         boolean isSuccess = this.manager.upload((List)entry.getKey(), ((Integer)entry.getValue()).intValue(), params[0].timestamp);
         if(!isSuccess && ((Integer)entry.getValue()).intValue() > 0) {
            newmap.put(entry.getKey(), Integer.valueOf(((Integer)entry.getValue()).intValue() - 1));
         }
      }

      return newmap;
   }

   protected void onRetryComplete(Map map) {
      this.manager.pendingFeedbacks.putAll(map);
      this.manager.saveFeedbacks();
      this.manager.retryTask = null;
   }

   @Override
   protected Object doInBackground(Object[] arg) {
      return this.retryAll((FeedbackManager$Param[])arg);
   }

   @Override
   protected void onPostExecute(Object result) {
      this.onRetryComplete((Map)result);
   }
}
