package com.opera.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: the host's part, and no more. Robolectric creates the Application
 * that the manifest names; this launches the manifest's launcher activity with the intent given on
 * the command line, hands each activity that the app starts on to Robolectric, lets the main looper
 * run, and writes target/start/screen.png and target/start/texts.txt (with the dialogs and popup windows shown).
 *
 * System properties (mvn -Dname=value): start.url (a URL to view), start.action (an intent action
 * of the app, e.g. com.opera.android.action.SHOW_DOWNLOADS), start.query (a WEB_SEARCH query),
 * start.click (resource id names to click in order, comma separated, e.g. agree), start.steps
  * (steps after the clicks, comma separated: click:id, click:id/id or click:id@text (nearest the text), tap:text (the shown text's
  * clickable view or list item; a view below the fold is scrolled to; either acts only on a view that a finger can touch), link:text (the shown page's link),
  * long:text (a long press on the page's link or image), swipe:left or swipe:right (a finger across the
  * screen; swipe:left@id across that view), type:id=text typed into that view as the
  * keyboard would (type:id<file: the file's text when the step runs), key:enter as the keyboard's enter key
  * on the focused view, key:back the back key), start.switches (the
 * app's command line switches), start.hosts (name=127.0.0.1:port,… for the renderer's fetches),
 * start.seconds (how long the looper runs after each step, default 3). Each permission request is
 * answered as a user who allows it.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartRunner.RendererWebView.class)
public class StartRunner {
    private Activity top;
    private final List<Activity> activities = new ArrayList<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private static final Map<String, String> HOSTS = new HashMap<>();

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
        provideStorage();
        // A service that the app binds is created and hands its binder over, as on a device
        // (Robolectric otherwise hands a null binder unless told).
        System.setProperty("robolectric.bindRealServices", "true");
        AppStart.switches(System.getProperty("start.switches", ""));
        for (String host : System.getProperty("start.hosts", "").split(",")) {
            String[] pair = host.split("=", 2);
            if (pair.length == 2) {
                HOSTS.put(pair[0].trim(), pair[1].trim());
            }
        }

        String browser = System.getProperty("start.browser", "");
        if (!browser.isEmpty()) {
            // What the system answers web links with: another browser, or "android", the chooser
            // of a device on which no browser is the default.
            ResolveInfo answer = new ResolveInfo();
            answer.activityInfo = new ActivityInfo();
            answer.activityInfo.packageName = browser;
            answer.activityInfo.name = browser + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), answer);
        }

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
        List<String> steps = new ArrayList<>();
        for (String id : System.getProperty("start.click", "").split(",")) {
            steps.add("click:" + id);
        }
        steps.addAll(Arrays.asList(System.getProperty("start.steps", "").split(",")));
        for (String step : steps) {
            if (step.contains(":") && !step.endsWith(":")) {
                step(app, step.substring(0, step.indexOf(':')).trim(), step.substring(step.indexOf(':') + 1).trim());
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

    /**
     * Robolectric reports no free storage space and no external storage unless told, and puts the
     * public folders (Download, ...) outside the external storage folder: the device's storage gets
     * what a device has free, its external storage is mounted and holds the public folders.
     */
    static void provideStorage() {
        ShadowStatFs.registerStats("/", 8 << 20, 4 << 20, 4 << 20); // 32 GiB, 16 GiB free (4 KiB blocks)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        controller.setup();
        top = controller.get();
        activities.add(top);
        Activity activity = top; // its current focus is its window's, as on a device (Robolectric's keeps what a test sets)
        shadowOf(activity).setCurrentFocus(top.getWindow().getDecorView().findFocus());
        top.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(activity).setCurrentFocus(now));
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
            Thread.sleep(FRAME_MILLIS); // the looper's clock keeps pace with the real one, which the app's background work runs on
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
            renderPages();
            drawFrame();
            answerPermissionRequests();
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            launch(next);
        }
    }

    /** As a user who allows each request: the permissions are granted and the activity that asked is told. */
    private void answerPermissionRequests() {
        for (Activity activity : activities) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && answered.put(activity, request) != request) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
        }
    }

    private static final int FRAME_MILLIS = 100;
    private final Map<WebView, Integer> rendered = new WeakHashMap<>();

    /**
     * The renderer's stand-in (Robolectric's WebView loads nothing): for each WebView, on the
     * screen or not (a background tab's), that was asked for a load it has not done yet (also a
     * reload), the page is fetched and the WebView's clients are told, as a renderer would: started,
     * title, the site's icon, progress, finished (or the error). Nothing is drawn.
     */
    private void renderPages() throws Exception {
        for (Map.Entry<WebView, Integer> asked : new ArrayList<>(RendererWebView.LOADS.entrySet())) {
            String url = ((RendererWebView) Shadow.extract(asked.getKey())).pageUrl;
            if (url != null && !asked.getValue().equals(rendered.put(asked.getKey(), asked.getValue()))) {
                render(asked.getKey(), url);
            }
        }
    }

    /**
     * Robolectric's WebView, with the renderer's part that the runner stands in for: the page it
     * was asked to load is kept and joins the back-forward list, back and forward show that list's page
     * (a javascript: URL runs in the page that is there, as a renderer runs it, and loads no page), and the view takes the frame that its parent lays out, as the
     * renderer's view delegate does (Robolectric's delegate does nothing, so a WebView stays 0 px).
     */
    @Implements(WebView.class)
    public static class RendererWebView extends ShadowWebView {
        @RealObject
        private WebView realWebView;
        String pageUrl;
        /** The loads that each WebView was asked for, in all. */
        static final Map<WebView, Integer> LOADS = new WeakHashMap<>();

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) throws Exception {
            Object access = Class.forName("android.webkit.WebView$PrivateAccess")
                    .getConstructor(WebView.class).newInstance(realWebView);
            return (Boolean) access.getClass().getMethod("super_setFrame", int.class, int.class, int.class, int.class)
                    .invoke(access, left, top, right, bottom);
        }

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            super.loadUrl(url, headers);
            if (!url.startsWith("javascript:")) {
                pageUrl = url;
                pushEntryToHistory(url); // the page joins the back-forward list
                LOADS.merge(realWebView, 1, Integer::sum);
            }
        }

        /** A reload asks the page again. */
        @Implementation
        @Override
        protected void reload() {
            super.reload();
            LOADS.merge(realWebView, 1, Integer::sum);
        }

        /** Given data is the page shown. */
        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            PAGES.put(realWebView, data);
        }

        /** Back and forward show the history's page again, loaded as the renderer does. */
        @Implementation
        @Override
        protected void goBack() {
            super.goBack();
            pageUrl = realWebView.getUrl();
            LOADS.merge(realWebView, 1, Integer::sum);
        }

        @Implementation
        @Override
        protected void goForward() {
            super.goForward();
            pageUrl = realWebView.getUrl();
            LOADS.merge(realWebView, 1, Integer::sum);
        }

        /** The renderer writes the page that it fetched to the path and answers the path (null when it has none). */
        @Implementation
        protected void saveWebArchive(String path, boolean autoname, ValueCallback<String> callback) {
            try {
                Files.write(new File(path).toPath(), PAGES.get(realWebView).getBytes(StandardCharsets.UTF_8));
                realWebView.post(() -> callback.onReceiveValue(path));
            } catch (Exception e) {
                realWebView.post(() -> callback.onReceiveValue(null));
            }
        }

        private int matches;
        private int match;

        /** The renderer counts the text's matches in the page's text and tells the find listener, the first one active. */
        @Implementation
        protected void findAllAsync(String text) {
            String page = PAGES.getOrDefault(realWebView, "").replaceAll("(?is)<(script|style|title).*?</\\1>|<[^>]*>", " ");
            matches = text.isEmpty() ? 0 : page.toLowerCase().split(Pattern.quote(text.toLowerCase()), -1).length - 1;
            match = -1;
            findNext(true);
        }

        @Implementation
        protected void findNext(boolean forward) {
            match = matches == 0 ? 0 : (match + (forward ? 1 : matches - 1)) % matches;
            WebView.FindListener listener = ReflectionHelpers.getField(realWebView, "mFindListener");
            if (listener != null) {
                listener.onFindResultReceived(match, matches, true);
            }
        }
    }

    /** The page each WebView shows, as the renderer fetched it. */
    private static final Map<WebView, String> PAGES = new WeakHashMap<>();

    @SuppressWarnings("deprecation")
    public static void render(WebView webView, String url) throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        if (client == null) {
            client = new WebViewClient();
        }
        if (chrome == null) {
            chrome = new WebChromeClient();
        }
        String title = null;
        String error = null;
        Bitmap icon = null;
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")) { // a saved page is a file
            try {
                URLConnection connection = open(webView, url);
                String type = connection.getContentType();
                String disposition = connection.getHeaderField("Content-Disposition");
                if (connection instanceof HttpURLConnection && ((disposition != null && disposition.startsWith("attachment"))
                        || (type != null && !type.startsWith("text/") && !type.startsWith("image/")))) {
                    // A file that no page shows: the renderer hands it to the download listener.
                    ((HttpURLConnection) connection).disconnect();
                    if (shadowOf(webView).getDownloadListener() != null) {
                        shadowOf(webView).getDownloadListener().onDownloadStart(url,
                                webView.getSettings().getUserAgentString(), disposition, type,
                                connection.getContentLengthLong());
                    }
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    PAGES.put(webView, page);
                    title = title(page);
                }
                try (InputStream in = open(webView, new URL(new URL(url), "/favicon.ico").toString()).getInputStream()) { // the site's icon, if it has one
                    icon = BitmapFactory.decodeStream(in);
                } catch (java.io.IOException e) { // the site has none
                }
            } catch (Exception e) {
                error = e.toString();
                PAGES.remove(webView);
            }
        }
        client.onPageStarted(webView, url, null);
        if (error != null) {
            client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, error, url);
        } else {
            // The page's sub-resources (src=): the page client may answer each, else the renderer fetches it.
            Matcher src = Pattern.compile("(?is)<[^>]+\\ssrc=[\"']?([^\"' >]+)").matcher(PAGES.getOrDefault(webView, ""));
            while (src.find()) {
                String resource = resolve(webView, src.group(1));
                WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebView.class.getClassLoader(),
                        new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                                ? Uri.parse(resource) : method.getName().equals("getMethod") ? "GET"
                                : method.getReturnType() == boolean.class ? (Object) false : new HashMap<String, String>());
                if (client.shouldInterceptRequest(webView, request) == null) {
                    try (InputStream in = open(webView, resource).getInputStream()) {
                        in.readAllBytes();
                    } catch (Exception e) { // as a broken image: the page still finishes
                    }
                }
            }
            chrome.onReceivedTitle(webView, title != null ? title : url); // an untitled page's title is its URL
            if (icon != null) {
                chrome.onReceivedIcon(webView, icon);
            }
            chrome.onProgressChanged(webView, 100);
        }
        client.onPageFinished(webView, url);
    }

    private static String title(String page) {
        Matcher matcher = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(page);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /** A connection to the URL, to the address that start.hosts gives its host, as a hosts file would. */
    private static URLConnection open(WebView webView, String url) throws Exception {
        URL address = new URL(url);
        if (HOSTS.containsKey(address.getHost())) {
            address = new URL(address.getProtocol() + "://" + HOSTS.get(address.getHost()) + address.getFile());
        }
        URLConnection connection = address.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("User-Agent", webView.getSettings().getUserAgentString()); // the WebView's identity
        return connection;
    }

    /** The link's URL from the page's: a URL with a scheme (also the app's own, drarino://…) stays as it is. */
    private static String resolve(WebView webView, String href) throws Exception {
        return Uri.parse(href).isAbsolute() ? href : new URL(new URL(webView.getUrl()), href).toString();
    }

    /**
     * The page's link that reads the text, or its image whose alt text it is, as the renderer finds
     * it under the finger; null when the pages shown have none.
     */
    private static WebView.HitTestResult hit(WebView webView, String text) throws Exception {
        String quoted = Pattern.quote(text);
        Matcher link = Pattern.compile("(?is)<a[^>]*href=[\"']?([^\"' >]+)[^>]*>\\s*" + quoted + "\\s*</a>"
                + "|<img(?=[^>]*alt=[\"']?" + quoted + "[\"' >])[^>]*src=[\"']?([^\"' >]+)").matcher(PAGES.getOrDefault(webView, ""));
        return !webView.isShown() || !link.find() ? null : ShadowWebView.createHitTestResult(link.group(1) != null
                ? WebView.HitTestResult.SRC_ANCHOR_TYPE : WebView.HitTestResult.IMAGE_TYPE, resolve(webView, link.group(1) != null ? link.group(1) : link.group(2)));
    }

    /**
     * A tap or a long press on the page's link or image that the text names. A tap on a link: the
     * renderer asks the page client whether the app takes the link, and else goes to it. A long
     * press: the view gets the hit test result and is long-clicked, as the renderer's view delegate does.
     */
    private void followLink(String text, boolean longPress) throws Exception {
        for (WebView webView : PAGES.keySet()) {
            WebView.HitTestResult hit = hit(webView, text);
            if (hit != null && longPress) {
                shadowOf(webView).setHitTestResult(hit); // the finger held down on the page's middle, then lifted
                long down = SystemClock.uptimeMillis();
                webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, webView.getWidth() / 2f, webView.getHeight() / 2f, 0));
                shadowOf(webView).getOnLongClickListener().onLongClick(webView); // as the view delegate's long click
                webView.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, webView.getWidth() / 2f, webView.getHeight() / 2f, 0));
                return;
            } else if (hit != null && hit.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                WebViewClient client = shadowOf(webView).getWebViewClient();
                if (client == null || !client.shouldOverrideUrlLoading(webView, hit.getExtra())) {
                    webView.loadUrl(hit.getExtra());
                }
                return;
            }
        }
        if (longPress) { // no page's link or image: a still long press on the app's view that shows the text
            View view = shown(text);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getWidth() / 2f;
            float y = at[1] + view.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            return;
        }
        throw new IllegalStateException("no link " + text + " on a page shown");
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

    /**
     * One step of the user's: click:id (or id/id, a view inside another; id@text, the one nearest the text), tap:text (the view or
     * list item that shows the text), link:text (the link of the page shown), long:text (a long press on
     * the page's link or image, else a still one on the view that shows the text), swipe:left or swipe:right (left@id: across that view), type:id=text (the view is made the window's focus and the text committed
     * as the keyboard does), key:enter (the keyboard's enter key on the focused view: the editor
     * action that the view names, else the enter key's events), key:back (the back key).
     */
    private void step(Application app, String kind, String arg) throws Exception {
        if (kind.equals("click") && arg.contains("@")) { // id@text: the view of that id nearest the shown text, e.g. a grid item's logo over its name
            int id = app.getResources().getIdentifier(arg.substring(0, arg.indexOf('@')), "id", app.getPackageName());
            View view = shown(arg.substring(arg.indexOf('@') + 1));
            while (view.findViewById(id) == null) {
                if (!(view.getParent() instanceof View)) {
                    throw new IllegalStateException("no view with id " + arg + " on the screen");
                }
                view = (View) view.getParent();
            }
            touchable(view.findViewById(id), kind + ":" + arg).performClick();
        } else if (kind.equals("click")) {
            touchable(find(app, arg), kind + ":" + arg).performClick();
        } else if (kind.equals("tap")) {
            tap(arg);
        } else if (kind.equals("link") || kind.equals("long")) {
            followLink(arg, kind.equals("long"));
        } else if (kind.equals("swipe")) { // the finger across the middle of the named view (left@id), else the page's view (else the window), to the left or the right
            View decor = arg.contains("@") ? touchable(find(app, arg.substring(arg.indexOf('@') + 1)), kind + ":" + arg) : top.getWindow().getDecorView();
            for (WebView webView : PAGES.keySet()) {
                decor = webView.isShown() && !arg.contains("@") ? webView : decor;
            }
            swipe(decor, arg.startsWith("right"));
        } else if (kind.equals("type")) {
            int split = arg.matches("[\\w/]+<.*") ? arg.indexOf('<') : arg.indexOf('='); // id<file: the file's text as the step runs
            String text = arg.substring(split + 1);
            text = arg.charAt(split) == '<' ? new String(Files.readAllBytes(new File(text).toPath()), StandardCharsets.UTF_8).trim() : text;
            View view = find(app, arg.substring(0, split));
            view.requestFocus();
            view.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        } else if (kind.equals("key") && arg.equals("enter")) {
            Dialog dialog = topDialog();
            View view = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView().findFocus();
            if (!view.hasWindowFocus()) { // the window in front has the focus, as the window manager gives it
                ((ShadowViewRootImpl) Shadow.extract(view.getViewRootImpl())).callWindowFocusChanged(true);
            }
            EditorInfo info = new EditorInfo();
            InputConnection input = view.onCreateInputConnection(info);
            int action = info.imeOptions & EditorInfo.IME_MASK_ACTION;
            if (action > EditorInfo.IME_ACTION_NONE && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                input.performEditorAction(action);
            } else {
                input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                input.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            }
        } else if (kind.equals("key") && arg.equals("back")) { // to the window in front: before the keyboard, then the window
            Dialog dialog = ShadowDialog.getLatestDialog();
            View decor = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top.getWindow()).getDecorView();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (!decor.dispatchKeyEventPreIme(event)) {
                    decor.dispatchKeyEvent(event);
                }
            }
        } else {
            throw new IllegalArgumentException("no such step: " + kind + ":" + arg);
        }
        settle();
    }

    /** A finger across the middle of the view, to the right or the left. */
    public static void swipe(View view, boolean right) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            float x = view.getWidth() * (right ? 1 + 8 * i : 89 - 8 * i) / 90f;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, view.getHeight() / 2f, 0));
        }
    }

    /**
     * A tap on the shown text: the nearest clickable view that holds it is clicked, or, in a list
     * or grid, its item.
     */
    private void tap(String text) {
        View view = shown(text);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isClickable()) {
                touchable(child, "tap:" + text).performClick();
                return;
            }
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                touchable(child, "tap:" + text);
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new IllegalStateException("nothing to tap holds " + text);
    }

    /**
     * The view, when a finger can touch it: shown, with a width and a height, and inside its
     * window's bounds (after the scroll to it); else the step fails, as a user finds nothing to tap.
     */
    public static View touchable(View view, String step) {
        if (!view.isShown() || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.getGlobalVisibleRect(new Rect())) {
            throw new IllegalStateException(step + ": not shown");
        }
        return view;
    }

    /** The view that shows the text, in the window in front that shows it (the front-most first). */
    private View shown(String text) {
        View view = scrolledTo(() -> {
            View found = null;
            for (View window : fronts()) {
                found = found != null ? found : findText(window, text);
            }
            return found != null ? found : findText(top.getWindow().getDecorView(), text);
        });
        if (view == null) {
            throw new IllegalStateException("no text " + text + " shown on the screen");
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The windows in front of the activity's, the front-most first: the popup windows shown (their
     * views are the window manager's, as on a device), then the dialogs that still show, the newest first.
     */
    private static List<View> fronts() {
        List<View> fronts = popups();
        Collections.reverse(fronts);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) { // a dialog under the newest is still on the screen
            if (dialogs.get(i).isShowing()) {
                fronts.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        return fronts;
    }

    /** The popup windows' views that show, in the order shown. */
    private static List<View> popups() {
        List<View> popups = new ArrayList<>();
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view.getClass().getName().startsWith(PopupWindow.class.getName()) && view.isShown()) {
                popups.add(view);
            }
        }
        return popups;
    }

    /** The dialog in front: the last shown that still shows (a dialog closed over another leaves that one in front). */
    private static Dialog topDialog() {
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() ? dialog : top;
        }
        return top;
    }

    /** The view at the path of ids (id/id/…, each inside the one before), in a popup or dialog shown (the front-most first) or else the window. */
    private View find(Application app, String path) {
        View view = scrolledTo(() -> {
            View found = null;
            for (View window : fronts()) {
                found = found != null ? found : find(app, window, path);
            }
            return found != null ? found : find(app, top.getWindow().getDecorView(), path);
        });
        if (view == null) {
            throw new IllegalStateException("no view with id " + path + " on the screen");
        }
        return view;
    }

    /**
     * The view that the lookup finds, scrolled into view: while there is none, the list or scroll
     * view of the window in front that can go on down goes on by its height, as a user scrolls to a
     * row below the fold.
     */
    private View scrolledTo(Supplier<View> lookup) {
        View view = lookup.get();
        List<View> fronts = fronts();
        while (view == null && scroll(fronts.isEmpty() ? top.getWindow().getDecorView() : fronts.get(0))) {
            shadowOf(Looper.getMainLooper()).idle();
            view = lookup.get();
        }
        if (view != null) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        return view;
    }

    private static boolean scroll(View view) {
        if (view.isShown() && (view instanceof AbsListView || view instanceof ScrollView) && view.canScrollVertically(1)) {
            if (view instanceof AbsListView) {
                ((AbsListView) view).scrollListBy(view.getHeight());
            } else {
                view.scrollBy(0, view.getHeight());
            }
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (scroll(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static View find(Application app, View root, String path) {
        for (String name : path.split("/")) {
            root = root == null ? null : root.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
        }
        return root;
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
        for (Dialog dialog : ShadowDialog.getShownDialogs()) { // each window that shows, in the order shown
            if (dialog.isShowing()) {
                View dialogDecor = dialog.getWindow().getDecorView();
                drawPlaced(dialogDecor, canvas, width, height);
                texts.append("dialog:\n");
                collect(dialogDecor, texts);
            }
        }
        for (View popup : popups()) { // each popup window shown, where the window manager puts it
            drawPlaced(popup, canvas, width, height);
            texts.append("popup:\n");
            collect(popup, texts);
        }
        texts.append("window:\n");
        collect(decor, texts);
        for (Map.Entry<WebView, String> page : PAGES.entrySet()) { // the title of the page that the WebView in front shows
            if (page.getKey().isShown() && title(page.getValue()) != null) {
                texts.append("page title: ").append(title(page.getValue())).append('\n');
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            texts.append("last toast:\n");
            if (toast.getView() != null) {
                collect(toast.getView(), texts);
            } else {
                texts.append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            out.print(texts);
        }
        System.out.print(texts);
    }

    /** Draws the window's view where the window manager puts it on the screen: by its gravity and offsets. */
    private static void drawPlaced(View window, Canvas canvas, int width, int height) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        Rect at = new Rect();
        Gravity.apply(params.gravity, window.getWidth(), window.getHeight(), new Rect(0, 0, width, height), params.x, params.y, at);
        canvas.save();
        canvas.translate(at.left, at.top);
        window.draw(canvas);
        canvas.restore();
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
