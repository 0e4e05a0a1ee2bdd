/*
 * Supplies the favorites grid page of the start page. createView inflates the layout, puts a
 * FavoritesAdapter over the root, registers an event handler and builds a GridDragHandler over the
 * grid and its scroll view. setHeaderView then creates the DragController; this class forwards its
 * callbacks to the GridDragHandler, and long clicks or drags on items start drags through it.
 * setFooterView tears these objects down, so the calls must come in the order createView,
 * setHeaderView, setFooterView. Manage mode is a flag; while it is on, the root's plus item is
 * removed and pager scrolling is disabled.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dragdrop.core.DragArea;
import com.dragdrop.core.DragController;
import com.dragdrop.core.DragListener;
import com.opera.android.EnableHistoryPartViewPagerScrollEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ObservableScrollView;
import com.opera.android.startpage.FullscreenStartPageView;
import com.opera.android.startpage.StartPageViewProvider;
import com.drarino.browser.R;

public class FavoritesViewProvider
    implements DragListener, FavoriteGridView$GridViewListener, StartPageViewProvider
{
    /**
     * Does nothing if manage mode is already on. The root must be an DrarinoFavoriteRoot, because
     * of the cast below.
     */
    final void enterManageMode()
    {
        if(!manageMode)
        {
            // The flag is set first; exitManageMode undoes the steps in reverse order and clears
            // the flag last.
            manageMode = true;
            EventDispatcher.post(new EnableHistoryPartViewPagerScrollEvent(false));
            ((DrarinoFavoriteRoot)FavoriteManager.getInstance().getRoot()).removePlus();
            grid.setManageMode(true);
            FolderPreviewLayout.setManageMode(true);
        }
    }

    final void exitManageMode()
    {
        // Does nothing when manage mode is already off.
        if(!manageMode)
        {
            return;
        } else
        {
            grid.setManageMode(false);
            FolderPreviewLayout.setManageMode(false);
            ((DrarinoFavoriteRoot)FavoriteManager.getInstance().getRoot()).addPlus();
            EventDispatcher.post(new EnableHistoryPartViewPagerScrollEvent(true));
            manageMode = false;
            return;
        }
    }

    @Override
    public void onDragPrepare(DragController controller, Object dragTarget, View view)
    {
        // Each drag callback is passed straight to dragHandler, which exists only from createView
        // until setFooterView.
        dragHandler.onDragPrepare(controller, dragTarget, view);
    }

    @Override
    public void onDragBegin(DragController controller, Object dragTarget, View view, float x, float y)
    {
        dragHandler.onDragBegin(controller, dragTarget, view, x, y);
    }

    @Override
    public void onItemClicked(View view, Favorite g)
    {
        g.activate();
    }

    @Override
    public void onDragPause(DragController controller, Object dragTarget, View view)
    {
        dragHandler.onDragPause(controller, dragTarget, view);
    }

    @Override
    public void onDragMove(DragController controller, Object dragTarget, View view, float x, float y)
    {
        dragHandler.onDragMove(controller, dragTarget, view, x, y);
    }

    @Override
    public void onItemLongClicked(View view, Favorite g)
    {
        // Long clicks and drags both start a drag through dragController, so setHeaderView must
        // have run first.
        grid.startDrag(view, g, dragController);
    }

    @Override
    public void onDragEnd(DragController controller, Object dragTarget, View view)
    {
        dragHandler.onDragEnd(controller, dragTarget, view);
    }

    @Override
    public void onDragRelease(DragController controller, Object dragTarget, View view, float x, float y)
    {
        dragHandler.onDragRelease(controller, dragTarget, view, x, y);
    }

    @Override
    public void onItemDragged(View view, Favorite g)
    {
        grid.startDrag(view, g, dragController);
    }

    @Override
    public View createView(LayoutInflater layoutinflater, ViewGroup viewgroup)
    {
        View view = layoutinflater.inflate(R.layout.favorites_view, viewgroup, false);
        grid = (FavoriteGridView)view.findViewById(R.id.grid);
        grid.setGridListener(this);
        int leftMargin = view.getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_left);
        int rightMargin = view.getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
        // The column width is the left margin plus the thumbnail size plus the right margin; for
        // example 8 + 96 + 8 gives 112 pixels.
        grid.setColumnWidth(leftMargin + FavoriteManager.getInstance().getThumbSize() + rightMargin);
        grid.setAdapter(new FavoritesAdapter(viewgroup.getContext()));
        eventHandler = new FavoritesViewProvider$EventHandler(this, grid);
        // Unregistered again in setFooterView.
        EventDispatcher.register(eventHandler);
        scrollView = (ObservableScrollView)view.findViewById(R.id.favorites_scroll_view);
        scrollView.setTag(Integer.valueOf(R.id.start_page_view_scroll_view_item_tag_key));
        dragHandler = new GridDragHandler(grid, scrollView);
        return view;
    }

    @Override
    public int getContentHeight()
    {
        return 1;
    }

    @Override
    public FullscreenStartPageView getFullscreenView()
    {
        return null;
    }

    @Override
    public String getTitle(Context context)
    {
        return context.getResources().getString(R.string.startpage);
    }

    @Override
    public boolean isShowing()
    {
        if(scrollView == null || grid == null)
            return false;
        // Before createView or after teardown this is false. Otherwise the page counts as showing
        // only while neither the scroll view nor the grid is moving, and the grid in the layout
        // must be a DrarinoFavoriteGridView for the cast.
        return !scrollView.isScrolling() && ((DrarinoFavoriteGridView)grid).isIdle();
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void setBottomOffset(int i)
    {
        if(scrollView != null)
        {
            assert scrollView.getChildCount() > 0;
            ViewGroup viewgroup = (ViewGroup)scrollView.getChildAt(0);
            if(viewgroup != null)
            {
                // The argument is applied as the background color of each child of the scroll
                // view's content view.
                for(int j = 0; j < viewgroup.getChildCount(); j++)
                    viewgroup.getChildAt(j).setBackgroundColor(i);

            }
        }
    }

    @Override
    public void setEditable(boolean editable)
    {
        if(grid != null)
            ((DrarinoFavoriteGridView)grid).setNotifierEnabled(editable);
    }

    @Override
    public void setFooterView(View view)
    {
        // Tears down what createView and setHeaderView built. dragController is detached without a
        // null check, so setHeaderView must have run.
        EventDispatcher.unregister(eventHandler);
        eventHandler = null;
        dragHandler = null;
        dragController.detach(grid);
        dragController = null;
        if(grid != null)
            grid.setAdapter(null);
        grid = null;
        scrollView = null;
    }

    @Override
    public void setFullscreen(boolean fullscreen)
    {
        // Scroll-to is delayed only when the page is not fullscreen.
        if(scrollView != null)
            scrollView.setDelayScrollTo(!fullscreen);
    }

    @Override
    public void setHeaderView(View view)
    {
        // The controller spans the grid and the drag area found from the header view's root, so
        // createView must already have set grid.
        dragController = DragController.create(grid, (DragArea)view.getRootView().findViewById(R.id.drag_area));
        dragController.setDragListener(this);
    }

    @Override
    public void setPadding(int i, int j)
    {
        // Scrolls to i when the two values differ, or when they are equal and the view is scrolled
        // above that value. Example: i = j = 100 with scrollY 40 scrolls to 100; with scrollY 150
        // it stays.
        if(scrollView != null && (i != j || scrollView.getScrollY() < j))
            scrollView.scrollTo(scrollView.getScrollX(), i);
    }

    @Override
    public void setScrollOffset(int i)
    {
        if(scrollView != null)
        {
            assert scrollView.getChildCount() > 0;
            View view = scrollView.getChildAt(0);
            if(view != null)
            {
                // j is the change in top padding. A decrease scrolls by j, so padding 120 to 80
                // gives scrollBy(0, -40). Otherwise a scroll-changed event with unchanged
                // coordinates is dispatched to listeners.
                int j = i - view.getPaddingTop();
                view.setPadding(view.getPaddingLeft(), i, view.getPaddingRight(), view.getPaddingBottom());
                if(j < 0)
                    scrollView.scrollBy(0, j);
                else
                    scrollView.dispatchScrollChanged(scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getScrollX(), scrollView.getScrollY());
            }
        }
    }

    private FavoritesViewProvider$EventHandler eventHandler;
    private DragController dragController;
    private GridDragHandler dragHandler;
    protected FavoriteGridView grid;
    /**
     * True from enterManageMode until exitManageMode; it stops either method from running twice in
     * a row.
     */
    private boolean manageMode;
    protected ObservableScrollView scrollView;

}
