/*
 * Shows the user center's login, registration, password and phone-binding pages from bundled HTML
 * in one lazily created WebviewUI page. Each show method stores a one-shot callback and goes
 * through isSameUrl, which sets the URL and then either shows the page or shows a toast. The
 * stored callback runs, and is dropped, on the next toggleVisibility. Detaching clears the shared
 * instance, so a later call builds a fresh one.
 */
package com.opera.android.usercenter;

import android.app.Activity;

import com.opera.android.ButtonPressProvider;
import com.opera.android.OperaMainActivity;
import com.opera.android.marketing.GiftClient;
import com.opera.android.oupengapi.WebviewUI;
import com.opera.android.utilities.DeviceInfoUtils;
import com.drarino.browser.R;

public class DrarinoServicesLoginUI extends WebviewUI implements ButtonPressProvider.Receiver {
    private static boolean useLocalAssets = false;
    /**
     * useLocalAssets is declared above, so it is initialized before this line reads it; with false
     * the pages come from the APK's asset folder.
     */
    private static final String baseUrl = useLocalAssets ? "file:///sdcard/webui/login/" : "file:///android_asset/preinstall/webui/login/";
    private static final String regUrl = baseUrl + "reg.html";
    private static final String loginUrl = baseUrl + "login.html";
    private static final String resetPasswordUrl = baseUrl + "reset-psw.html";
    private static final String bindingUrl = baseUrl + "binding.html";
    private static final String getPasswordUrl = baseUrl + "getpass.html";
    private static final String indexUrl = baseUrl + "index.html";
    private Runnable callback;
    /**
     * When false, toggleVisibility reopens the operation menu; showOperationMenu sets it to false.
     */
    private boolean needsReload = true;
    private static DrarinoServicesLoginUI instance = null;

    public static void showLogin(Runnable callback) {
        getInstance().callback = callback;
        getInstance().isSameUrl(loginUrl);
    }

    /**
     * Relative paths are resolved against baseUrl, e.g. "reg.html" becomes the bundled
     * registration page, while anything starting with "http" is used as is. With showOnUI false,
     * the URL is only loaded, without the network check or showing the page.
     */
    public static void openPage(String uri, boolean showOnUI) {
        if (!uri.startsWith("http")) {
            uri = baseUrl + uri;
        }
        if (showOnUI) {
            getInstance().isSameUrl(uri);
        } else {
            getInstance().openUrl(uri);
        }
    }

    static void showRegister(Runnable callback) {
        getInstance().callback = callback;
        getInstance().isSameUrl(regUrl);
    }

    public static void setLoadingShown(boolean shown) {
        if (shown) {
            getInstance().showLoading();
        } else {
            getInstance().hideLoading();
        }
    }

    static void showResetPassword(Runnable callback) {
        getInstance().callback = callback;
        getInstance().isSameUrl(resetPasswordUrl);
    }

    private void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    static void showBindPhone(Runnable callback) {
        getInstance().callback = callback;
        getInstance().isSameUrl(bindingUrl);
    }

    static void showGetPassword(Runnable callback) {
        getInstance().callback = callback;
        getInstance().isSameUrl(getPasswordUrl);
    }

    /**
     * Despite its name this compares nothing: it always sets the URL. The page is shown when a
     * network is available or the user is already logged in; otherwise the URL stays set and a
     * toast explains that the network is unavailable.
     */
    private void isSameUrl(String url) {
        setUrl(url);
        // Show the page when the network is available or the user is already logged in.
        if (DeviceInfoUtils.isNetworkAvailable(container.getContext()) || AuthClient.getInstance().isLoggedIn()) {
            setShown(true);
        } else {
            showToast(container.getResources().getString(R.string.drarino_sync_network_not_available));
        }
    }

    /**
     * Logged-in users get the gift server's URL, others the bundled index page; clearing
     * needsReload routes later toggles back here.
     */
    public static void showOperationMenu() {
        String url = indexUrl;
        AuthClient instance = AuthClient.getInstance();
        if (instance.isLoggedIn()) {
            url = GiftClient.getServerUrl();
        }
        getInstance().isSameUrl(url);
        getInstance().setNeedsReload(false);
    }

    /**
     * Reports only whether a page instance currently exists; nothing is hidden.
     */
    public static boolean hideOperationMenu() {
        if (instance != null) {
            return true;
        }

        return false;
    }

    /**
     * Not synchronized; calls are expected on one thread, since the instance is also cleared in
     * onDetached.
     */
    private static DrarinoServicesLoginUI getInstance() {
        if (instance == null) {
            instance = new DrarinoServicesLoginUI();
        }
        return instance;
    }

    DrarinoServicesLoginUI() {
        super(null);
    }

    /**
     * The callback is cleared after running so a later toggle cannot fire it again.
     */
    @Override
    public void toggleVisibility() {
        super.toggleVisibility();
        if (!shouldShowOnLoad()) {
            showOperationMenu();
        }
        if (callback != null) {
            callback.run();
            callback = null;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackKey();
    }

    @Override
    public void onButtonPress() {

    }

    @Override
    protected boolean shouldShowOnLoad() {
        return needsReload;
    }

    /**
     * Dropping the static reference makes the next static call create a new page.
     */
    @Override
    protected void onDetached() {
        super.onDetached();
        instance = null;
    }

    /**
     * Assumes the host activity is OperaMainActivity; the receiver is removed again in onDetach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).addButtonPressReceiver(this);
    }

    @Override
    public void onDetach() {
        ((OperaMainActivity) getActivity()).removeButtonPressReceiver(this);
        super.onDetach();
    }
}
