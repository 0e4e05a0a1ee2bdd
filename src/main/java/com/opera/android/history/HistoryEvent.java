/*
 * Immutable record of one history change: its type, position, URL and item. An assertion requires
 * a removal to carry no item.
 */
package com.opera.android.history;

public class HistoryEvent {
   public enum Type {
      ADD,
      REMOVE;
   }

   public final HistoryEvent.Type type;
   public final int position;
   public final String url;
   public final HistoryItem item;

   public HistoryEvent(HistoryEvent.Type type, int position, String url, HistoryItem item) {
      this.type = type;
      this.position = position;
      this.url = url;
      this.item = item;

      assert type != HistoryEvent.Type.REMOVE || item == null;

   }
}
