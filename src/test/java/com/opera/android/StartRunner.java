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
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.List;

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

    /** Lets the looper run, then starts, in order, the activities that the app asked for. */
    private void settle() throws Exception {
        int seconds = Integer.parseInt(System.getProperty("start.seconds", "3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        }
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
