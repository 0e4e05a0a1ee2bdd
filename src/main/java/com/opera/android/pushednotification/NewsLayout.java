/*
 * A single shared LinearLayout, inflated from one resource, shows a header with an image, two
 * titled rows with briefs, and a close button. getInstance creates it on the first call and
 * afterwards returns that same object. setData must run before onConfigurationChanged, because
 * setData creates the holders list that the orientation handler walks. The attach and detach
 * callbacks record whether the window manager currently holds the view.
 */
package com.opera.android.pushednotification;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton implementation of the view for this feature. Doesn't contain logic (except for the size
 * workaround). This layout shows all its data all at once.
 */
public class NewsLayout extends LinearLayout {

    /**
     * Kept for the life of the process, together with the first Context it was given.
     */
    private static NewsLayout instance = null;
    /**
     * The click listener reads this and casts it to DisplayNotificationService to reach the
     * handler.
     */
    final Context context;

    /**
     * Smaller screen dimension in pixels. Below 480, the briefs switch between one and two lines
     * with orientation.
     */
    private final int shortSide;

    /**
     * Callers use this flag to choose between addView, updateViewLayout and removeView.
     */
    private boolean attached;

    private TextView closeButton;

    /**
     * setData fills this in the order header, first row, second row, and the click listener reads
     * positions 0 to 2 directly.
     */
    List holders;

    private NewsLayout(Context context, int shortSide) {
        super(context);
        inflate(context, R.layout.widget_one_image, this);
        this.context = context;
        this.shortSide = shortSide;
        this.attached = false;
    }

    /**
     * Arguments only matter on the first call. For example, a later call with 720 still returns
     * the layout built with the first shortSide.
     */
    public static NewsLayout getInstance(Context context, int shortSide) {
        if (instance == null) {
            instance = new NewsLayout(context, shortSide);
        }
        return instance;
    }

    /**
     * Each setData call builds a new listener, which all four clickable views share.
     */
    private View.OnClickListener createClickListener() {
        return new NewsLayout$1(this);
    }

    public boolean isAttached() {
        return attached;
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
    }

    /**
     * Update the layout to one-line/two-line brief views when the orientation changes for smartphones
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only holders with a brief view qualify, so the header, which has none, is skipped.
        for (Object vh : holders) {
            NewsLayout$ViewHolder viewHolder = (NewsLayout$ViewHolder) vh;
            // A phone with shortSide 320 gets two-line briefs in portrait and one line in
            // landscape. A 600-pixel screen keeps its briefs unchanged.
            if (viewHolder.brief != null
                    && shortSide < 480) //single line briefs in landscape for smartphones
            {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    viewHolder.brief.setSingleLine(false);
                    viewHolder.brief.setLines(2);
                }
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    viewHolder.brief.setSingleLine(true);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
    }

    /**
     * A missing item or key yields null from getItemValue, so the matching view keeps its previous
     * text or image instead of being cleared, and the stored url can be null.
     */
    public void setData(NewsData data) {
        holders = new ArrayList();
        View.OnClickListener listener = createClickListener();
        //Header
        NewsLayout$ViewHolder header = new NewsLayout$ViewHolder();
        header.title = (TextView) findViewById(R.id.widget_header_title);
        // Index 0 is the first item NewsData added. Images are added before content, so when
        // images exist this is the first image entry.
        String headerTitle = (String) data.getItemValue(0, "title");
        if (headerTitle != null) {
            header.title.setText(headerTitle);
        }
        header.image = (ImageView) findViewById(R.id.widget_header_img);
        Bitmap bitmap = (Bitmap) data.getItemValue(0, "bitmap");
        if (bitmap != null) {
            header.image.setImageBitmap(bitmap);
        }
        header.container = findViewById(R.id.widget_header);
        header.container.setOnClickListener(listener);
        header.url = (String) data.getItemValue(0, "url");
        holders.add(header);

        //Item1
        NewsLayout$ViewHolder holder1 = new NewsLayout$ViewHolder();
        holder1.title = (TextView) findViewById(R.id.widget_body_first_title);
        String item1Title = (String) data.getItemValue(1, "title");
        if (item1Title != null) {
            holder1.title.setText(item1Title);
        }
        // If more than one image was pushed, item 1 is an image entry with no brief, and this view
        // is left untouched.
        holder1.brief = (TextView) findViewById(R.id.widget_body_first_brief);
        String item1Brief = (String) data.getItemValue(1, "brief");
        if (item1Brief != null) {
            holder1.brief.setText(item1Brief);
        }
        holder1.container = findViewById(R.id.widget_body_first);
        holder1.container.setOnClickListener(listener);
        holder1.url = (String) data.getItemValue(1, "url");
        holders.add(holder1);

        //Item2
        NewsLayout$ViewHolder holder2 = new NewsLayout$ViewHolder();
        holder2.title = (TextView) findViewById(R.id.widget_body_second_title);
        String item2Title = (String) data.getItemValue(2, "title");
        if (item2Title != null) {
            holder2.title.setText(item2Title);
        }
        holder2.brief = (TextView) findViewById(R.id.widget_body_second_brief);
        String item2Brief = (String) data.getItemValue(2, "brief");
        if (item2Brief != null) {
            holder2.brief.setText(item2Brief);
        }
        holder2.container = findViewById(R.id.widget_body_second);
        holder2.container.setOnClickListener(listener);
        holder2.url = (String) data.getItemValue(2, "url");
        holders.add(holder2);

        //Footer
        closeButton = (TextView) findViewById(R.id.widget_footer_close);
        closeButton.setOnClickListener(listener);
    }
}
