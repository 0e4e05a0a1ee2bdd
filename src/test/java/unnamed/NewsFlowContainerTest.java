package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The news list's container: opening and collapsing report the pull changes that the page
 * controller follows, actions queued for a state run once it is reached, and a refresh result
 * is kept until the refresh has started; a refresh of the collapsed list ends collapsed.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFlowContainerTest {

    private final List<String> calls = new ArrayList<String>();
    private NewsFlowContainer container;
    private RecyclerView list;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        container = new NewsFlowContainer(context);
        container.initHeader();
        container.bindHost(new AdapterHost(list), new NewsFlowContainer.Builder()
                .setHeaderHeight(300).setRefreshHeight(100).setStopOffset(50).setMaxOffset(400));
        container.setListener(new NewsFlowContainer.Listener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onPullChanged(boolean to) {
                calls.add("pull:" + to);
            }

            @Override
            public void onRelease() {
                calls.add("release");
            }

            @Override
            public void onReset() {
                calls.add("reset");
            }

            @Override
            public void onRefreshDone() {
                calls.add("done");
            }
        });
    }

    @Test
    public void openingAndCollapsingReportThePull() {
        assertEquals(1, container.getController().getState());

        container.setRefreshing(true);
        assertEquals(0, container.getController().getState());
        assertEquals("pull:true", calls.get(0));

        container.setRefreshing(false);
        assertEquals(1, container.getController().getState());
        assertEquals(true, calls.contains("pull:false"));
        assertEquals(true, calls.contains("release"));
    }

    @Test
    public void queuedActionRunsWhenTheListIsOpen() {
        final boolean[] ran = new boolean[1];
        container.performOrQueue(true, new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertEquals(4, container.getController().getState());
        assertEquals(false, ran[0]);

        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(0, container.getController().getState());
        assertEquals(true, ran[0]);
    }

    @Test
    public void refreshResultWaitsForTheRefreshToStart() {
        container.setRefreshing(true);
        container.startPull();
        assertEquals(9, container.getController().getState());

        container.finishRefresh(true, "5 new");
        assertEquals(9, container.getController().getState());

        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(true, calls.contains("reset"));
        assertEquals(true, calls.contains("done"));
    }

    @Test
    public void aRefreshOfTheCollapsedListEndsCollapsed() {
        container.startPull();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        container.finishRefresh(true, "5 new");
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);

        assertEquals(1, container.getController().getState());
        assertEquals(300f, list.getTranslationY(), 0f);
    }
}
