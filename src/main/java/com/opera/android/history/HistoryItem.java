/*
 * Handle to one history entry holding its id and type. Title and URL are read from the VM by id on
 * every call, and a missing title comes back as an empty string.
 */
package com.opera.android.history;

import com.opera.android.bream.Bream;

public class HistoryItem {
   private int id;
   private Bream bream;
   private int type;

   public HistoryItem(Bream bream, int id, int type) {
      this.bream = bream;
      this.id = id;
      this.type = type;
   }

   public int getId() {
      return this.id;
   }

   public String getTitle() {
      String title = this.bream.vm.getHistoryTitle(this.id);
      String result = title;
      if(title == null) {
         result = "";
      }

      return result;
   }

   public int getType() {
      return this.type;
   }

   public String getUrl() {
      return this.bream.vm.getHistoryUrl(this.id);
   }
}
