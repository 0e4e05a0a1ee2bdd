package com.opera.android.feedback;

import com.opera.android.ConnectivityChangedEvent;

class FeedbackManager$EventHandler {
   final FeedbackManager manager;

   FeedbackManager$EventHandler(FeedbackManager manager) {
      this.manager = manager;
   }

   public void onConnectivityChanged(ConnectivityChangedEvent event) {
      if(event.connected && this.manager.pendingFeedbacks.size() > 0) {
         this.manager.retryPending();
      }

   }
}
