package com.opera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: the host's part, and no more. Robolectric creates the Application
 * that the manifest names; this launches the manifest's launcher activity with the intent given on
 * the command line, hands each activity that the app starts on to Robolectric, lets the main looper
 * run, and writes target/start/screen.png and target/start/texts.txt.
 *
 * System properties (mvn -Dname=value): start.url (a URL to view), start.action (an intent action
 * of the app, e.g. com.opera.android.action.SHOW_DOWNLOADS), start.query (a WEB_SEARCH query),
 * start.click (resource id names to click in order, comma separated, e.g. agree), start.seconds
 * (how long the looper runs after each step, default 3).
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {
    private Activity top;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(intent, 0);
        if (launchers.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        String launcher = launchers.get(0).activityInfo.name;
        provideRendererLibrary(app);

        String url = System.getProperty("start.url", "");
        String action = System.getProperty("start.action", "");
        String query = System.getProperty("start.query", "");
        if (!url.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (!query.isEmpty()) {
            intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra("query", query);
        } else if (!action.isEmpty()) {
            intent = new Intent(action);
        }
        intent.setComponent(new ComponentName(app, launcher));

        launch(intent);
        for (String id : System.getProperty("start.click", "").split(",")) {
            if (!id.trim().isEmpty()) {
                click(app, id.trim());
            }
        }
        write(app);
    }

    /**
     * The launcher checks for the renderer's native library, which this build does not make: the
     * run puts an empty file of that name where the app's native libraries are looked up.
     */
    static void provideRendererLibrary(Application app) throws Exception {
        ApplicationInfo info = app.getApplicationInfo();
        if (info.nativeLibraryDir == null) {
            info.nativeLibraryDir = new File("target/start/lib").getAbsolutePath();
        }
        File dir = new File(info.nativeLibraryDir);
        dir.mkdirs();
        new File(dir, "libch.so").createNewFile();
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        controller.setup();
        top = controller.get();
        settle();
    }

    /**
     * Lets the looper run, then starts, in order, the activities that the app asked for. While it
     * runs, the window is drawn frame by frame as a display would (Robolectric itself draws
     * nothing, and a view may wait for its first draw).
     */
    private void settle() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "3"));
        for (int ms = 0; ms < seconds * 1000; ms += FRAME_MILLIS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            renderPages(top.getWindow().getDecorView());
            drawFrame();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        }
    }

    private static final int FRAME_MILLIS = 100;
    private final Map<WebView, String> rendered = new WeakHashMap<>();

    /**
     * The renderer's stand-in (Robolectric's WebView loads nothing): for each WebView on the
     * screen that was asked to load a URL it has not loaded yet, the page is fetched and the
     * WebView's clients are told, as a renderer would: started, title, progress, finished (or the
     * error). Nothing is drawn.
     */
    private void renderPages(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null && !url.equals(rendered.get(webView))) {
                rendered.put(webView, url);
                render(webView, url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                renderPages(group.getChildAt(i));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void render(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        if (client == null) {
            client = new WebViewClient();
        }
        if (chrome == null) {
            chrome = new WebChromeClient();
        }
        client.onPageStarted(webView, url, null);
        String title = null;
        String error = null;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    Matcher matcher = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(page);
                    title = matcher.find() ? matcher.group(1).trim() : null;
                }
            } catch (Exception e) {
                error = e.toString();
            }
        }
        if (error != null) {
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, error, url);
        } else {
            if (title != null) {
                chrome.onReceivedTitle(webView, title);
            }
            chrome.onProgressChanged(webView, 100);
        }
        client.onPageFinished(webView, url);
    }
    private Bitmap frame;

    private void drawFrame() {
        View decor = top.getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return;
        }
        if (frame == null || frame.getWidth() != decor.getWidth()
                || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        decor.draw(new Canvas(frame));
    }

    private void click(Application app, String idName) throws Exception {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalStateException("no view with id " + idName + " on the screen");
        }
        view.performClick();
        settle();
    }

    private void write(Application app) throws Exception {
        File dir = new File("target/start");
        dir.mkdirs();
        View decor = top.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 720;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        StringBuilder texts = new StringBuilder();
        texts.append("activity: ").append(top.getClass().getName()).append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            dialogDecor.draw(canvas);
            texts.append("dialog:\n");
            collect(dialogDecor, texts);
            texts.append("window:\n");
        }
        collect(decor, texts);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.print(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
