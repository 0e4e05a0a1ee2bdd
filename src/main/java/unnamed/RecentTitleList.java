/*
 * Singleton list of pending record names, refilled from RecordFacade each time it reports
 * completion once register has installed the listener.
 */
package unnamed;

import java.util.LinkedList;

public class RecentTitleList {

    private final LinkedList<String> names = new LinkedList<String>();
    private final HistoryListener listener = new HistoryListener();;
    private static RecentTitleList instance = new RecentTitleList();

    protected RecentTitleList() {

    }

    public static RecentTitleList getInstance() {
        return instance;
    }

    public void register() {
        RecordFacade.getInstance().setCompletionListener(listener);
        reloadNames();
    }

    /**
     * Walks the pending ids from last to first, so the last id's name comes first in the list.
     */
    private void reloadNames() {
        names.clear();
        int ids[] = RecordFacade.getInstance().getPendingIds();
        for (int i = ids.length - 1; i >= 0; i--) {
            names.add(RecordFacade.getInstance().getPendingName(ids[i]));
        }
    }

    /**
     * Returns the live list, which reloads clear and refill in place.
     */
    public LinkedList<String> getNames() {
        return names;
    }

    public void unregister() {
        RecordFacade.getInstance().dispose();
    }

    class HistoryListener extends RecordFacade.CompletionListener {

        private HistoryListener() {
        }

        @Override
        public void onComplete() {
            reloadNames();
        }

    }
}
