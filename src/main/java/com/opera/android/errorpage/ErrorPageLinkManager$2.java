package com.opera.android.errorpage;

import com.opera.android.DelayedInitializationManager;

class ErrorPageLinkManager$2 extends DelayedInitializationManager.Task {
   final ErrorPageLinkManager manager;

   @Override
   public void run() {
       // Runs the cache read off the main thread once delayed initialization reaches this task
       // type.
       new ErrorPageLinkManager$AsyncLoadTask(manager).execute(new Void[0]);
   }

   ErrorPageLinkManager$2(ErrorPageLinkManager manager, DelayedInitializationManager.TaskType type) {
       super(type);
       this.manager = manager;
   }
}
