/*
 * Immutable value holding one site id, fixed at construction.
 */
package com.opera.android.history;

class HistoryItemRemovedBySiteEvent {
   final int siteId;

   public HistoryItemRemovedBySiteEvent(int siteId) {
      this.siteId = siteId;
   }
}
