/*
 * Shows the sites with the most compressed traffic as rows, each with an icon, a title, traffic
 * figures, a proportional usage bar and a delete button. onFinishInflate loads the saved set of
 * excluded hosts, or a default set, then fetches up to 15 sorted sites from
 * CompressionStatsManager with those hosts passed as the exclusion set. It adds rows for the first
 * 10 sites, and the rest wait as replacements. Deleting a row through the shared confirmation
 * dialog drops the site, excludes its host and appends the next waiting site, while release writes
 * the exclusions back to the same file for the next build.
 */
package com.opera.android.compressionstats;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.custom_views.OperaDialog;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IOUtils;
import com.drarino.browser.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.IoUtils;
import unnamed.UsageCategory;
import unnamed.UsageStats;

public class TrafficTopListView extends NightModeLinearLayout {

    /**
     * Number of sites fetched; at most 10 are shown at once, and the extras refill the list after
     * deletions.
     */
    private static final int TOP_ITEMS_COUNT = 15;

    /**
     * Holds a serialized HashSet of host strings inside trafficDir; onFinishInflate reads it and
     * release writes it.
     */
    private static final String EXCLUDES_SAVE_FILENAME = "traffic_top10_excludes.dat";

    /**
     * Sites in display order; entries below shownCount have rows. Child view i matches items[i]
     * because rows are only appended and each removal drops the view and the item together.
     */
    public List<SiteStats> items;

    /**
     * Hosts passed as the exclusion set when fetching; the set grows as the user deletes rows.
     */
    public Set<String> excludedHosts;

    /**
     * Count of leading entries in items that currently have a row.
     */
    int shownCount;

    /**
     * One dialog serves every row; each delete click resets its message and its positive button.
     */
    OperaDialog clearDialog;

    /**
     * Private app directory that holds the exclusions file.
     */
    public final String trafficDir = getContext().getDir("traffic_stats", 0).getAbsolutePath();

    public TrafficTopListView(Context context) {
        super(context);
    }

