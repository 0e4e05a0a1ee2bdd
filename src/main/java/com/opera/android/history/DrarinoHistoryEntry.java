/*
 * Base for rows of the history list. Each entry keeps its id and kind, and fixes its display title
 * once, in the constructor: items take it from Bream.instance.api, and sections take it from
 * string resources.
 */
package com.opera.android.history;

import com.opera.android.bream.Bream;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

abstract class DrarinoHistoryEntry {
    final int entryId;
    final EntryType type;
    final String title;

    DrarinoHistoryEntry(int entryId, EntryType type) {
        this.entryId = entryId;
        this.type = type;
        // The title is final and set only here, so a later change to the stored history title does
        // not reach an existing entry.
        if (type == EntryType.ITEM) {
            title = Bream.instance.api.getHistoryTitle(entryId);
        } else {
            // section ids: -1 is today, -2 is yesterday, anything else is earlier
            if (entryId == -1) {
                title = SystemUtil.getActivity().getResources().getString(R.string.history_section_today);
            } else if (entryId == -2) {
                title = SystemUtil.getActivity().getResources().getString(R.string.history_section_yesterday);
            } else {
                title = SystemUtil.getActivity().getResources().getString(R.string.history_section_earlier);
            }
        }
    }

    enum EntryType {
        SECTION,
        ITEM
    }

}
