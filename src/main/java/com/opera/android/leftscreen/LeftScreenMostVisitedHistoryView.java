/*
 * Hosts the most-visited grid as a left-screen section with a title, a clear action and the
 * content grid. onFinishInflate finds the grid, and setupViews must run after it because it styles
 * the header, registers the update listener on the main thread and does the first reloadItems.
 * reloadItems turns the manager's page ids into items, looking up each title and URL in the site
 * store. The action button opens a yes/no dialog, and confirming clears the most-visited data in
 * both the browser history and the manager.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import unnamed.Browser;
import unnamed.ConfirmDialog;
import unnamed.EventBus;
import unnamed.ImageLoader;
import unnamed.LeftScreenBaseView;
import unnamed.MostVisitedItem;
import unnamed.MostVisitedManager;
import unnamed.MostVisitedUpdateListener;
import unnamed.SiteStore;
import unnamed.ThreadType;
import unnamed.UsageCategory;
import unnamed.UsageEvent;
import unnamed.UsageStats;

public class LeftScreenMostVisitedHistoryView extends LeftScreenBaseView {
    
    private LeftScreenMostVisitedContentView contentView;
    /**
     * Built with this view and registered on the EventBus in setupViews, so it holds a reference
     * to this view for as long as it stays registered.
     */
    private final MostVisitedUpdateListener updateListener = new MostVisitedUpdateListener(this);
    
    public LeftScreenMostVisitedHistoryView(Context context) {
        super(context);
    }
    
    public LeftScreenMostVisitedHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected View getContentView() {
        return contentView;
    }
    
    @Override
    protected String getName() {
        // Delegates to the grid, which returns "mostvisited", so it throws if called before
        // inflation has set contentView.
        return contentView.getName();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = (LeftScreenMostVisitedContentView) findViewById(R.id.content);
    }
    
    @Override
    protected final void onActionClick() {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int btn) {
                if (btn == DialogInterface.BUTTON_POSITIVE) {
                    final MostVisitedManager manager = MostVisitedManager.getInstance();
                    Browser.instance.history.clearMostVisited();
                    manager.clear();
                    UsageStats.record(UsageCategory.UI,
                            UsageEvent.LEFTSCREEN_MOST_VISITED_RECYCLE_BIN, "positive");
                }
                dialogInterface.dismiss();
            }
        };
        dialog.setTitle(getResources().getString(R.string.leftscreen_most_visited_clear_hint));
        dialog.setPositiveButton(R.string.yes_button, listener);
        dialog.setNegativeButton(R.string.no_button, listener);
        dialog.show();
        UsageStats.record(UsageCategory.UI, UsageEvent.LEFTSCREEN_MOST_VISITED_RECYCLE_BIN, "show");
    }
    
    /**
     * Static entry point that only re-runs reloadItems on the given view.
     */
    public static void refresh(LeftScreenMostVisitedHistoryView view) {
        view.reloadItems();
    }
    
    /**
     * Requires onFinishInflate to have set contentView, since it sets two columns on the grid and
     * reloads it. Calling it twice registers the listener again.
     */
    final void setupViews() {
        titleView.setText(R.string.leftscreen_section_title_most_visited);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.leftscreen_icon_mostvisited, 0,
                0, 0);
        actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.leftscreen_button_clear, 0,
                0, 0);
        final int clearPadding = getResources().getDimensionPixelSize(R.dimen.td_partpadding);
        actionView.setPadding(clearPadding, clearPadding, clearPadding, clearPadding);
        contentView.setNumColumns(2);
        EventBus.register(updateListener, ThreadType.Main);
        reloadItems();
    }
    
    /**
     * Zero ids are skipped, so ids {5, 0, 9} give two items, pages 5 and 9, in array order. Each
     * kept id needs two site store lookups. An empty result hands GONE to
     * ImageLoader.setVisibility for this view, and any items hand it VISIBLE.
     */
    private void reloadItems() {
        final LeftScreenMostVisitedContentView contentView = this.contentView;
        final int[] pageIds = MostVisitedManager.getInstance().ids;
        final List<MostVisitedItem> items = new ArrayList<>(pageIds.length);
        
        for (int position = 0, size = pageIds.length; position < size; position++) {
            final int pageId = pageIds[position];
            if (pageId != 0) {
                final String title = SiteStore.getInstance().core.sites.getTitle(pageId);
                final String url = SiteStore.getInstance().core.sites.getUrl(pageId);//the url is used to determine which icon to use
                items.add(new MostVisitedItem(pageId, title, url));
            }
        }
        contentView.setItems(items);
        ImageLoader.setVisibility(this, items.size() == 0 ? View.GONE : View.VISIBLE);
    }
}
