package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.opera.android.errorpage.ErrorPageLinkManager;
import com.opera.android.topurl.TopUrlManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DelayedInitializationManagerTest {
    private static void config(Application app, String type, String xml) throws Exception {
        File file = new File(app.getApplicationInfo().dataDir, "drarino/pushedcontent/" + type + "/config.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aLowMemoryDeviceLoadsTopUrlsAndErrorPageLinksQueuedAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        config(app, "TopUrls", "<TopUrls displayCount=\"5\"><topurl title=\"Example\" level=\"0\" keyword=\"ex\">"
                + "<url ori=\"example.test\" dest=\"http://example.test/\"/></topurl></TopUrls>");
        config(app, "ErrorPageLink", "<ErrorPageLink><errorpagelink title=\"Help\" src=\"http://help.test/\">"
                + "</errorpagelink></ErrorPageLink>");
        AppStart.launch();
        for (int i = 0; i < 20 && ErrorPageLinkManager.getInstance().getItems(true).isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, TopUrlManager.getInstance().getTopUrlsByKeyword("ex").size());
        assertEquals(1, ErrorPageLinkManager.getInstance().getItems(true).size());
    }
}
