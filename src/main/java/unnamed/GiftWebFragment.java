/*
 * Hosts the gift web panel as one shared instance that static openers point at a page, optionally
 * with a callback to run on the next toggle. Each opener stores its callback first and then calls
 * setup, which loads the URL and shows the panel only when the device is online. A nested
 * subscriber on the main event group hides the panel on a RefreshEvent. release unregisters that
 * subscriber and drops the instance, so the next opener builds a fresh one.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

public class GiftWebFragment extends WebViewPanel implements ButtonPressHost.ButtonPressListener {
    /**
     * Set by the openers and run once, then cleared, by the next toggle. A later opener overwrites
     * an earlier callback that never ran.
     */
    private Runnable pendingCallback;
    private static GiftWebFragment instance;
    /**
     * Only openIndex sets this to false. While it is false, canHide refuses and toggle reloads the
     * index page.
     */
    private boolean backEnabled = true;
    private EventHandler eventHandler;

    /**
     * Created lazily on first use, and created again after release has set the field to null.
     */
    private static GiftWebFragment getInstance() {
        if (instance == null)
            instance = new GiftWebFragment();
        return instance;
    }

    GiftWebFragment() {
        super();
        eventHandler = new EventHandler();
        EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
    }

    public static void openLogin(Runnable callback, String next) {
        getInstance().pendingCallback = callback;

        String url;
        if (TextUtils.isEmpty(next))
            url = "https://gift.vendor.example/v2/login";
        else
            url = "https://gift.vendor.example/v2/login?next=" + UrlUtils.urlEncode(next);
        getInstance().setup(url);
    }

    static void openRegister(Runnable callback) {
        getInstance().pendingCallback = callback;
        getInstance().setup("https://gift.vendor.example/v2/register");
    }

    static void openResetPassword(Runnable callback) {
        getInstance().pendingCallback = callback;
        getInstance().setup("https://gift.vendor.example/v2/reset-psw");
    }

    static void openBinding(Runnable callback) {
        getInstance().pendingCallback = callback;
        getInstance().setup("https://gift.vendor.example/v2/binding");
    }

    static void openForgotPassword(Runnable callback) {
        getInstance().pendingCallback = callback;
        getInstance().setup("https://gift.vendor.example/v2/forgot-password");
    }

    /**
     * A target that does not start with http is treated as a path under the gift base, so goods
     * becomes the base followed by goods. With replace, the page is reloaded through setup;
     * otherwise showUrl is used.
     */
    public static void openUrl(String url, boolean replace) {
        if (!url.startsWith("http"))
            url = "https://gift.vendor.example/v2/" + url;

        if (replace)
            getInstance().setup(url);
        else
            getInstance().showUrl(url);
    }

    public static void openIndex() {
        getInstance().setup("https://gift.vendor.example/v2/index");
        getInstance().setBackEnabled(false);
    }

    @Override
    protected void release() {
        super.release();
        EventDispatcher.unregister(eventHandler);
        instance = null;
    }

    @Override
    protected boolean canHide() {
        return backEnabled;
    }

    @Override
    public void onBackButtonPressed() {
        goBack();
    }

    @Override
    public void onMenuButtonPressed() {}

    @Override
    public void toggle() {
        // After the superclass has toggled, a panel with back disabled reloads the index, and any
        // pending callback runs exactly once.
        super.toggle();
        if (!canHide())
            openIndex();
        if (pendingCallback != null) {
            pendingCallback.run();
            pendingCallback = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be the main activity type, or the cast throws. After registration,
        // hardware back presses reach onBackButtonPressed, which navigates the page back.
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
    }

    @Override
    public void onDetach() {
        ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
        super.onDetach();
    }

    private void setBackEnabled(boolean enabled) {
        backEnabled = enabled;
    }

    @Override
    protected boolean isBackAllowed(String url) {
        return !TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https://gift.vendor.example/v2/"));
    }

    /**
     * initUrl runs before the connectivity check, so the URL is set even when offline. In that
     * case only a toast appears and the panel stays hidden.
     */
    private void setup(String url) {
        initUrl(url);
        if (!DeviceInfoUtils.isConnected(containerView.getContext())) {
            showToast(containerView.getResources().getString(R.string.drarino_sync_network_not_available));
            return;
        }
        setShown(true);
    }

    class EventHandler {

        private EventHandler() {}

        @Subscribe
        public void onEvent(RefreshEvent event) {
            setShown(false);
        }
    }

}
