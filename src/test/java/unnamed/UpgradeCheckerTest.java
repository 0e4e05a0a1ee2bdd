package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.drarino.servers.UpdateServer;
import com.opera.android.AppStart;
import com.opera.android.utilities.CommandLine;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckerTest {
    private static Object check(Context context) throws Exception {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<Object>(1);
        UpgradeChecker checker = new UpgradeChecker(true, "armeabi-v7a", "");
        checker.setCallback(new UpgradeChecker.Callback() {
            @Override
            public void onCheckResult(UpgradeInfo info) {
                result.add(info == null ? "none" : info);
            }
        });
        checker.start(context);
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void onlyANewerReadableOfferFromTheSetServerCounts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CommandLine.initFromFile("/nonexistent");
        assertEquals("none", check(context)); // no server set: no check

        UpdateServer server = new UpdateServer();
        try {
            AppStart.switches("--upgrade-server-url=" + server.check());
            int mine = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

            server.offer(mine, "{\"apk\":{\"version\":\"same\",\"url\":\"u\"}}");
            assertEquals("none", check(context)); // this version: 204

            server.offer(mine + 1, "{\"interval\":60,\"apk\":{\"version\":\"next\",\"url\":\"u\",\"size\":5}}");
            UpgradeInfo info = (UpgradeInfo) check(context);
            assertEquals("next", info.getApkPart().version);
            assertEquals(60, info.intervalSeconds);
            assertNull(info.getCorePart());

            server.offer(mine + 1, "not json");
            assertEquals("none", check(context));
        } finally {
            server.stop();
        }
    }
}
