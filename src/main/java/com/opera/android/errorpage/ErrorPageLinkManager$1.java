package com.opera.android.errorpage;

class ErrorPageLinkManager$1 implements Runnable {
   final ErrorPageLinkManager manager;

   ErrorPageLinkManager$1(ErrorPageLinkManager manager) {
       this.manager = manager;
   }

   @Override
   public void run() {
       manager.applyPendingItems();
       // Tells a pending cache load that pushed content is already in place.
       manager.loaded = true;
   }
}
