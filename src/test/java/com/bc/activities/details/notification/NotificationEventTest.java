package com.bc.activities.details.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The download notification's buttons: "install" opens the system installer on the downloaded
 * package, "open" launches the installed app; either way the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationEventTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installOpensTheInstallerOnThePackage() throws Exception {
        File apk = new File(app.getFilesDir(), "game.apk");
        new FileOutputStream(apk).close();
        Intent intent = new Intent("bc.intent.brushup.INSTALL_NOTIFICATION")
                .setClass(app, NotificationEvent.class)
                .putExtra("uuid", "ad-1")
                .putExtra("filePath", apk.getAbsolutePath());

        NotificationEvent activity = Robolectric.buildActivity(NotificationEvent.class, intent).create().get();

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertNotNull(installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().toString().startsWith("content://" + app.getPackageName() + ".provider.CloverFileProvider/"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openLaunchesTheInstalledApp() {
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(app.getPackageManager()).installPackage(game);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.game");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, new android.content.pm.ResolveInfo() {
            {
                activityInfo = new android.content.pm.ActivityInfo();
                activityInfo.packageName = "com.example.game";
                activityInfo.name = "com.example.game.Main";
            }
        });
        Intent intent = new Intent("bc.intent.brushup.OPEN_NOTIFICATION")
                .setClass(app, NotificationEvent.class)
                .putExtra("uuid", "ad-2")
                .putExtra("packageName", "com.example.game");

        NotificationEvent activity = Robolectric.buildActivity(NotificationEvent.class, intent).create().get();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.game", started.getComponent() != null ? started.getComponent().getPackageName() : started.getPackage());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openWithoutTheAppStartsNothing() {
        Intent intent = new Intent("bc.intent.brushup.OPEN_NOTIFICATION")
                .setClass(app, NotificationEvent.class)
                .putExtra("uuid", "ad-3")
                .putExtra("packageName", "com.example.absent");

        NotificationEvent activity = Robolectric.buildActivity(NotificationEvent.class, intent).create().get();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
