/*
 * Section header row; today is true only for entry id -1.
 */
package com.opera.android.history;

class DrarinoHistorySection extends DrarinoHistoryEntry {
    boolean today;
    DrarinoHistorySection(int entryId) {
        super(entryId, EntryType.SECTION);
        this.today = entryId == -1;
    }
}
