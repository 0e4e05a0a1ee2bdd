/*
 * Drives the list footer. On bind it takes the holder's view as a FooterView, makes a tap call
 * feed.refresh(), and registers itself with the feed as a RefreshableList so that the feed can
 * push refreshing and load status to it; unbind undoes both. Status arrives through setRefreshing,
 * reload and setStatus, and each of these acts only once a footer view has been bound.
 */
package unnamed;

import android.view.View;

public class FooterItem extends ItemBinder implements RefreshableList {

    private FooterView footerView;

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.FOOTER;
    }

    @Override
    public void bindView(final CardAdapter.CardViewHolder holder, int position, final NewsChannelFeed feed) {
        // The view is kept in a field so that the feed's later callbacks can reach it after bind
        // returns.
        footerView = (FooterView) holder.itemView;
        footerView.setOnFooterClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feed.refresh();
            }
        });
        // Registration comes after the view is stored, so any callback from the feed finds
        // footerView already set.
        feed.register(this);
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        feed.unregister(this);
        // This relies on an earlier bindView, because footerView is assigned only there.
        footerView.setOnFooterClickListener((View.OnClickListener) null);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (footerView != null) {
            // INVISIBLE, unlike GONE, keeps the footer's space in the layout while it is hidden.
            footerView.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void reload() {
        // Shows the loading state directly, outside the status mapping in setStatus.
        setState(FooterView.FooterState.Loading);
    }

    @Override
    public void setStatus(LoadStatus status) {
        FooterView.FooterState state;
        // NORMAL maps to Normal and NO_MORE maps to TheEnd. Every other status falls through to
        // LoadError.
        switch (status) {
            case NORMAL:
                state = FooterView.FooterState.Normal;
                break;
            case NO_MORE:
                state = FooterView.FooterState.TheEnd;
                break;
            default:
                state = FooterView.FooterState.LoadError;
                break;
        }
        setState(state);
    }

    private void setState(FooterView.FooterState state) {
        if (footerView != null) {
            footerView.setState(state);
        }
    }
}
