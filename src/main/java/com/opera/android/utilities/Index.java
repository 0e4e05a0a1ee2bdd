package com.opera.android.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A word index of items by a text key (such as a title). A query finds the items whose key has
 * a word that starts with it, ignoring case: "exa" and "site" find "Example site", "ample"
 * does not.
 */
public class Index<T> {

    /**
     * An item found by a query, with the key it was found under.
     */
    public static class Match<T> {
        private final T item;
        private final String key;
        private final int position;
        private final int length;

        Match(T item, String key, int position, int length) {
            this.item = item;
            this.key = key;
            this.position = position;
            this.length = length;
        }

        public T getItem() {
            return item;
        }

        public T getValue() {
            return item;
        }

        public String getKey() {
            return key;
        }

        /**
         * Where in the key the query matched.
         */
        public int getPosition() {
            return position;
        }

        /**
         * The spans of the key that the query matched.
         */
        public List<Range> getRanges() {
            return Collections.singletonList(new Range(position, position + length));
        }
    }

    private static class Entry<T> {
        final String key;
        final String lowerKey;
        final T item;

        Entry(String key, T item) {
            this.key = key;
            this.lowerKey = key.toLowerCase(Locale.getDefault());
            this.item = item;
        }
    }

    private final List<Entry<T>> entries = new ArrayList<Entry<T>>();

    public synchronized void add(String key, T item) {
        if (key != null) {
            entries.add(new Entry<T>(key, item));
        }
    }

    /**
     * Removes every entry of item.
     */
    public synchronized void remove(T item) {
        for (Iterator<Entry<T>> i = entries.iterator(); i.hasNext();) {
            if (i.next().item == item) {
                i.remove();
            }
        }
    }

    public synchronized void clear() {
        entries.clear();
    }

    /**
     * The items whose key has a word starting with query, in the order they were added; none
     * for an empty query.
     */
    public synchronized List<Match<T>> find(String query) {
        List<Match<T>> matches = new ArrayList<Match<T>>();
        if (query == null || query.trim().length() == 0) {
            return matches;
        }
        String q = query.trim().toLowerCase(Locale.getDefault());
        for (Entry<T> e : entries) {
            int pos = wordStart(e.lowerKey, q);
            if (pos >= 0) {
                matches.add(new Match<T>(e.item, e.key, pos, q.length()));
            }
        }
        return matches;
    }

    public List<Match<T>> search(String query) {
        return find(query);
    }

    private static int wordStart(String key, String query) {
        int from = 0;
        while (true) {
            int pos = key.indexOf(query, from);
            if (pos < 0) {
                return -1;
            }
            if (pos == 0 || !Character.isLetterOrDigit(key.charAt(pos - 1))) {
                return pos;
            }
            from = pos + 1;
        }
    }
}
