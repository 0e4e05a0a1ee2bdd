/*
 * Result of one feedback upload: the submission's click time and whether the server answered with
 * status 200.
 */
package com.opera.android.feedback;

import com.opera.android.ThreadEventDispatcher;

@ThreadEventDispatcher.ThreadObject
public class FeedbackSendEvent {
   public final long timestamp;
   public final boolean success;

   public FeedbackSendEvent(long timestamp, boolean success) {
      this.timestamp = timestamp;
      this.success = success;
   }
}
