/*
 * Builds and caches one item view per tab for a tab switcher list, filling each with the tab's
 * favicon, title and scaled thumbnail. Views live in the views list by tab position. getItemView
 * creates them on demand, measureItem sizes them from setItemSize and the orientation's padding,
 * and recycledViews lets views freed by removeItemView be reused by addItemView. getView always
 * returns the cached view for a position and ignores the convertView the list offers. preloadItems
 * binds a window around a position at once, then keeps binding outward in both directions on the
 * handler, one item per step.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.browser.Tab;
import com.opera.android.browser.WebPageFaviconManager;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabListAdapter extends BaseAdapter
{
    private final Context context;
    private final List tabs = new ArrayList();
    /**
     * Item views indexed by tab position; addItemView and removeItemView shift it, and getItemView
     * fills any gap with new views.
     */
    public final List views = new ArrayList();
    /**
     * Views taken out by removeItemView, already reset, waiting for addItemView to take them from
     * the front.
     */
    public final List recycledViews = new ArrayList();
    private final LayoutInflater inflater;
    private final int layoutResId;
    /**
     * Built with the constructing thread's looper, so all delayed binding runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the first view created; getItemSize returns measuredWidth when orientation is 0 and
     * measuredHeight otherwise.
     */
    private int measuredHeight;
    private int measuredWidth;
    /**
     * 0 selects portraitPadding; any other value selects landscapePadding.
     */
    private int orientation;
    private final Rect landscapePadding;
    private final Rect portraitPadding;
    private final OpxTabContainer tabContainer;
    private int faviconSize;
    /**
     * Image size applied by resetItemLayout; both stay 0 until setItemSize runs, so views reset
     * earlier get a 0 by 0 image.
     */
    private int itemWidth;
    private int itemHeight;

    public TabListAdapter(Context context, int layoutResId, OpxTabContainer tabContainer)
    {
        this.context = context;
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tabContainer = tabContainer;
        Resources resources = SystemUtil.getContext().getResources();
        // The two dimensions swap roles: landscape pads left and right with padding1 and top and
        // bottom with padding2, portrait the reverse.
        int padding1 = resources.getDimensionPixelSize(R.dimen.tab_menu_item_padding_1);
        int padding2 = resources.getDimensionPixelSize(R.dimen.tab_menu_item_padding_2);
        landscapePadding = new Rect(padding1, padding2, padding1, padding2);
        portraitPadding = new Rect(padding2, padding1, padding2, padding1);
    }

    /**
     * Binds position, then after delay schedules itself for the next position in the chosen
     * direction, ending once the index leaves 0..getCount()-1. The delay grows by 20 ms per step
     * up to 100 and then stays, so a chain started at 20 waits 20, 40, 60, 80, 100, 100 ms.
     * Because getCount is read on each step, a chain also ends if the tab list shrinks below its
     * position.
     */
    private void animateItem(final int position, final boolean rightOrBottom, final int delay)
    {
        if(position < 0 || position >= getCount())
            return;
        bindItem(position);
        handler.postDelayed(new Runnable() {

            public void run()
            {
                animateItem(rightOrBottom ? position + 1 : position - 1, rightOrBottom, delay < 100 ? delay + 20 : delay);
            }
        }, delay);
    }

    /**
     * Remeasures the view at the stored item size and makes it visible again.
     */
    private void resetItemLayout(View view)
    {
        measureItem(view, itemWidth, itemHeight);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Sizes the image first, because content's measured size depends on it, and then applies the
     * padding for the current orientation.
     */
    private void measureItem(View view, int width, int height)
    {
        TabListAdapter$ViewHolder viewholder = (TabListAdapter$ViewHolder)view.getTag();
        setLayoutSize(((View) (viewholder.image)), width, height);
        if(orientation == 0)
            view.setPadding(portraitPadding.left, portraitPadding.top, portraitPadding.right, portraitPadding.bottom);
        else
            view.setPadding(landscapePadding.left, landscapePadding.top, landscapePadding.right, landscapePadding.bottom);
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // forceLayout makes the following measure run even when the spec matches the last one;
        // 0x80000000 is MeasureSpec.AT_MOST, so content may take up to the screen size.
        viewholder.content.forceLayout();
        viewholder.content.measure(android.view.View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, 0x80000000), android.view.View.MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, 0x80000000));
        // The dimmer is sized from content only after content is measured, so it covers exactly
        // the content. The whole view is then measured again so its size includes the resized
        // dimmer.
        setLayoutSize(viewholder.dimmer, viewholder.content.getMeasuredWidth(), viewholder.content.getMeasuredHeight());
        view.forceLayout();
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(displaymetrics.widthPixels, 0x80000000), android.view.View.MeasureSpec.makeMeasureSpec(displaymetrics.heightPixels, 0x80000000));
    }

    /**
     * Without a favicon from the manager, the default icon is used, in its active or plain form
     * according to the favicon view's selected state. That state must therefore already be set, as
     * selectTab does before calling this.
     */
    private void setFavicon(TabListAdapter$ViewHolder viewholder, Tab tab)
    {
        Bitmap bitmap = WebPageFaviconManager.getInstance().getScaledFavicon(tab.getUrl(), faviconSize, faviconSize);
        if(bitmap == null)
        {
            int i;
            if(((ImageView) (viewholder.favicon)).isSelected())
                i = R.drawable.tab_icon_default_active;
            else
                i = R.drawable.tab_icon_default;
            viewholder.favicon.setImageResource(i);
            return;
        } else
        {
            viewholder.favicon.setImageBitmap(bitmap);
            return;
        }
    }

    private void setLayoutSize(View view, int width, int height)
    {
        // Null views are skipped; reassigning the params makes the new size take effect on the
        // next layout.
        if(view != null)
        {
            android.view.ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
            layoutparams.width = width;
            layoutparams.height = height;
            view.setLayoutParams(layoutparams);
        }
    }

    /**
     * Inflates without a parent, disables the item, its title and its image, stores the ViewHolder
     * as the tag for measureItem and bindItem, and measures the view at once.
     */
    private View createItemView()
    {
        View view = inflater.inflate(layoutResId, null);
        view.setEnabled(false);
        TabListAdapter$ViewHolder viewholder = new TabListAdapter$ViewHolder();
        viewholder.title = (TextView)view.findViewById(R.id.tab_menu_container_list_item_title);
        viewholder.title.setEnabled(false);
        viewholder.image = (ImageView)view.findViewById(R.id.tab_menu_container_list_item_img);
        viewholder.image.setEnabled(false);
        viewholder.content = view.findViewById(R.id.tab_menu_item_content);
        viewholder.dimmer = view.findViewById(R.id.tab_menu_item_dimmer);
        viewholder.favicon = (ImageView)view.findViewById(R.id.tab_menu_item_favicon);
        view.setTag(viewholder);
        resetItemLayout(view);
        // Only the first view created fixes these: height is the title's measured height plus top
        // and bottom padding, width only the left and right padding. For example a 40 px title
        // with 8 px padding on each side gives a height of 56.
        if(measuredHeight == 0 || measuredWidth == 0)
        {
            measuredHeight = viewholder.title.getMeasuredHeight() + view.getPaddingBottom() + view.getPaddingTop();
            measuredWidth = view.getPaddingLeft() + view.getPaddingRight();
        }
        return view;
    }

    /**
     * Creates any missing views through getItemView while binding every position.
     */
    public void bindAllItems()
    {
        for(int i = 0; i < getCount(); i++)
            bindItem(i);
    }

    /**
     * Together with isEnabled, reports no row as enabled, so the list treats none as clickable.
     */
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * Only the tab list is emptied; views and recycledViews keep their contents.
     */
    public void clearTabs()
    {
        tabs.clear();
    }

    public int getCount()
    {
        return tabs.size();
    }

    /**
     * Creates the view on first use, along with any missing views before it so that inserting at
     * i keeps i at most views.size().
     */
    private View getItemView(int i)
    {
        View view;
        if(i < views.size())
            view = (View)views.get(i);
        else
            view = null;
        if(view == null)
        {
            while(views.size() < i)
                views.add(createItemView());
            view = createItemView();
            views.add(i, view);
        }
        return view;
    }

    public int getItemSize()
    {
        int i;
        if(orientation == 0)
            i = measuredWidth;
        else
            i = measuredHeight;
        return i;
    }

    /**
     * Binds a window around i at once: three positions each side, widened to seven positions when
     * clipped at either end. With 20 tabs, i = 1 binds 0..6 and i = 18 binds 13..19. After 500 ms,
     * two animateItem chains continue from just outside the window, one downward and one upward; a
     * start of -1 or of getCount() ends its chain at once.
     */
    public void preloadItems(int i)
    {
        int j = Math.max(i - 3, 0);
        i = Math.min(i + 3, getCount() - 1);
        if(i - j < 6)
        {
            if(j == 0)
                i = Math.min(6, getCount() - 1);
            if(i == getCount() - 1)
                j = Math.max(i - 6, 0);
        }
        for(int k = j; k <= i; k++)
            bindItem(k);

        // Continue binding outward from the preloaded range on both sides.
        final int startIndex = j - 1;
        final int endIndex = i + 1;
        handler.postDelayed(new Runnable() {

            public void run()
            {
                animateItem(startIndex, false, 20);
                animateItem(endIndex, true, 20);
            }
        }, 500L);
    }

    /**
     * i is checked against the current tab count. With more than one tab the view leaves views, is
     * reset and pooled; with one tab it stays in place and is only reset.
     */
    void removeItemView(int i)
    {
        if(i < 0 || i >= getCount())
            return;
        if(getCount() <= 1)
        {
            resetItemLayout((View)views.get(i));
            return;
        } else
        {
            View view = (View)views.remove(i);
            resetItemLayout(view);
            recycledViews.add(view);
            return;
        }
    }

    /**
     * i may equal getCount(), so appending after the last position passes the check. The earliest
     * pooled view is reused if there is one, else a new one is inflated; inserting at i shifts
     * later views up by one.
     */
    void addItemView(int i)
    {
        if(i < 0 || i > getCount())
        {
            return;
        } else
        {
            View view;
            if(!recycledViews.isEmpty())
                view = (View)recycledViews.remove(0);
            else
                view = createItemView();
            views.add(i, view);
            return;
        }
    }

    /**
     * Marks only the item at i as selected and refreshes every favicon, so default icons switch
     * between their active and plain forms. setSelected on the item view reaches its children,
     * which is the state setFavicon reads back.
     */
    public void selectTab(int i)
    {
        for(int j = 0; j < getCount(); j++)
        {
            getItemView(j).setSelected(j == i);
            setFavicon((TabListAdapter$ViewHolder)getItemView(j).getTag(), (Tab)tabs.get(j));
        }

    }

    /**
     * Views already built keep their old size until resetItemLayout or resizeItem measures them
     * again.
     */
    public void setItemSize(int width, int height)
    {
        itemWidth = width;
        itemHeight = height;
        faviconSize = SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.tab_menu_item_favicon_width);
    }

    /**
     * Only views already created are handled; a larger i is ignored rather than creating one.
     * Rebinding after measuring lets the thumbnail scale follow the new image size.
     */
    public void resizeItem(int i, int width, int height)
    {
        if(i < views.size())
        {
            measureItem((View)views.get(i), width, height);
            bindItem(i);
        }
    }

    public boolean isEnabled(int i)
    {
        return false;
    }

    /**
     * Every existing view is reset so the padding for the new orientation takes effect.
     */
    public void setOrientation(int i)
    {
        orientation = i;
        Iterator iterator = views.iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            View view = (View)iterator.next();
            resetItemLayout(view);
        } while(true);
    }

    /**
     * Replaces the tab list with the contents of list; views are left as they are.
     */
    public void setTabs(List list)
    {
        tabs.clear();
        tabs.addAll(list);
    }

    /**
     * Positions outside the tab list are ignored. Empty titles and speed dial URLs show the speed
     * dial heading instead. A missing thumbnail is requested once from tabContainer and read back;
     * if it is still missing, the image keeps whatever it showed before.
     */
    void bindItem(int i)
    {
label0:
        {
            if(i < 0 || i >= tabs.size())
                break label0;
            TabListAdapter$ViewHolder viewholder = (TabListAdapter$ViewHolder)getItemView(i).getTag();
            Tab tab = (Tab)tabs.get(i);
            setFavicon(viewholder, tab);
            String title = tab.getTitle();
            if(TextUtils.isEmpty(title) || UrlUtils.isSpeedDialUrl(title))
                viewholder.title.setText(R.string.speed_dial_heading);
            else
                viewholder.title.setText(title);
            PooledBitmap thumbnail = tab.getThumbnail();
            if(thumbnail == null)
            {
                tabContainer.applyThumbnail(tab);
                thumbnail = tab.getThumbnail();
            }
            if(thumbnail != null)
            {
                // i is reused as the number of pixels cut from the thumbnail width: 5 dp for
                // non-internal URLs, 0 for internal ones. The scale is the larger of the width and
                // height ratios, so the thumbnail fills the image both ways. For example a 200 by
                // 150 image with a 405 by 300 thumbnail at density 1 gives max(200/400, 150/300) =
                // 0.5.
                i = 0;
                DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
                if(!UrlUtils.isInternalUrl(tab.getUrl()))
                    i = (int)(5F * displaymetrics.density);
                Matrix matrix = viewholder.image.getImageMatrix();
                float f = Math.max((float)viewholder.image.getMeasuredWidth() / (float)(thumbnail.getWidth() - i), (float)viewholder.image.getMeasuredHeight() / (float)thumbnail.getHeight());
                matrix.setScale(f, f);
                viewholder.image.setImageMatrix(matrix);
                viewholder.image.setImageBitmap(thumbnail.getBitmap());
            }
        }
    }

    public View getView(int i, View view, ViewGroup viewgroup)
    {
        return getItemView(i);
    }

    public Object getItem(int i)
    {
        return tabs.get(i);
    }

    public long getItemId(int i)
    {
        // The position doubles as the id, so a tab's id changes when tabs before it are added or
        // removed.
        return (long)i;
    }

}
