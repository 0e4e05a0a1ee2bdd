/*
 * Shows a horizontal strip of wallpaper thumbnails over a dimmed backdrop and closes it again
 * through the main activity. onCreateView builds the strip with populateList and hooks up click
 * and layout listeners. Each item carries a tag: "plus" for the gallery entry, or a wallpaper key
 * for the current and installed wallpapers. A back press or a turn to landscape dismisses the
 * picker, posts a FragmentEvent and sets changed. The static active flag and the current-wallpaper
 * bitmap are tied to the span from view creation to detach.
 */
package com.opera.android.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.BaseFragment;
import com.opera.android.EventBus;
import com.opera.android.FragmentEvent;
import com.opera.android.OperaMainActivity;
import com.opera.android.stats.StatsCategory;
import com.opera.android.stats.StatsEvent;
import com.opera.android.stats.StatsReporter;
import com.drarino.browser.R;

public class ChangeWallpaperFragment extends BaseFragment {
    /**
     * The list item for the current wallpaper; stays null when that wallpaper yields no thumbnail.
     */
    View currentThumb;
    /**
     * The one item flagged as selected; setSelectedView keeps the flag on at most one view.
     */
    View selectedView;
    /**
     * Bitmap behind the current-wallpaper thumbnail, held here so it can be recycled when reloaded
     * or on detach.
     */
    private Bitmap thumbBitmap;
    /**
     * Set once a choice is applied; nothing here resets it.
     */
    boolean changed = false;
    /** True from the picker's view creation until it is detached; theme colours stay off meanwhile. */
    private static boolean active;

    public static boolean isActive() {
        return active;
    }

    private void populateList(Context context, ViewGroup listLayout, View.OnClickListener listener) {
        LayoutInflater inflater = LayoutInflater.from(context);
        int dimension = getResources().getDimensionPixelSize(R.dimen.wallpaper_thumb_size);
        int wallpaperCount = WallpaperStore.getCount();
        // i == -1 is the wallpaper from Gallery
        // i == 0 is the current wallpaper
        // i > 0 is among the installed wallpapers of the app
        for (int i = -1; i <= wallpaperCount; i++) {
            View item = inflater.inflate(R.layout.wallpaper_list_item, listLayout, false);
            ImageView thumb = (ImageView) item.findViewById(R.id.wallpaper_list_item_thumb);
            TextView text = (TextView) item.findViewById(R.id.wallpaper_list_item_title);
            if (i == 0) {
                if (loadCurrentWallpaper(context, thumb, dimension)) {
                    item.setTag(WallpaperStore.getCurrent().key);
                    text.setText(WallpaperStore.getCurrent().getTitle());
                    this.currentThumb = item;
                } else {
                    // Skips the listener and addView, so the inflated item is dropped and the
                    // strip has one item fewer.
                    continue;
                }
            } else if (i == -1) {
                thumb.setImageResource(R.drawable.wallpaper_plus);
                thumb.setBackgroundResource(R.drawable.wallpaper_plus_bg);
                text.setText(R.string.wallpaper_gallery);
                // The tag is what tells entries apart; this fixed string marks the gallery entry,
                // while the other items use wallpaper keys.
                item.setTag("plus");
            } else {
                WallpaperItem wallpaper = WallpaperStore.get(i);
                thumb.setImageDrawable(wallpaper.getThumbnail(context,
                        dimension));
                text.setText(wallpaper.getTitle());
                item.setTag(wallpaper.key);
            }
            item.setOnClickListener(listener);
            listLayout.addView(item);
        }
    }

    /**
     * Selects the new view before clearing the old one; passing null only clears, and passing the
     * current view changes nothing.
     */
    private void setSelectedView(View v) {
        if (selectedView != v) {
            if (v != null) {
                v.setSelected(true);
            }
            if (selectedView != null) {
                selectedView.setSelected(false);
            }
            selectedView = v;
        }
    }

    /**
     * pop is passed through to the activity: a back press sends true, a landscape turn sends
     * false.
     */
    private void applyWallpaperChoice(boolean pop) {
        ((OperaMainActivity) getActivity()).dismissWallpaperPicker(pop);
        EventBus.post(new FragmentEvent("wallpaper_fragment"));
        changed = true;
    }

    private boolean loadCurrentWallpaper(Context context, ImageView thumb, int requestedSize) {
        boolean result = false;
        // Drops the previous bitmap first so that a reload never holds two.
        recycleBitmap();
        Drawable drawable = WallpaperStore.getCurrent().getThumbnail(context, requestedSize);
        // Only bitmap-backed thumbnails are tracked for recycling; other drawables are shown but
        // not tracked.
        if (drawable instanceof BitmapDrawable) {
            thumbBitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable != null) {
            thumb.setImageDrawable(drawable);
            result = true;
        }
        return result;
    }
    
    static void reportPicked(String type) {
        StatsReporter.report(StatsCategory.UI, StatsEvent.WALLPAPER_PICKED, type);
    }

    private void recycleBitmap() {
        if (thumbBitmap != null) {
            thumbBitmap.recycle();
            thumbBitmap = null;
        }
    }

    @Override
    protected void onBackPressed() {
        applyWallpaperChoice(true);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only a turn to landscape closes the picker; other configuration changes leave it open.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyWallpaperChoice(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        active = true;
        View view = inflater.inflate(R.layout.wallpaper_fragment, container, false);
        View dimmer = view.findViewById(R.id.wallpaper_dimmer);
        dimmer.setOnClickListener(new DimmerClickListener(this));

        LinearLayout listLayout = (LinearLayout) view.findViewById(R.id.wallpaper_list);

        OperaMainActivity app = (OperaMainActivity) getActivity();
        populateList(app, listLayout, new ItemClickListener(this, app));

        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
        ViewTreeObserver observer = scrollView.getViewTreeObserver();
        LayoutListener listener = new LayoutListener(this, listLayout, scrollView);
        // The layout listener gets the fragment, list and scroll view and runs once layout of the
        // scroll view's tree has happened.
        observer.addOnGlobalLayoutListener(listener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        active = false;
        // Recycled only after detach, when the thumbnail is no longer on screen.
        recycleBitmap();
    }
}
