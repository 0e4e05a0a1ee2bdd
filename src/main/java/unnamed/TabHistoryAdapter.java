/*
 * Keeps a newest-first list of up to ten recently visited pages for the tab menu and shows it
 * grouped under day headings. Entries come from bus events about tab updates, navigation, exit and
 * clearing. The constructor reads them back from the private file tabhistory.bin, and save writes
 * them there. The constructor also gives the ListView a header spacer, a footer link to the full
 * history, and a scroll listener that rewrites a separate group-title view. Clicking a row opens
 * its URL through a NavigationRequest.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class TabHistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private int itemLayoutId;
    private LayoutInflater inflater;
    private TextView groupTitleView;
    private int iconSize;
    private HistoryScrollListener scrollListener;
    private final List<HistoryEntry> items;

    public TabHistoryAdapter(Context context, int layoutId, ListView listView, TextView groupTitleView) {
        items = new LinkedList<>();
        scrollListener = new HistoryScrollListener();
        this.context = context;
        itemLayoutId = layoutId;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.groupTitleView = groupTitleView;

        iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.tab_menu_history_item_icon_size);
        // Subscribing here means entries keep arriving whether or not the list is on screen.
        EventDispatcher.register(new HistoryEventListener(), EventDispatcher.Group.Main);

        View placeHolder = new View(context);
        // The header spacer shifts list positions by one, which the scroll listener accounts for.
        placeHolder.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, this.context.getResources().getDimensionPixelSize(R.dimen.tab_menu_history_listview_header)));
        listView.addHeaderView(placeHolder);

        View goToHistoryItem = inflater.inflate(R.layout.tab_menu_history_item_go_to_history, listView, false);
        listView.addFooterView(goToHistoryItem);
        goToHistoryItem.findViewById(R.id.go_to_history).setOnClickListener(this);
        // The footer row itself is disabled, so only its inner go_to_history view reacts to taps,
        // through onClick.
        goToHistoryItem.setEnabled(false);

        listView.setOnScrollListener(scrollListener);

        // A missing or unreadable file leaves the list empty.
        load();
        listView.setEmptyView(listView.getRootView().findViewById(R.id.history_list_empty_view));
    }

    private void addEntry(String title, String url) {
        // Start page visits are never recorded.
        if (UrlUtils.isStartpageUrl(url)) {
            return;
        }

        // The newest entry goes first at index 0, stamped with the current time. The list holds at
        // most ten entries before this insert, so the loop then removes only the eleventh, at
        // index 10.
        items.add(0, new HistoryEntry((new Date()).getTime(), title, url));
        for (int i = 10; i < items.size(); i++) {
            items.remove(i);
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.go_to_history) {
            // Row clicks come from the content child. Its parent is the inflated row carrying the
            // holder, whose position was set by the last bindView.
            HistoryViewHolder holder = (HistoryViewHolder) ((View) view.getParent()).getTag();
            HistoryEntry entry = items.get(holder.position);
            // shouldSave is false exactly when the current tab shows the start page.
            boolean shouldSave = !UrlUtils.isStartpageUrl(SystemUtil.getMainActivity().getTabManager().getCurrentTab().getUrl());
            EventDispatcher.post(new NavigationRequest(entry.url, BrowserController.OpenSource.History, shouldSave));
            EventDispatcher.post(new NewTabEvent());
            EventLogger.log(EventLogger.Scope.UI, EventLogger.EventName.TAB_MENU_HISTORY, "TMClickHistory");
        } else {
            EventDispatcher.post(new AddContainerRequest(new BookmarkHistoryFragment(1)));
            EventLogger.log(EventLogger.Scope.UI, EventLogger.EventName.TAB_MENU_HISTORY, "TMGotoHistory");
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay stable across inserts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // Only new rows get a holder and a click listener; recycled rows already carry both
            // from createViewHolder.
            view = createViewHolder(parent);
        } else {
            view = convertView;
        }
        bindView(view, position);
        return view;
    }

    private View createViewHolder(ViewGroup parent) {
        View convertView = inflater.inflate(itemLayoutId, parent, false);
        HistoryViewHolder holder = new HistoryViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.tab_menu_history_list_item_title);
        holder.urlView = (TextView) convertView.findViewById(R.id.tab_menu_history_list_item_url);
        holder.icon = (ImageView) convertView.findViewById(R.id.tab_menu_history_list_item_icon);
        holder.leftIcon = (ImageView) convertView.findViewById(R.id.tab_menu_history_list_item_left_icon);
        holder.dateView = (TextView) convertView.findViewById(R.id.tab_menu_history_list_item_date);
        convertView.setTag(holder);
        convertView.findViewById(R.id.tab_menu_history_list_item_content).setOnClickListener(this);

        return convertView;
    }

    private void bindView(View convertView, int position) {
        HistoryViewHolder holder = (HistoryViewHolder) convertView.getTag();
        // The position is stored so onClick can map the row back to the entry it currently shows.
        holder.position = position;
        HistoryEntry entry = items.get(position);
        bindDate(holder, position, entry);
        loadIcon(holder.icon, entry.url, entry.title);
        setTitleText(holder.titleView, entry.title);
        setUrlText(holder.urlView, entry.url);
    }

    private boolean showDateHeader(int position) {
        HistoryEntry entry = items.get(position);
        // Items are newest first, so a heading appears on the first entry and wherever an entry
        // falls on a different local day from the one above it.
        boolean show = position == 0;
        long timeZoneOffset = TimeZone.getDefault().getRawOffset();
        long date = entry.time + timeZoneOffset;
        if (position > 0) {
            HistoryEntry previous = items.get(position - 1);
            long previousDate = previous.time + timeZoneOffset;
            // Day index is local milliseconds divided by 86,400,000, and the raw offset ignores
            // daylight saving. Entries at 10:00 and 09:00 on the same day give diff 0, so no
            // heading.
            int diff = (int) (date / 86400000L) - (int) (previousDate / 86400000L);
            show = Math.abs(diff) != 0;
        }
        return show;
    }

    private int getDateLabel(int position) {
        HistoryEntry entry = items.get(position);
        long timeZoneOffset = TimeZone.getDefault().getRawOffset();
        long now = (new Date()).getTime() + timeZoneOffset;
        long date = entry.time + timeZoneOffset;
        // For an entry at 23:00 yesterday with now at 01:00 today, the day indices differ by 1, so
        // the label is yesterday. A difference of 0 or less (a future time) counts as today, and 3
        // or more as long ago.
        int daysSince = (int) (now / 86400000L) - (int) (date / 86400000L);
        int label;
        if (daysSince <= 0) {
            label = R.string.tab_menu_today;
        } else if (daysSince == 1) {
            label = R.string.tab_menu_yesterday;
        } else if (daysSince == 2) {
            label = R.string.tab_menu_day_before_yesterday;
        } else {
            label = R.string.tab_menu_days_long_ago;
        }

        return label;
    }

    private void bindDate(HistoryViewHolder holder, int position, HistoryEntry entry) {
        boolean show = showDateHeader(position);
        if (show) {
            int label = getDateLabel(position);
            holder.dateView.setVisibility(View.VISIBLE);
            holder.dateView.setText(label);
            // A hollow circle marks the first entry of a day and a solid circle marks the rest.
            holder.leftIcon.setImageResource(R.drawable.tab_menu_history_hollow_circle);
        } else {
            holder.dateView.setVisibility(View.GONE);
            holder.leftIcon.setImageResource(R.drawable.tab_menu_history_solid_circle);
        }
    }

    private void loadIcon(ImageView icon, String url, String title) {
        Bitmap bitmap = null;

        if (!UrlUtils.isStartpageUrl(url)) {
            // The cached icon is scaled to iconSize; otherwise one is drawn from the URL. Start
            // page URLs, or a null drawn icon, fall back to the home drawable.
            bitmap = IconCache.getCachedBitmap(url);
            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);
            }
            if (bitmap == null) {
                bitmap = IconRenderer.createIcon(iconSize, iconSize, url);
            }
        }

        if (bitmap == null) {
            icon.setImageResource(R.drawable.tab_menu_home_icon);
        } else {
            icon.setImageBitmap(bitmap);
        }
    }

    private void setTitleText(TextView titleView, String title) {
        // Empty titles and titles that are internal URLs show the start page label.
        if (!TextUtils.isEmpty(title) && !UrlUtils.isInternalUrl(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.startpage);
        }
    }

    private void setUrlText(TextView urlView, String url) {
        if (UrlUtils.isStartpageUrl(url)) {
            urlView.setText(R.string.tab_menu_start_page_url_concise);
        } else {
            url = UrlUtils.getDisplayUrl(url);
            urlView.setText(url);
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(context.openFileInput("tabhistory.bin")));
            readEntries(in);
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public void save() {
        DataOutputStream out = null;

        try {
            // Data is written to a temp file, flushed and synced to disk, then renamed over
            // tabhistory.bin, so a failure part-way leaves the previous file in place. On any
            // exception the temp file is deleted.
            FileOutputStream outp = context.openFileOutput("tabhistory.bin.tmp", Context.MODE_PRIVATE);
            out = new DataOutputStream(new BufferedOutputStream(outp));
            writeEntries(out);
            out.flush();
            outp.getFD().sync();

            File f = context.getFileStreamPath("tabhistory.bin.tmp");
            f.renameTo(context.getFileStreamPath("tabhistory.bin"));
        } catch (Exception e) {
            File f = context.getFileStreamPath("tabhistory.bin.tmp");
            if (f.exists()) {
                f.delete();
            }
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private void writeEntries(DataOutputStream out) throws IOException {
        // The format is the version int 1, the entry count, then for each entry the time as a long
        // and the title and url as modified UTF-8. readEntries must mirror this order.
        out.writeInt(1);

        out.writeInt(items.size());
        for (HistoryEntry entry : items) {
            out.writeLong(entry.time);
            out.writeUTF(entry.title);
            out.writeUTF(entry.url);
        }
    }

    private void readEntries(DataInputStream in) throws IOException {
        int version = in.readInt();
        // Any other version is ignored and the list stays empty.
        if (version != 1) {
            return;
        }

        int count = in.readInt();
        // At most ten entries are read, even if the count is larger. A truncated file throws
        // EOFException part-way, and the entries already added are kept.
        for (int i = 0; i < count && i < 10; i++) {
            long time = in.readLong();
            String title = in.readUTF();
            String url = in.readUTF();
            items.add(new HistoryEntry(time, title, url));
        }
    }

    static class HistoryViewHolder {
        int position;
        ImageView icon;
        ImageView leftIcon;
        TextView titleView;
        TextView urlView;
        TextView dateView;

        private HistoryViewHolder() {
        }
    }

    class HistoryEntry {
        /**
         * Milliseconds since the epoch, from Date.getTime.
         */
        final long time;
        final String title;
        final String url;

        public HistoryEntry(long time, String title, String url) {
            super();
            this.time = time;
            this.title = title;
            this.url = url;
        }
    }

    class HistoryEventListener {

        @Subscribe
        public void onTabsChanged(ExitEvent event) {
            for (Tab tab : SystemUtil.getMainActivity().getTabManager().getTabs()) {
                if (!tab.isDestroyed()) {
                    addEntry(getTabTitle(tab), tab.getUrl());
                }
            }

        }

        @Subscribe
        public void onTabUpdated(PlainEvent event) {
            if (!event.tab.isDestroyed()) {
                addEntry(getTabTitle(event.tab), event.tab.getUrl());
            }
        }

        private String getTabTitle(Tab tab) {
            // Falls back to the URL when a tab has no title.
            String title = tab.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = tab.getUrl();
            }
            return title;
        }

        @Subscribe
        public void onTabHistoryAdded(NavigationHistoryEvent event) {
            // The event's snapshot must be a BrowserTab.NavigationSnapshot, or the cast throws.
            BrowserTab.NavigationSnapshot.SnapshotEntry entry = ((BrowserTab.NavigationSnapshot) event.snapshot).getCurrentEntry();
            addEntry(entry.title, entry.url);
        }

        @Subscribe
        public void onHistoryCleared(HistoryClearedEvent event) {
            clear();
        }
    }

    class HistoryScrollListener implements AbsListView.OnScrollListener {

        private int scrollState;
        private int lastFirstVisible;

        private HistoryScrollListener() {
            super();
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.scrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView list, int first, int visibleCount, int totalCount) {
            // When the list is idle (state 0) or the first row is unchanged, there is nothing to
            // update.
            if (scrollState == 0 || first == lastFirstVisible) {
                return;
            }

            // first counts the header spacer, so first - 1 is the adapter index of the top visible
            // entry. At 0 the spacer is still visible and the title shows the recently-closed
            // label.
            int date = first > 0
                    ? getDateLabel((first - 1))
                    : R.string.tab_menu_recently_close;

            groupTitleView.setText(date);
            lastFirstVisible = first;
        }
    }

}
