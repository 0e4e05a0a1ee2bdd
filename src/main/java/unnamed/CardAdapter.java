/*
 * Feeds a RecyclerView with news cards. setData turns each item of a collection into a renderer
 * built by that item's factory, appends one footer renderer and refreshes the whole list. Each
 * view holder passes binding to its renderer, and calls bindHeader on it when the view is
 * recycled. A holder can register a scroll listener that fires a callback when the card's vertical
 * midpoint moves into the parent's height. View types come from the renderers, and item ids are
 * plain positions.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
    public static boolean autoPlayEnabled;

    private Context context;
    private List<NewsItemRenderer> cards;
    private NewsChannelFeed host;

    public static class CardViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so every holder shares it. A listener reads the parent's height only while this
         * is still 0, so the first nonzero height it finds is cached for all cards.
         */
        private static int parentHeight;

        public interface ViewCallback {
            void onVisible();
        }

        private NewsItemRenderer card;
        private ViewCallback callback;
        /**
         * A value of -1 means no scroll has been measured yet, so a card that is already visible
         * at the first scroll still fires onVisible.
         */
        private int prevState = -1;
        private int state = -1;
        private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

        public CardViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Null detaches and drops the scroll listener. A non-null callback adds a listener only if
         * none is attached, so repeated calls just swap the callback that the existing listener
         * reads.
         */
        public void setCallback(ViewCallback viewCallback) {
            callback = viewCallback;
            if (viewCallback == null) {
                if (scrollListener != null) {
                    itemView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
                    scrollListener = null;
                }
            } else if (scrollListener == null) {
                scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        if (callback == null) return;
                        if (parentHeight == 0) {
                            if (itemView.getParent() == null) {
                                return;
                            }
                            parentHeight = ((ViewGroup) itemView.getParent()).getHeight();
                        }
                        if (parentHeight <= 0) {
                            return;
                        }
                        // The midpoint is taken from the view's top and bottom. For example, top
                        // 200 and bottom 600 give 400, which counts as visible with a parent
                        // height of 1000 because 0 < 400 <= 1000.
                        int mid = (itemView.getBottom() + itemView.getTop()) / 2;

                        prevState = state;
                        if (mid > 0 && mid - parentHeight <= 0) {
                            state = 1; // visible
                        } else {
                            state = 0; // not visible
                        }
                        // The callback fires only on the change from not visible (or unmeasured)
                        // to visible, not on every scroll while the card stays on screen.
                        if (state == 1 && (prevState == 0 || prevState == -1)) {
                            callback.onVisible();
                        }
                    }
                };
                itemView.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
            }
        }

        public void bind(NewsChannelFeed host, int index, NewsItemRenderer card) {
            card.bindItem(this, index, host);
            this.card = card;
        }

        /**
         * Needs an earlier bind, because the stored card is dereferenced before it is cleared.
         */
        public void unbind(NewsChannelFeed host) {
            card.bindHeader(this, host);
            card = null;
        }
    }

    public CardAdapter(Context context, NewsChannelFeed host, ChannelContract channel) {
        this.context = context;
        this.host = host;
        cards = new ArrayList<>();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(new NewsItemRenderer.ViewTypeHolder(viewType).createView2(context, parent));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        holder.bind(host, position, cards.get(position));
    }

    @Override
    public void onViewRecycled(CardViewHolder holder) {
        holder.unbind(host);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return cards.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * An index out of range gives null instead of throwing, and that includes negative indices.
     */
    public NewsItemRenderer getCard(int position) {
        try {
            return cards.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }


    @Override
    public long getItemId(int position) {
        // The id is the position itself: after card 2 is removed, the former card 3 reports id 2.
        return position;
    }

    public void setData(ChannelContract.ItemCollection items) {
        cards.clear();
        for (int i = 0; i < items.size(); i++) {
            NewsItem2 newsItem = items.get(i);
            NewsItemRenderer renderer = newsItem.createFactory().createRenderer(host);
            cards.add(renderer);
        }
        // The footer is always the last card, so a collection of 10 items gives 11 cards.
        cards.add(new FooterItemFactory().createRenderer(host));
        notifyDataSetChanged();
    }

    public void removeCard(int index) {
        // An index at or beyond the list size is ignored.
        if (cards != null && cards.size() > index) {
            cards.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * No notify call follows here, unlike in setData and removeCard.
     */
    public void clearCards() {
        cards.clear();
    }
}
