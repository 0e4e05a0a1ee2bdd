/*
 * Immutable value holding one fromSite flag, fixed at construction.
 */
package com.opera.android.history;

class HistoryItemRemovedEvent {
   public final boolean fromSite;

   public HistoryItemRemovedEvent(boolean fromSite) {
      this.fromSite = fromSite;
   }
}
