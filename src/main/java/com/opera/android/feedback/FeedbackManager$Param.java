package com.opera.android.feedback;

import java.util.Map;

class FeedbackManager$Param {
   public final Map map;
   public final long timestamp;

   FeedbackManager$Param(Map map, long timestamp) {
      this.map = map;
      this.timestamp = timestamp;
   }
}
