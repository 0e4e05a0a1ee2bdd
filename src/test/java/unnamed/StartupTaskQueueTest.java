package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.opera.android.EventDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The main activity's startup tasks: a low-memory device holds them until startup completes and
 * then runs them one per turn of the UI thread, in the order of their types.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTaskQueueTest {
    private final List<String> ran = new ArrayList<String>();

    private StartupTaskQueue.Task task(final StartupTaskQueue.TaskType type) {
        return new StartupTaskQueue.Task(type) {
            @Override
            public void run() {
                ran.add(type.name());
            }
        };
    }

    @Test
    public void aLowMemoryDeviceRunsTheTasksInTypeOrderAfterStartup() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Shadows.shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setIsLowRamDevice(true);
        StartupTaskQueue queue = StartupTaskQueue.getInstance();
        queue.init(activity);

        queue.post(task(StartupTaskQueue.TaskType.TabMenu));
        queue.post(task(StartupTaskQueue.TaskType.LoadSearchEngines));
        queue.post(task(StartupTaskQueue.TaskType.InitOperaFunctionMenu));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), ran);

        EventDispatcher.post(new StartupCompleteEvent());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LoadSearchEngines", "InitOperaFunctionMenu", "TabMenu"), ran);
    }
}
