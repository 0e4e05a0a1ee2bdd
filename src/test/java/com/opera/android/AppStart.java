package com.opera.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.utilities.CommandLine;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: starts the app as a user does, from the launcher activity with the given intent
 * through the EULA dialog's agree button, and hands the intent that the launcher sends on to the
 * main activity.
 */
public final class AppStart {
    /** The main activity that the last launch started. */
    public static ActivityController<OperaMainActivity> lastLaunched;

    private AppStart() {
    }

    public static ActivityController<OperaMainActivity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartRunner.provideRendererLibrary(app);
        StartRunner.provideStorage();
        intent.setClass(app, OperaStartActivity.class);
        Robolectric.buildActivity(OperaStartActivity.class, intent).setup();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.agree).performClick();
            idle();
        }
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<OperaMainActivity> main = Robolectric.buildActivity(OperaMainActivity.class, next);
        main.setup();
        lastLaunched = main;
        idle();
        return main;
    }

    public static ActivityController<OperaMainActivity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Lets the main looper run the app's posted work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Taps the menu button that shows: the start page's bar's, else the bottom bar's of a page. */
    public static void openMenu(OperaMainActivity main) {
        View button = main.findViewById(R.id.bottom_navigation_bar_opera_menu_button_in_main_ui);
        if (!button.isShown()) {
            button = main.findViewById(R.id.bottom_navigation_bar_opera_menu_button);
        }
        assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0);
        button.performClick();
        idle();
    }

    /** Opens the settings from the bottom bar's menu. */
    public static void openSettings(OperaMainActivity main) {
        openMenu(main);
        main.findViewById(R.id.function_menu_settings_button).performClick();
        idle();
    }

    /** Gives the app these command-line switches, as the file CommandLine reads them from. */
    public static void switches(String line) throws IOException {
        File file = File.createTempFile("cmdline", null);
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8));
        CommandLine.initFromFile(file.getPath());
    }
}
