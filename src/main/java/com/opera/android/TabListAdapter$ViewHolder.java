/*
 * Caches the child views of one tab list item; createItemView looks them up once and stores the
 * holder as the item view's tag.
 */
package com.opera.android;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class TabListAdapter$ViewHolder
{

    ImageView favicon;
    TextView title;
    View dimmer;
    ImageView image;
    View content;

    TabListAdapter$ViewHolder()
    {
    }

}
