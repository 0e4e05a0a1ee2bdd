package com.opera.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import com.drarino.browser.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void dump(View v, String ind) {
        String id = "";
        try { if (v.getId() > 0) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) {}
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        if (v.getVisibility() != View.VISIBLE) return;
        System.out.println(ind + v.getClass().getSimpleName() + " " + id + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ");
    }
    static void back(android.app.Activity a) {
        a.dispatchKeyEvent(new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new android.view.KeyEvent(1, android.view.KeyEvent.KEYCODE_BACK));
    }
    @Test
    public void omni() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        main.findViewById(R.id.start_page_url_layout).performClick();
        AppStart.idle();
        EditText f = (EditText) main.findViewById(R.id.url_field);
        System.out.println("focus=" + f.hasFocus() + " shown=" + f.isShown());
        f.setText("news");
        AppStart.idle();
        dump(main.getWindow().getDecorView(), "");
        f.dispatchKeyEvent(new android.view.KeyEvent(0, 66)); f.dispatchKeyEvent(new android.view.KeyEvent(1, 66));
        AppStart.idle();
        System.out.println("url=" + ((unnamed.TabManager) getField(main, "mTabManager")).getCurrentTab().getUrl());
        java.util.List<View> wvs = new java.util.ArrayList<>(); find(main.getWindow().getDecorView(), wvs);
        for (View w : wvs) System.out.println("webview " + org.robolectric.Shadows.shadowOf((android.webkit.WebView) w).getLastLoadedUrl() + " " + ((android.webkit.WebView) w).getUrl());
        System.out.println(frag(main));
    }
    static void find(View v, java.util.List<View> out) { if (v instanceof android.webkit.WebView) out.add(v); if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), out); }
    static Object getField(Object o, String n) throws Exception { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
    static String frag(OperaMainActivity m) {
        StringBuilder b = new StringBuilder();
        for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments()) if (f != null) b.append(f.getClass().getSimpleName()).append(",");
        for (android.app.Fragment f : m.getFragmentManager().getFragments()) b.append("F:").append(f.getClass().getSimpleName()).append(",");
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return b.toString() + " dialog=" + (d != null && d.isShowing() ? d.getClass().getSimpleName() : "-") + " finishing=" + m.isFinishing();
    }
    public void xexplore() throws Exception {
        OperaMainActivity main = AppStart.launch().get();
        int[] ids = {R.id.function_menu_bookmark_button, R.id.function_menu_downloads_button,
            R.id.function_menu_savedpage_button_bottom, R.id.function_menu_settings_button,
            R.id.function_menu_share_button, R.id.function_menu_find_button_top,
            R.id.function_menu_reload_button, R.id.function_menu_night_button,
            R.id.function_menu_private_button, R.id.function_menu_image_button,
            R.id.function_menu_font_button, R.id.function_menu_brightness_button, R.id.function_menu_exit_button};
        for (int id : ids) {
            try {
            main.findViewById(R.id.bottom_navigation_bar_opera_menu_button).performClick();
            AppStart.idle();
            View menu = main.findViewById(R.id.menu_items);
            System.out.println("MENU shown=" + (menu != null && menu.isShown()));
            View b = menu.findViewById(id);
            System.out.println("CLICK " + main.getResources().getResourceEntryName(id) + " found=" + (b != null));
            b.performClick();
            AppStart.idle();
            System.out.println("  -> " + frag(main) + " menuShown=" + menu.isShown());
            back(main);
            AppStart.idle();
            System.out.println("  back -> " + frag(main));
            } catch (Throwable t) { System.out.println("  FAIL " + t); t.printStackTrace(System.out); }
        }
    }
}