    public TrafficTopListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // Read BlackList file from traffic directory.
        File file = new File(trafficDir, EXCLUDES_SAVE_FILENAME);
        if (file.exists()) {
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                // The cast matches what release writes: a HashSet of strings.
                excludedHosts = (HashSet<String>)ois.readObject();
            } catch (IOException e) {
                e.getMessage();
            } catch (ClassNotFoundException e) {
                e.getMessage();
            } finally {
                IOUtils.closeQuietly(ois);
            }
        }
        // BlackList default.
        if (excludedHosts == null) {
            excludedHosts = new HashSet<String>();
            excludedHosts.add("api.browser.example");
            excludedHosts.add("static.browser.example");
            excludedHosts.add("oss.browser.example");
        }

        // Icons are requested at the row icon dimension for both width and height.
        int faviconSize = getResources().getDimensionPixelSize(R.dimen.traffic_top10_icon_size);
        // Asks for at most 15 sites, sorted by total compressed bytes, with excludedHosts passed
        // as the exclusion set.
        items = CompressionStatsManager.getInstance().getSortedSites(CompressionStatsManager.Criteria.COMPRESSED, CompressionStatsManager.Aggregation.TOTAL, TOP_ITEMS_COUNT, excludedHosts, true, faviconSize, faviconSize);
        loadVisibleItems();
        Context dialogContext = getContext();
        // The dialog is created only once and keeps its negative button; the positive button is
        // set again on each delete click.
        if (clearDialog == null) {
            clearDialog = new OperaDialog(dialogContext);
            clearDialog.setTitle(R.string.cm_traffic_top10_button_clear);
            clearDialog.setNegativeButton(R.string.dont_clear, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    private void loadVisibleItems() {
        // With 15 sites fetched this adds 10 rows, and with 4 it adds 4; afterwards shownCount
        // equals the number of rows.
        final int initialCount = Math.min(items.size(), 10);
        while (shownCount < initialCount) {
            addItemView(items.get(shownCount++));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Each bar depends on its row's measured width, so every bar is redrawn for the new size.
        for (int i = 0; i < getChildCount(); ++i) {
            drawUsageBar(getChildAt(i), items.get(i));
        }
    }

    private void drawUsageBar(View itemView, SiteStats item) {
        final ImageView usageBar = (ImageView)itemView.findViewById(R.id.traffic_top2_usage_bar);
        if (usageBar != null) {
            Resources resources = usageBar.getContext().getResources();
            int width = usageBar.getMeasuredWidth();
            int height = resources.getDimensionPixelSize(R.dimen.traffic_top10_usage_bar_height);
            Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            // Bar length is relative to items[0], the largest site. An item with 300 compressed
            // bytes against 1200 gives 25.
            int percentage = (int)(item.getCompressed(CompressionStatsManager.Aggregation.TOTAL) * 100L / items.get(0).getCompressed(CompressionStatsManager.Aggregation.TOTAL));
            Canvas canvas = new Canvas(icon);
            Paint paint = new Paint();
            // The ratio passed to IoUtils.interpolate grows as the bar shrinks: 0 for the top item
            // and 0.75 at 25 percent.
            float midRatio = (100 - percentage) / 100.0f;
            int startColor = resources.getColor(R.color.traffic_top10_usage_bar_start);
            int midColor = resources.getColor(R.color.traffic_top10_usage_bar_mid);
            int startRed = Color.red(startColor);
            int startGreen = Color.green(startColor);
            int startBlue = Color.blue(startColor);
            int midRed = Color.red(midColor);
            int midGreen = Color.green(midColor);
            int midBlue = Color.blue(midColor);
            int mixedRed = IoUtils.interpolate(startRed, midRed, midRatio);
            int mixedGreen = IoUtils.interpolate(startGreen, midGreen, midRatio);
            int mixedBlue = IoUtils.interpolate(startBlue, midBlue, midRatio);
            int mixedColor = Color.rgb(mixedRed, mixedGreen, mixedBlue);
            paint.setColor(mixedColor);
            // The filled part is drawn first, then the background part; with a width of 400 and 25
            // percent, the split falls at 100 pixels.
            canvas.drawRect(0, 0, width * percentage / 100, height, paint);
            paint.setColor(resources.getColor(R.color.traffic_top10_usage_bar_background));
            canvas.drawRect(width * percentage / 100, 0, width, height, paint);
            usageBar.setImageDrawable(new BitmapDrawable(getContext().getResources(), icon));
        }
    }

    final void addItemView(final SiteStats item) {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Inflated with this view as parent for its layout params, but attached only at the end of
        // the method.
        final View view = layoutInflater.inflate(R.layout.textview_traffic_top10_item, this, false);

        // Set favicon.
        Bitmap iconBitmap = item.getIcon();
        // Without a favicon, a 50 by 50 bitmap is used instead, with the host drawn at text size
        // 15 on baseline 15.
        if (iconBitmap == null) {
            int iconSize = 50;
            Bitmap monoColorBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(monoColorBitmap);
            Paint paint = new Paint();
            paint.setTextSize(15f);
            paint.setAntiAlias(true);
            canvas.drawText(item.getHost(), 0, 15, paint);
            iconBitmap = monoColorBitmap;
        }
        ((ImageView) view.findViewById(R.id.traffic_top2_icon)).setImageBitmap(iconBitmap);
        
        // Measuring at the full screen width before the row is added gives the usage bar a
        // measured width, which drawUsageBar needs to size its bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(DisplayUtil.getScreenSize().x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        drawUsageBar(view, item);

        // Shows the title when there is one, otherwise the host.
        String hostOrUrl = item.getTitle() != null ? item.getTitle() : item.getHost();
        ((TextView)view.findViewById(R.id.traffic_top2_url)).setText(hostOrUrl);

        String textCompression = IoUtils.formatBytes(item.getCompressed(CompressionStatsManager.Aggregation.TOTAL));
        ((TextView)view.findViewById(R.id.traffic_top2_compression)).setText(textCompression);

        // Saved bytes are the uncompressed total minus the compressed total, appended after the
        // localized label.
        String textSaved = getContext().getResources().getString(
                R.string.cm_traffic_top10_text_saved) + IoUtils.formatBytes(
                        (long)(item.getUncompressed(CompressionStatsManager.Aggregation.TOTAL)) - (item.getCompressed(CompressionStatsManager.Aggregation.TOTAL)));
        ((TextView)view.findViewById(R.id.traffic_top2_saved)).setText(textSaved);

        View deleteButton = view.findViewById(R.id.traffic_top2_delete_btn);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
                OperaDialog dialog = clearDialog;
                Object[] arrayOfObj = {item.getHost()};
                dialog.setMessage(dialog.getContext().getString(R.string.cm_traffic_top10_delete_confirm, arrayOfObj));
                // Replaces the listener set by any earlier click, so confirming acts on the row
                // clicked last.
                clearDialog.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        removeView(view);
                        // shownCount drops only when the item was still in the list, which keeps
                        // it equal to the row count.
                        if (items.remove(item)) {
                            shownCount--;
                        }
                        // The host is excluded in memory; it reaches the file only when release
                        // runs.
                        excludedHosts.add(item.getHost());
                        // Refills from the waiting sites. With 15 fetched and 10 shown, one delete
                        // leaves 14 items and shownCount 9; then items[9] is appended and
                        // shownCount returns to 10.
                        if (shownCount < items.size()) {
                            addItemView(items.get(shownCount++));
                        }
                        dialog.dismiss();
                    }
                });
                clearDialog.show();
                // Recorded when the dialog opens, whether or not the user confirms.
                UsageStats.record(UsageCategory.UI, clicked.getId(), "single");
            }
        });

        addView(view);
    }

    /**
     * Number of entries in the list, shown or waiting to be shown.
     */
    public int getItemCount() {
        // items stays null until onFinishInflate has fetched the sites.
        return items == null ? 0 : items.size();
    }

    /**
     * Empties the list after the statistics were cleared.
     */
    public void clear() {
        // excludedHosts is left untouched, so hosts removed earlier stay excluded.
        removeAllViews();
        if (items != null) {
            items.clear();
        }
        shownCount = 0;
    }

    /**
     * Keeps the hosts the user removed from the list, for the next time the list is built.
     */
    public void release() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(new File(trafficDir, EXCLUDES_SAVE_FILENAME)));
            // A new HashSet is written so that onFinishInflate can read it back through its
            // HashSet cast.
            oos.writeObject(new HashSet<String>(excludedHosts));
        } catch (IOException e) {
            e.getMessage();
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }
}
