package com.opera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import com.drarino.browser.R;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.CommandLine;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import unnamed.NavigationRequest;
import unnamed.Subscribe;

@RunWith(RobolectricTestRunner.class)
public class OperaStartActivityTest {
    private final List<String> opened = new ArrayList<String>();

    @Subscribe
    public void onNavigation(NavigationRequest request) {
        opened.add(request.url);
    }

    /** The host draws the window's first frame: the splash of a start with a URL waits for it. */
    static void drawFrame(OperaMainActivity main) {
        main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        AppStart.idle();
    }

    /** What the launcher hands on to a running main activity. */
    public static void deliver(ActivityController<OperaMainActivity> main, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        intent.setClass(app, OperaStartActivity.class);
        Robolectric.buildActivity(OperaStartActivity.class, intent).setup();
        main.newIntent(shadowOf(app).getNextStartedActivity());
        AppStart.idle();
    }

    /** A user sees the control and can tap it: shown, with a size. */
    public static void assertShown(View view) {
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
    }

    /**
     * Nothing of the main UI (the start page, its bars) is drawn on or through the page in front:
     * the window looks the same with the main UI hidden. Needs native graphics.
     */
    public static void assertStartPageCovered(OperaMainActivity main) {
        View startPage = main.findViewById(R.id.main_ui);
        assertTrue(startPage.isShown());
        Bitmap shown = picture(main);
        startPage.setVisibility(View.INVISIBLE);
        Bitmap hidden = picture(main);
        startPage.setVisibility(View.VISIBLE);
        assertTrue(shown.sameAs(hidden));
    }

    /** The window as drawn: a frame that ends a list's scroll bar, as the first one starts its fading. */
    private static Bitmap picture(OperaMainActivity main) {
        View window = main.getWindow().getDecorView();
        Bitmap picture = null;
        for (int frame = 0; frame < 2; frame++) {
            AppStart.idle();
            picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
        }
        return picture;
    }

    public static String shownFragment(OperaMainActivity main) {
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        return top == null ? null : top.getClass().getSimpleName();
    }

    @Test
    public void theEulaIsAskedOnlyOnTheFirstStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartRunner.provideRendererLibrary(app);
        OperaStartActivity start = Robolectric.buildActivity(OperaStartActivity.class).setup().get();
        Dialog eula = ShadowDialog.getLatestDialog();
        AppStart.idle();
        assertShown(eula.findViewById(R.id.disagree));
        assertShown(eula.findViewById(R.id.agree));
        eula.findViewById(R.id.disagree).performClick();
        assertTrue(eula.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(SettingsManager.getInstance().getBoolean("eula_accepted"));

        eula.findViewById(R.id.agree).performClick();
        assertEquals(OperaMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // A second start goes straight on.
        start = Robolectric.buildActivity(OperaStartActivity.class).setup().get();
        assertFalse(ShadowDialog.getLatestDialog() != eula && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(OperaMainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void linksAndSearchesFromOtherAppsOpen() throws Exception {
        EventDispatcher.register(this);
        ActivityController<OperaMainActivity> main =
                AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")));
        drawFrame(main.get());
        assertTrue(opened.toString(), opened.contains("http://example.com/a"));

        deliver(main, new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", "drarino"));
        assertTrue(opened.toString(), opened.get(opened.size() - 1).contains("drarino"));

        ArrayList<String> voice = new ArrayList<String>();
        voice.add("spoken words");
        deliver(main, new Intent("android.speech.action.VOICE_SEARCH_RESULTS")
                .putStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_STRINGS", voice));
        assertTrue(opened.toString(), opened.get(opened.size() - 1).contains("spoken"));
    }

    /** A start keeps the pushed splash; the next start shows its image before the main screen, and a tap opens its click URL. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePushedSplashShowsAtTheNextStartAndATapOpensItsClickUrl() throws Exception {
        Bitmap image = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        HttpServer server = LocalHttp.serve(ex -> {
            String site = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
            String path = ex.getRequestURI().getPath();
            if (path.equals("/SplashScreen/config.xml")) {
                LocalHttp.reply(ex, 200, ("<SplashScreen resourcePath=\"" + site + "/img/\" startTime=\""
                        + time.format(new Date(now - 3600000)) + "\" endTime=\"" + time.format(new Date(now + 3600000))
                        + "\" clickUrl=\"" + site + "/promo.html\"><Resource fileName=\"splash.png\"/></SplashScreen>")
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                boolean isImage = path.endsWith("/splash.png");
                LocalHttp.reply(ex, isImage ? 200 : 404, isImage ? png.toByteArray() : null);
            }
        });
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            AppStart.switches("--pushed-content-url=" + site);
            ActivityController<OperaMainActivity> first = AppStart.launch();
            File kept = new File(DrarinoPushedContentManager.getInstance().getPushedContentTypeResBase(
                    DrarinoPushedContentManager.PushedContentType.SPLASH), "splash.png");
            for (int i = 0; i < 100 && !kept.getPath().equals(SettingsManager.getInstance().getString("pushed_splash_path")); i++) {
                Thread.sleep(100);
                AppStart.idle();
            }
            first.pause().stop().destroy(); // the next start is a new process
            ShadowDialog.reset();

            OperaMainActivity main = AppStart.launch().get();
            View splash = main.findViewById(R.id.splash_ui);
            assertShown(splash);
            Bitmap shown = Bitmap.createBitmap(splash.getWidth(), splash.getHeight(), Bitmap.Config.ARGB_8888);
            splash.draw(new Canvas(shown));
            assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

            splash.performClick();
            AppStart.idle();
            assertNull(main.findViewById(R.id.splash_ui));
            BottomNavigationBarTest.load(main, site + "/promo.html");
            assertEquals(site + "/promo.html", main.getTabManager().getCurrentTab().getUrl());
            assertShown(main.findViewById(R.id.bottom_navigation_bar_back_button)); // the page's bar, not the start page's
        } finally {
            server.stop(0);
            CommandLine.initFromFile("/nonexistent");
        }
    }
}
