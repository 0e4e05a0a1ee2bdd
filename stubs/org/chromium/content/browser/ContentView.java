/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the view that shows a tab's web contents. With no engine it shows nothing and
 * loads nothing: it has no url, no title and no history, and its calls change nothing.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

import org.chromium.ui.WindowAndroid;

public class ContentView extends FrameLayout {
    public enum StopFindAction {
        CLEAR_SELECTION,
        KEEP_SELECTION,
        ACTIVATE_SELECTION
    }

    private final ContentViewCore contentViewCore = new ContentViewCore();
    private ContentViewClient contentViewClient;

    private ContentView(Context context) {
        super(context);
    }

    /** makes the view for the given native web contents */
    public static ContentView a(Context context, int nativeWebContents, WindowAndroid window,
            int personality) {
        return new ContentView(context);
    }

    public ContentViewCore getContentViewCore() {
        return contentViewCore;
    }

    public void setContentViewClient(ContentViewClient client) {
        contentViewClient = client;
    }

    public String getUrl() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public int getContentScrollX() {
        return 0;
    }

    public int getContentWidth() {
        return 0;
    }

    public void setBrowserContextMenuShowing(boolean showing) {
    }

    /** loadUrl */
    public void a(LoadUrlParams params) {
    }

    /** stopFinding */
    public void a(StopFindAction action) {
    }

    /** find in page */
    public void a(int requestId, String searchString, boolean forward, boolean matchCase, boolean findNext) {
    }

    /** scrolls horizontally */
    public void a(int amount) {
    }

    /** locks or unlocks input */
    public void a(boolean locked) {
    }

    /** stopLoading */
    public void a() {
    }

    /** whether a video plays */
    public boolean b() {
        return false;
    }

    /** whether a page is loading */
    public boolean c() {
        return false;
    }

    /** whether the content is ready */
    public boolean d() {
        return false;
    }

    /** pauses the video */
    public void e() {
    }

    /** reload */
    public void f() {
    }

    /** releases the view */
    public void g() {
    }

    /** the activity pauses */
    public void h() {
    }

    /** the activity resumes */
    public void i() {
    }

    /** the view is shown */
    public void j() {
    }

    /** the view is hidden */
    public void k() {
    }

    /** the activity stops */
    public void l() {
    }

    /** the view is destroyed */
    public void m() {
    }
}
