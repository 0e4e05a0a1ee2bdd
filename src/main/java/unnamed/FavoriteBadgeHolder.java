/*
 * Grid adapter that, after the base binding, sets three indicators on each item view: a numeric
 * counter, a drawable beside the title, and an add-favorite notify image. applyBadges reads the
 * item's badge set, asks FavoriteEntryTracker for the count, then shows or hides each indicator.
 * Pinned items get only the counter. The counter view is inflated from a ViewStub only when first
 * needed. bindBadges runs applyBadges with badges allowed.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.utilities.Check;
import com.tencent.mtt.R;

import java.util.Set;

public class FavoriteBadgeHolder extends FavoritesGridAdapter {
    public FavoriteBadgeHolder() {
    }

    public FavoriteBadgeHolder(int style) {
        super(style);
    }

    @Override
    protected void bindView(Context context, View view, BaseGridItem item) {
        super.bindView(context, view, item);
        bindBadges(view, item);
    }

    /**
     * Update badges/indicators for given item.
     * @param view The view to update indicators on.
     * @param item The item the view represents.
     */
    public void bindBadges(View view, BaseGridItem item) {
        applyBadges(view, item, true);
    }

    /**
     * With allowBadges false every flag stays false, so all three indicators are hidden or
     * cleared.
     */
    void applyBadges(View view, BaseGridItem item, boolean allowBadges) {
        boolean showNumber = false;
        boolean addFav = false;
        boolean newUpdate = false;
        boolean counter = false;
        if (allowBadges) {
            // Pinned items skip the badge set and only try to show the counter.
            if (item.isPinned()) {
                counter = true;
            } else {
                Set<FavoriteEntryTracker.AddMode> badges = item.getBadges();
                counter = badges.contains(FavoriteEntryTracker.AddMode.COUNTER);
                newUpdate = badges.contains(FavoriteEntryTracker.AddMode.NEW);
                addFav = badges.contains(FavoriteEntryTracker.AddMode.ADD_FAV_NEW);
                showNumber = badges.contains(FavoriteEntryTracker.AddMode.COUNTER);
            }
        }
        int count = 0;
        if (counter) {
            count = FavoriteEntryTracker.countItems(item);
            // When counting applies, the count alone decides, so a count of zero hides the counter
            // even if COUNTER was in the badge set.
            showNumber = count > 0;
        }

        View counterView = view.findViewById(R.id.number_notifier);
        if (showNumber) {
            // number_notifier is looked up first; the stub is inflated only when that lookup
            // fails, and if neither is found the counter is skipped.
            if (counterView == null) {
                // inflate the counter view on first use
                ViewStub stub = (ViewStub)view.findViewById(R.id.notify_stub);
                if (stub != null) {
                    counterView = stub.inflate();
                }
            }
            if (counterView != null) {
                // Caps the text at three characters: count 150 shows "99+", 7 shows "7", and 0
                // would give an empty string.
                String countString = count > 99 ? "99+" : (count > 0 ? String.valueOf(count) : "");
                ((TextView)counterView).setText(countString);
            }
        }
        // Runs even when showNumber is false, so a counter left visible on this view is hidden.
        if (counterView != null) {
            counterView.setVisibility(showNumber ? View.VISIBLE : View.GONE);
        }

        setNewIndicator(view, newUpdate);

        setAddFavIndicator(view, addFav);
    }

    private static void setNewIndicator(View view, boolean show) {
        TextView title = (TextView)view.findViewById(com.pw.R.id.title);
        Check.notNull(title);
        // A drawable id of 0 removes the left drawable, which clears the badge.
        title.setCompoundDrawablesWithIntrinsicBounds(show ? R.drawable.notify_new : 0, 0, 0, 0);
    }

    private static void setAddFavIndicator(View view, boolean newUpdate) {
        ImageView addFavCounter = (ImageView)view.findViewById(R.id.add_fav_notify);
        if (addFavCounter != null) {
            // When hidden the drawable is also set to null; when shown it uses AddFavAdapter's
            // current notify icon.
            Drawable notifyIcon = newUpdate ? AddFavAdapter.getNotifyIcon() : null;
            addFavCounter.setImageDrawable(notifyIcon);
            addFavCounter.setVisibility(newUpdate ? View.VISIBLE : View.GONE);
        }
    }
}
