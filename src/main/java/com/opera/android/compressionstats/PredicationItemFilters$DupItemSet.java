package com.opera.android.compressionstats;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An auxiliary set of duplicate whitelist items.
 */
class PredicationItemFilters$DupItemSet {
    private List items;
    final PredicationItemFilters filters;

    public PredicationItemFilters$DupItemSet(PredicationItemFilters filters, PredicationItemFilters$WhiteListItem first) {
        this.filters = filters;
        items = new ArrayList();
        add(first);
    }

    /**
     * Lookup for traffic data items
     *
     * @param dataItems
     *            a list of traffic data items to consult with whitelist
     *            items.
     * @return a list of matching (skip) items.
     */
    private List findMatches(List dataItems) {
        // Yields at most one data item per set item.
        List result = new ArrayList();
        for (Object it : items) {
            PredicationItemFilters$WhiteListItem item = (PredicationItemFilters$WhiteListItem) it;
            String host = item.host;
            int index = -1;
            Iterator dataItemIt = dataItems.iterator();
            while (dataItemIt.hasNext()) {
                TrafficPredicationEngine.TrafficDataItem trafficDataItem = (TrafficPredicationEngine.TrafficDataItem) dataItemIt.next();
                // Every data item must have a non-null host. The last data item whose host equals
                // the set item's host determines the index.
                index = trafficDataItem.host.equals(host) ? dataItems.indexOf(trafficDataItem) : index;
            }

            if (index != -1) {
                result.add(dataItems.get(index));
            }
        }

        return result;
    }

    /**
     * Permits additions of items to given dup set.
     *
     * @param item
     *            an item found in the whitelist.
     */
    public void add(PredicationItemFilters$WhiteListItem item) {
        items.add(item);
    }

    /**
     * Removes matched data items from the traffic data list if more than
     * one item of given dup set is present, and adds the first set item in
     * their place.
     *
     * @param dataItems
     *            the list of data items in which to lookup for matches,
     *            dependent on membership of multiple items to given dup set.
     */
    public void removeMatches(List dataItems) {
        List matches = findMatches(dataItems);
        // For example, with set {a, b, c} and data holding a and b, both are removed and item a of
        // the set is appended at the end. A single match leaves the list unchanged.
        if (matches.size() > 1) {
            dataItems.removeAll(matches);
            dataItems.add(items.get(0));
        }
    }
}
