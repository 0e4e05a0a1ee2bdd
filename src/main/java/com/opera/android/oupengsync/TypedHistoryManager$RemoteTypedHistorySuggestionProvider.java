/*
 * Supplies autocomplete suggestions from typed history. Matching entries from TypedHistoryManager
 * are sorted most recent first and wrapped as suggestions whose score falls with their position.
 */
package com.opera.android.oupengsync;

import com.opera.android.autocomplete.SuggestionProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

class TypedHistoryManager$RemoteTypedHistorySuggestionProvider implements SuggestionProvider {
    final TypedHistoryManager manager;
    private final Comparator comparator;

    TypedHistoryManager$RemoteTypedHistorySuggestionProvider(TypedHistoryManager typedHistoryManager) {
        // most recently visited first
        this.comparator = new Comparator() {
            public int compareByLastVisit(TypedContent first, TypedContent second) {
                // For times 100 (first) and 200 (second) this returns 100, so the entry with time
                // 200 sorts first.
                return second.getLastVisitTime() - first.getLastVisitTime();
            }

            @Override
            public int compare(Object first, Object second) {
                return compareByLastVisit((TypedContent) first, (TypedContent) second);
            }
        };
        this.manager = typedHistoryManager;
    }

    // earlier places score higher, from 1199 down to a floor of 900
    private int getScore(int place) {
        // Example: place 5 scores 294 + 900 = 1194; place 299 and every later place score 900.
        return Math.max(0, 299 - place) + 900;
    }

    @Override
    public List getSuggestions(String prefix) {
        List ret = new LinkedList();
        // An empty prefix returns an empty list without querying the manager.
        if (prefix.length() > 0) {
            List items = this.manager.findMatches(prefix);
            // Sorting changes only this list, since findMatches builds a new one on each call.
            Collections.sort(items, this.comparator);
            int place = 0;
            for (TypedContent item : (List<TypedContent>) items) {
                ret.add(new TypedHistoryManager$TypedHistorySuggestion(item, getScore(place)));
                place++;
            }
        }
        return ret;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
