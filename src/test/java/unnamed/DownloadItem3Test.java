package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.opera.android.EventDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The download item's rules that the list, the tips and the service bridge rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadItem3Test {

    /** Records the service commands the item sends. */
    static class Item extends DownloadItem3 {
        final List<String> commands = new ArrayList<String>();

        Item(long created) {
            super(new File("/sdcard/Download/a.apk"));
            serverId = created;
        }

        @Override public String getSourceUrl() { return "http://127.0.0.1/a.apk"; }
        @Override public void start() { commands.add("start"); }
        @Override public void pause() { commands.add("pause"); }
        @Override public void cancel() { commands.add("cancel"); }
        @Override public void remove() { commands.add("remove"); }
        @Override public String getMimeType() { return null; }
        @Override public int getCategory() { return -1; }
        @Override protected void doStart() { commands.add("removeKeepFile"); }
        @Override protected void doPause() { commands.add("removeWithFile"); }
    }

    static class Events {
        final List<Object> seen = new ArrayList<Object>();

        @Subscribe
        public void onState(DownloadStateEvent event) {
            seen.add(event);
        }

        @Subscribe
        public void onProgress(DownloadProgressEvent event) {
            seen.add(event);
        }
    }

    private final Events events = new Events();

    @Before
    public void register() {
        EventDispatcher.register(events);
    }

    @After
    public void unregister() {
        EventDispatcher.unregister(events);
    }

    @Test
    public void stateChangesArePostedOnceAndCompletionIsStamped() {
        Item item = new Item(1);
        assertEquals(DownloadItem3.DownloadState.NOT_START, item.getState());

        item.setState(DownloadItem3.DownloadState.IN_PROGRESS);
        item.setState(DownloadItem3.DownloadState.IN_PROGRESS);
        assertEquals(1, events.seen.size());
        DownloadStateEvent event = (DownloadStateEvent) events.seen.get(0);
        assertSame(item, event.item);
        assertEquals(DownloadItem3.DownloadState.IN_PROGRESS, event.state);
        assertFalse(item.isFinished());
        assertEquals(0, item.getCompletedTime());

        long before = System.currentTimeMillis();
        item.setState(DownloadItem3.DownloadState.COMPLETED);
        assertTrue(item.isFinished());
        assertTrue(item.getCompletedTime() >= before);

        // A broken file is finished too: it leaves the running list and counts as done.
        item.setState(DownloadItem3.DownloadState.FILE_BROKEN);
        assertTrue(item.isFinished());
        assertEquals(3, events.seen.size());
    }

    @Test
    public void restoredStateIsNotPostedAndProgressIsAFraction() {
        Item item = new Item(1);
        item.applyState(DownloadItem3.DownloadState.PAUSED);
        assertTrue(events.seen.isEmpty());

        item.setPercent(0.25);
        assertEquals(0.25, item.getProgress(), 0);
        DownloadProgressEvent progress = (DownloadProgressEvent) events.seen.get(0);
        assertEquals(0.25, progress.progress, 0);
    }

    @Test
    public void removalKeepsOrDeletesTheFileAndNewestSortsFirst() {
        Item older = new Item(100);
        Item newer = new Item(200);
        older.startFromManager();
        newer.pauseFromManager();
        assertEquals(Arrays.asList("removeKeepFile"), older.commands);
        assertEquals(Arrays.asList("removeWithFile"), newer.commands);

        List<DownloadItem3> items = new ArrayList<DownloadItem3>(Arrays.asList(older, newer));
        Collections.sort(items);
        assertSame(newer, items.get(0));
        assertTrue(older.getCreationOrder() < newer.getCreationOrder());
    }
}
