package com.opera.spx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void aGameOpensInTheShellOnlyWithTheRuntimeInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        Shell shell = Shell.getInstance();
        shell.init(browser, "com.drarino.browser.intent.action.START_SPHINX_SERVICE");

        shell.start("http://games.localhost/index.html", 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        PackageInfo runtime = new PackageInfo();
        runtime.packageName = Shell.getRuntimePkgName();
        shadowOf(app.getPackageManager()).installPackage(runtime);
        shell.start("http://games.localhost/index.html", 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GEShellActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://games.localhost/index.html", started.getStringExtra("url"));
        assertEquals("com.drarino.browser.intent.action.START_SPHINX_SERVICE", started.getStringExtra("action"));

        // The runtime's classes cannot be loaded here, so the shell gives up and closes.
        ActivityController<GEShellActivity> controller = Robolectric.buildActivity(GEShellActivity.class, started).create();
        assertTrue(controller.get().isFinishing());
        shell.deinit();
    }
}
