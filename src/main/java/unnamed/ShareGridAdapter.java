/*
 * Backs the pinned share grid, which shows at most eight cells: favourite targets in priority
 * order, then a list of recent targets, then a final more tile. The recent list is filled first
 * from the previous adapter's picks held in a static field, then from activity names saved in
 * preferences as a JSON array, then from known compose activities while there is room. When
 * ShareFragment reports a choice, the target moves to the front, the list becomes the shared
 * static copy, and it is written back to preferences.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.utilities.PreferenceManager;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;

public class ShareGridAdapter extends BaseAdapter implements ShareFragment.ShareListener {
    private final Context context;
    /**
     * Ordered by ShareTargetComparator so the highest priority is polled first; the capacity of 5
     * is only a sizing hint.
     */
    private final PriorityQueue<ShareTarget> favoriteTargets;
    private ShareTarget moreTarget;
    /**
     * Recent targets shown after the favourites; it is replaced on every rebuild and then shared
     * through recentTargets.
     */
    private LinkedList<ShareTarget> pendingTargets;

    /**
     * Static, so it carries the last list from one adapter instance to the next and is read by
     * isPinned; every rebuild and every chosen target points it at this adapter's pendingTargets.
     */
    private static LinkedList<ShareTarget> recentTargets;

    public ShareGridAdapter(Context context, List<ShareTarget> targets) {
        this.context = context;
        this.favoriteTargets = new PriorityQueue<ShareTarget>(5,
                new ShareTarget.ShareTargetComparator());

        rebuild(targets);
    }

    /**
     * A target counts as pinned when it is in the last shared recent list or reports itself as a
     * favourite; before any adapter is built, only isFavorite decides.
     */
    public static boolean isPinned(ShareTarget target) {
        if (recentTargets != null && recentTargets.contains(target)) {
            return true;
        }

        if (target.isFavorite()) {
            return true;
        }

        return false;
    }

    /**
     * Order matters: favourites go in first so that getCount includes them when the later steps
     * check for room, and pendingTargets must exist before addRecentTargets reads it.
     */
    private void rebuild(List<ShareTarget> targets) {
        addFavoriteTargets(targets);
        pendingTargets = new LinkedList<ShareTarget>();

        addRecentTargets(targets);
        addSavedTargets(targets);

        if (getCount() <= 7) {
            addDefaultTargets(targets);
        }

        setupMoreTarget();
        recentTargets = pendingTargets;
    }

    private void addRecentTargets(List<ShareTarget> targets) {
        if (recentTargets == null) {
            return;
        }

        for (ShareTarget target : recentTargets) {
            // The room check comes before each add, so the list can fill the eighth cell. For
            // example, 2 favourites and 4 recents give a count of 7, one more target is added, and
            // the next check sees 8 and stops.
            if (getCount() <= 7) {
                // Only previous targets that resolved again this time are kept, matched through
                // equals on package, class and priority.
                if (targets.contains(target)) {
                    pendingTargets.add(target);
                }
            } else {
                return;
            }
        }
    }

    private void setupMoreTarget() {
        // The factory ignores its ResolveInfo, so null here simply yields the priority-10 more
        // tile.
        moreTarget = new MoreShareTargetFactory().createTarget(context, null);
    }

    private void addFavoriteTargets(List<ShareTarget> targets) {
        for (ShareTarget target : targets) {
            if (target.isFavorite()) {
                favoriteTargets.add(target);
            }
        }
    }

    private void addSavedTargets(List<ShareTarget> targets) {
        addMatchingTargets(loadRecentNames(), targets);
    }

    private void addDefaultTargets(List<ShareTarget> targets) {
        addMatchingTargets(ShareUtils.getAllComposeActivities(), targets);
    }

    /**
     * Matches by activity class name alone and adds each matching target not yet listed, in the
     * order the names are iterated; the room check is made once per name, before its inner loop
     * runs.
     */
    private void addMatchingTargets(Collection<String> matcher,
            List<ShareTarget> targets) {
        for (String name : matcher) {
            if (getCount() <= 7) {
                for (ShareTarget target : targets) {
                    if (name.equals(target.getResolveInfo().activityInfo.name)) {
                        if (!pendingTargets.contains(target)) {
                            pendingTargets.add(target);
                        }
                    }
                }
            } else {
                return;
            }
        }
    }

    @Override
    public void onTargetChosen(ShareTarget target) {
        recordChoice(target);
        recentTargets = pendingTargets;
        saveRecent();
    }

    private void recordChoice(ShareTarget target) {
        if (target.isFavorite()) {
            addFavoriteTarget(target);
        } else {
            addRecentTarget(target);
        }
    }

    private void addFavoriteTarget(ShareTarget target) {
        if (isDuplicate(target)) {
            return;
        }

        // Put the recently chose target to the favorite targets
        if (getCount() <= 7) {
            favoriteTargets.add(target);
        } else {
            // When the grid is already full, the last recent target is dropped to make room for
            // the new favourite.
            if (pendingTargets.size() > 0) {
                pendingTargets.removeLast();
            }

            favoriteTargets.add(target);
        }
    }

    /**
     * A target already in the list moves to the front, so [A, B, C] with B chosen becomes [B, A,
     * C]. A new target also goes to the front, and when the grid is full the last entry is dropped
     * first.
     */
    private void addRecentTarget(ShareTarget target) {
        if (pendingTargets.contains(target)) {
            pendingTargets.remove(target);
            pendingTargets.addFirst(target);
        } else {
            if (getCount() <= 7) {
                pendingTargets.addFirst(target);
            } else {
                if (pendingTargets.size() > 0) {
                    pendingTargets.removeLast();
                }

                pendingTargets.addFirst(target);
            }
        }
    }

    private boolean isDuplicate(ShareTarget target) {
        // Non-recordable targets are never treated as duplicates.
        if (!target.isRecordable()) {
            return false;
        }

        if (favoriteTargets.contains(target)) {
            return true;
        }

        if (pendingTargets.contains(target)) {
            return true;
        }

        return false;
    }

    @Override
    public int getCount() {
        // The added 1 is the more tile. The result is capped at 8, so 3 favourites and 6 recents
        // give a raw 10 that is reported as 8.
        int count = favoriteTargets.size() + pendingTargets.size() + 1;

        if (count > 7) {
            count = 8;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        if (cView == null) {
            cView = LayoutInflater.from(context).inflate(
                    R.layout.share_fragment_item, null);
        }

        int favoriteCount = 0;
        ShareTarget target;
        // Positions below the favourite count index into a priority-sorted copy. The queue is
        // cloned and polled so the original keeps its contents, since PriorityQueue iteration
        // order is not sorted.
        if (position < (favoriteCount = favoriteTargets.size())) {
            PriorityQueue<ShareTarget> queue = new PriorityQueue<ShareTarget>(
                    favoriteTargets);
            List<ShareTarget> list = new ArrayList<ShareTarget>(favoriteCount);

            for (int i = 0; i < favoriteCount; i++) {
                list.add(queue.poll());
            }

            target = list.get(position);
        } else if (position < getCount() - 1) {
            int index = position - favoriteTargets.size();
            target = pendingTargets.get(index);
        } else {
            target = moreTarget;
        }

        Drawable drawable = target.getIcon();
        CharSequence title = target.getLabel();

        // ShareFragment.onItemClick reads this tag to find which target was tapped.
        cView.setTag(target);

        ImageView image = (ImageView) cView.findViewById(
                R.id.share_fragment_item_icon);
        image.setImageDrawable(drawable);

        TextView textView = (TextView) cView.findViewById(
                R.id.share_fragment_item_title);
        textView.setText(title);

        return cView;
    }

    /**
     * Only activity class names are stored, so on reload any target with that class name matches,
     * whatever its package.
     */
    private String serializeRecent() {
        JSONArray jsonArray = new JSONArray();

        for (ShareTarget target : pendingTargets) {
            String activityName = target.getResolveInfo().activityInfo.name;
            jsonArray.put(activityName);
        }

        return jsonArray.toString();
    }

    private void saveRecent() {
        String recentStr = serializeRecent();

        PreferenceManager manager = new PreferenceManager(
                "favorite_share_adapter", context);
        manager.putString(
                "recent_handler_activities", recentStr);
    }

    private List<String> loadRecentNames() {
        PreferenceManager manager = new PreferenceManager(
                "favorite_share_adapter", context);
        String savedString = manager.getString(
                "recent_handler_activities", "");
        return parseJsonList(savedString);
    }

    private List<String> parseJsonList(String jsonStr) {
        List<String> result = new ArrayList<String>();

        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            int length = jsonArray.length();

            for (int i = 0; i < length; i++) {
                result.add((String) jsonArray.get(i));
            }
        } catch (JSONException e) {
            // Malformed data keeps whatever was parsed so far
        }

        return result;
    }
}
