/*
 * Adds two item decorations to the base feed list on each show(): a thin divider drawn over the
 * items and a taller gap drawn beneath them. Each is placed after an item, judged against the next
 * item in the controller's state. SeparatorRule decides when two neighbours need a gap.
 * DividerRule allows a divider only where both neighbours exist, the first is not one of the two
 * tip items, and no gap is needed, so a divider and a gap never follow the same item. Because the
 * base class builds a new list in every show(), the decorations are added once per list.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tencent.mtt.R;

public abstract class DecoratedFeedView extends BaseFeedView {
    public DecoratedFeedView(Context context, ChannelContract source, NewsActionListener actionListener) {
        super(context, source, actionListener);
    }

    @Override
    public void show() {
        super.show();
        recyclerView.addItemDecoration(new DividerDecoration(context.getResources().getDrawable(R.drawable.selector_news_item_separator_color)));
        recyclerView.addItemDecoration(new GapDecoration(context.getResources().getDrawable(R.drawable.selector_news_item_space_bg)));

    }

    @Override
    public void hide() {
        super.hide();
    }

    class DividerDecoration extends RecyclerView.ItemDecoration {
        /**
         * The divider rule wraps its own SeparatorRule, so it and GapDecoration judge gaps the
         * same way.
         */
        private DividerRule rule = new DividerRule(new SeparatorRule());
        private Drawable drawable;
        /**
         * Horizontal inset applied to both ends of the divider.
         */
        private final int padding;
        private final int divHeight;

        public DividerDecoration(Drawable drawable) {
            this.drawable = drawable;
            padding = context.getResources().getDimensionPixelOffset(R.dimen.content_padding);
            divHeight = context.getResources().getDimensionPixelOffset(R.dimen.newsflow_div_height);
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // For example, a width of 1080, a padding of 30 and no list padding draw the line from
            // 30 to 1050.
            final int left = padding + parent.getPaddingLeft();
            final int right = -padding + parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (isDividerAfter(position)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // The child's margin and current translation are added, so the line follows
                    // items while they move.
                    final int top = child.getBottom() + params.bottomMargin + Math.round(ViewCompat.getTranslationY(child));
                    final int bottom = top + divHeight;

                    drawable.setBounds(left, top, right, bottom);
                    // The drawable takes the list's drawable state, so a selector drawable matches
                    // it.
                    drawable.setState(parent.getDrawableState());
                    drawable.draw(c);
                }
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // Offsets from both decorations add up. An item followed by a divider gets divHeight
            // plus the gap decoration's 1 pixel, and an item followed by neither gets 2 pixels.
            outRect.set(0, 0, 0, isDividerAfter(position) ? divHeight : 1);
        }

        private boolean isDividerAfter(int position) {
            // Views with no adapter position get no divider.
            if (position == RecyclerView.NO_POSITION) return false;
            ChannelContract.ItemCollection items = getController().getState();
            // The state is read on every call, so the decision follows the current data.
            // DividerRule returns false when either neighbour is null.
            return rule.shouldDivide(items.get(position), items.get(position + 1));
        }
    }

    class GapDecoration extends RecyclerView.ItemDecoration {
        private SeparatorRule divider = new SeparatorRule();
        private Drawable drawable;
        private final int gapHeight;

        public GapDecoration(Drawable drawable) {
            this.drawable = drawable;
            gapHeight = context.getResources().getDimensionPixelOffset(R.dimen.newsflow_gap_height);
        }

        /**
         * Drawn in onDraw, beneath the items, while the divider is drawn over them.
         */
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Unlike the divider, the gap spans the full width inside the list padding.
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (isDividerAfter(position)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int top = child.getBottom() + params.bottomMargin +
                            Math.round(ViewCompat.getTranslationY(child));
                    final int bottom = top + gapHeight;
                    drawable.setBounds(left, top, right, bottom);
                    drawable.setState(parent.getDrawableState());
                    drawable.draw(c);
                }
            }
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDrawOver(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            outRect.set(0, 0, 0, isDividerAfter(position) ? gapHeight : 1);
        }

        private boolean isDividerAfter(int position) {
            if (position == RecyclerView.NO_POSITION) return false;
            ChannelContract.ItemCollection items = getController().getState();
            return divider.needsSeparator(items.get(position), items.get(position + 1));
        }
    }

    static class DividerRule {
        private SeparatorRule rule;

        public DividerRule(SeparatorRule rule) {
            this.rule = rule;
        }

        /**
         * For example, a NewArriveTip first gives false, as does a CardItem followed by a
         * different item class, because that pair needs a gap.
         */
        boolean shouldDivide(NewsItem2 prev, NewsItem2 next) {
            return prev != null && next != null &&
                    !(prev instanceof NewArriveTip) &&
                    !(prev instanceof NewContentRefreshTip) &&
                    !rule.needsSeparator(prev, next);
        }
    }

    static class SeparatorRule {
        private SeparatorRule() {

        }

        /**
         * Two items of the same class never need a gap. A CardItem needs one before anything
         * except a LastPositionTip. A HistoryItem2 or LastPositionTip first, or a LastPositionTip,
         * CardItem or HistoryItem2 second, needs one. Any other pair of different classes does
         * not.
         */
        boolean needsSeparator(NewsItem2 prev, NewsItem2 next) {
            if (prev == null || next == null) return false;
            if (prev.getClass().equals(next.getClass())) {
                return false;
            } else {
                if (prev instanceof CardItem) {
                    return !(next instanceof LastPositionTip);
                } else if (prev instanceof HistoryItem2) {
                    return true;
                } else if (prev instanceof LastPositionTip) {
                    return true;
                } else if (next instanceof LastPositionTip) {
                    return true;
                } else if (next instanceof CardItem) {
                    return true;
                } else if (next instanceof HistoryItem2) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
}
