/*
 * Base for bookmark providers that rank raw matches. Subclasses supply an ordering and a duplicate
 * test. getTopUnique sorts a copy of the matches and keeps, in order, the first max items that
 * duplicate none already kept.
 */
package com.opera.android.autocomplete;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class BookmarkComparator
{

    abstract protected boolean isDuplicate(Object suggestionA, Object suggestionB);

    abstract protected Comparator getComparator();

    /**
     * Each candidate is checked against every kept result. With max at 0 or below the size check
     * never hits, so all unique items are returned.
     */
    protected List getTopUnique(List looseSuggestions, int max)
    {
        List<Object> bests = new LinkedList<Object>();

        // Throw in all match results and have them sorted.
        for (Object match : looseSuggestions)
        {
            bests.add(match);
        }
        Collections.sort(bests, getComparator());

        // "Remove" duplicates and cut at |max| best matches.
        List results = new LinkedList();
        Iterator it = bests.iterator();

        while (it.hasNext())
        {
            Object potentialBest = it.next();
            boolean add = true;

            for (Object best : results)
            {
                if (isDuplicate(best, potentialBest))
                {
                    add = false;
                    break;
                }
            }

            if (add)
            {
                results.add(potentialBest);
                if (results.size() == max)
                {
                    break;
                }
            }
        }

        return results;
    }
}
