/*
 * Extends the favorites grid with notification badges and hover animations for those badges. While
 * attached to a window it listens for MessageEvents carrying a URL and rebinds badges on each
 * matching favorite's cell, or on its parent folder's cell. Drag start and end toggle a flag that
 * is cleared one item-animation period after the drag ends. Hovering a cell runs paired collapse
 * or expand animators on its visible number notifier.
 */
package com.opera.android.favorites;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.R;

import unnamed.BaseGridItem;
import unnamed.FavoriteAddItem;
import unnamed.FavoriteBadgeHolder;
import unnamed.FavoriteFolder;
import unnamed.FavoritesGridView;
import unnamed.FavoriteManager;
import unnamed.FavoritesGridAdapter;
import unnamed.MessageEvent;
import unnamed.Subscribe;

public class DrarinoFavoriteGridView extends FavoritesGridView {
    private FavoriteEventListener favoriteListener;
    private boolean recentlyUpdated = false;
    private final Handler handler = new Handler();
    private final Runnable clearUpdateFlag = new Runnable() {
        @Override
        public void run() {
            recentlyUpdated = false;
        }
    };

    public DrarinoFavoriteGridView(Context context) {
        super(context);
    }

    public DrarinoFavoriteGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrarinoFavoriteGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The badge holder made here is what refreshBadges later casts dragController to, so the two
     * must stay in step.
     */
    @Override
    public FavoritesGridAdapter createDragController(int dimension) {
        return new FavoriteBadgeHolder(dimension);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A fresh listener is made for each attach and dropped on detach, so events reach only a
        // grid that is on screen.
        favoriteListener = new FavoriteEventListener();
        EventDispatcher.register(favoriteListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        EventDispatcher.unregister(favoriteListener);
        favoriteListener = null;
    }

    @Override
    public void onDragStart(Object position) {
        recentlyUpdated = true;
        // Cancels a clear still pending from an earlier drag, so it cannot reset the flag partway
        // through this drag.
        handler.removeCallbacks(clearUpdateFlag);
        super.onDragStart(position);
    }

    @Override
    public void onDragEnd(Object position) {
        super.onDragEnd(position);
        handler.removeCallbacks(clearUpdateFlag);
        // Restarts the delay, so the flag drops gridItemAnimDuration after the most recent drag
        // ends.
        handler.postDelayed(clearUpdateFlag, gridItemAnimDuration);
    }

    class FavoriteEventListener {
        @Subscribe
        public void onFavoriteUpdated(MessageEvent event) {
            updateItemsFor(event.text);
        }
    }

    /**
     * Every favorite is visited. When a match has no cell of its own, for example because it sits
     * inside a folder, the parent folder's cell is rebound instead. Matches with neither cell are
     * skipped.
     */
    private void updateItemsFor(final String url) {
        FavoriteManager.getInstance().forEachFavorite(new FavoriteManager.FavoriteVisitor() {
            private boolean matches(BaseGridItem item) {
                return item.matchesUrl(url);
            }

            @Override
            public void visit(BaseGridItem item) {
                if (matches(item) && !refreshBadges(item)) {
                    FavoriteFolder parent = item.getParentNode();
                    if (parent != null) refreshBadges(parent);
                }
            }

            private boolean refreshBadges(BaseGridItem item) {
                View view = findItemView(item);
                if (view != null) {
                    ((FavoriteBadgeHolder) dragController).bindBadges(view, item);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onItemAction(FavoritesGridAdapter.ActionType actionType, View item, BaseGridItem obj) {
        super.onItemAction(actionType, item, obj);

        // Only a long click on the add tile forces a redraw.
        if (actionType == FavoritesGridAdapter.ActionType.LONG_CLICK && obj instanceof FavoriteAddItem) {
            invalidate();
        }
    }

    @Override
    public void onHoverStart(View child) {
        super.onHoverStart(child);

        View itemNotifier = child.findViewById(R.id.number_notifier);
        if (itemNotifier != null && itemNotifier.getVisibility() == View.VISIBLE) {
            Animator animator = createHoverAnimator(true);
            animator.setTarget(itemNotifier);
            animator.start();
        }
    }

    @Override
    public void onHoverEnd(View child, boolean animate) {
        super.onHoverEnd(child, animate);

        View itemNotifier = child.findViewById(R.id.number_notifier);
        if (itemNotifier != null && itemNotifier.getVisibility() == View.VISIBLE) {
            Animator animator = createHoverAnimator(false);
            animator.setTarget(itemNotifier);
            animator.start();
            // Without animation, ending the set at once jumps the notifier to its expanded end
            // state.
            if (!animate) {
                animator.end();
            }
        }
    }

    /**
     * True selects the collapse pair and false the expand pair. Both animators play together on
     * the one target the caller sets on the set.
     */
    private Animator createHoverAnimator(boolean collapsing) {
        Animator[] animators;

        int animRes = collapsing ? R.animator.grid_item_hover_collapse : R.animator.grid_item_hover_expand;
        int highlightAnimRes = collapsing ? R.animator.item_notifier_hover_collapse : R.animator.item_notifier_hover_expand;

        animators = new Animator[] {
                AnimatorInflater.loadAnimator(getContext(), animRes),
                AnimatorInflater.loadAnimator(getContext(), highlightAnimRes),
        };

        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }
}
