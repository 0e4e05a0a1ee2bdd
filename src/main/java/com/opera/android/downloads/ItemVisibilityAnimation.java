package com.opera.android.downloads;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Animates the margin bottom of views inside a linear layout container
 */
public class ItemVisibilityAnimation extends Animation
{
    /**
     * Listview where the item exists - only needed when autoScroll is used
     */
    private ListView listView;
    
    /**
     * View containing the content to be hidden
     */
    private View contentView;
    
    /**
     * Layout params for the contentView
     */
    private LinearLayout.LayoutParams layoutParams;
    
    /**
     * Initial margin bottom of the contentView
     */
    private int startMargin;
    
    /**
     * Final margin bottom of the contentView
     */
    private int endMargin;

    /**
     * View of the entire item
     */
    private View itemView;
    
    /**
     * Whether the list scrolls during the animation to keep the entire item visible;
     * if not set, the contentView is hidden when the animation is done
     */
    private boolean autoScroll;
    
    /**
     * Animates the margin bottom of contentView, a child of a linear layout, from its current
     * value to endMargin
     */
    public ItemVisibilityAnimation(View itemView, View contentView, ListView listView, int endMargin, boolean autoScroll)
    {
        this.itemView = itemView;
        this.contentView = contentView;
        this.listView = listView;
        this.layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        this.startMargin = layoutParams.bottomMargin;
        this.endMargin = endMargin;
        this.autoScroll = autoScroll;
    }
    
    private void updateMargin(float interpolatedTime)
    {
        // The cast truncates toward zero: start 0, end -100 and time 0.5 give -50.
        int margin = startMargin + (int) (interpolatedTime * (endMargin - startMargin));
        // Layout is requested only when the margin actually changes.
        if (layoutParams.bottomMargin != margin)
        {
            layoutParams.bottomMargin = margin;
            contentView.requestLayout();
            if (autoScroll)
            {
                // If the whole list item is not visible, scroll to bring it in view
                int itemBottom = itemView.getBottom();
                // The visible bottom of the list, compared below with the bottom of the item.
                int listBottom = listView.getScrollY() + listView.getHeight();
                int deltaScroll = itemBottom - listBottom;
                if (deltaScroll > 0)
                    listView.smoothScrollBy(deltaScroll, 0);
            }
        }
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        super.applyTransformation(interpolatedTime, t);
        updateMargin(interpolatedTime);
        // Without autoScroll the content is hidden once the animation reaches its end.
        if (interpolatedTime == 1 && !autoScroll)
            contentView.setVisibility(View.GONE);
    }
}
