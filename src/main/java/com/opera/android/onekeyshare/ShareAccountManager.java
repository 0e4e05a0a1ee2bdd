package com.opera.android.onekeyshare;

import com.opera.android.usercenter.ThirdPartyLoginManager;

import java.util.ArrayList;

/**
 * The share targets' accounts (sina, qq, renren): binds them through the third-party login of the
 * account server and tells the listeners when a binding changes. The bindings themselves are the
 * ones that ThirdPartyLoginManager keeps.
 */
public class ShareAccountManager extends ThirdPartyLoginManager {

    public interface AccountStatusChangedListener {
        void onAccountBindingChanged(String key, boolean bound);

        void onAccountAuthFailed(String key);

        void onAccountUnbound(String key);
    }

    private static ShareAccountManager instance;
    private final ArrayList<AccountStatusChangedListener> listeners = new ArrayList<AccountStatusChangedListener>();

    private ShareAccountManager() {
        loginUrlFormat = accountServerUrl("/v2/login/%s/?sid=%s&_u=%s");
        infoUrl = accountServerUrl("/v2/info");
        sdkLoginUrl = accountServerUrl("/v2/sdk/login/");
    }

    public static synchronized ShareAccountManager getInstance() {
        if (instance == null) {
            instance = new ShareAccountManager();
        }
        return instance;
    }

    /** The manager, with the bindings stored by the last run. */
    public static ShareAccountManager loadState() {
        return getInstance();
    }

    public void addListener(AccountStatusChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountStatusChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void login(String key) {
        super.login(key);
    }

    /** The server found the binding of this target expired: it counts as unbound until bound again. */
    public void checkAccount(String key) {
        if (isBound(key)) {
            onLoginStatus(key, false, getSession(), "");
            for (AccountStatusChangedListener l : new ArrayList<AccountStatusChangedListener>(listeners)) {
                l.onAccountAuthFailed(key);
            }
        }
    }

    @Override
    public void unbind(String key) {
        super.unbind(key);
        for (AccountStatusChangedListener l : new ArrayList<AccountStatusChangedListener>(listeners)) {
            l.onAccountUnbound(key);
        }
    }

    @Override
    public void onLoginError(String platform, int obspCode) {
        super.onLoginError(platform, obspCode);
        for (AccountStatusChangedListener l : new ArrayList<AccountStatusChangedListener>(listeners)) {
            l.onAccountAuthFailed(platform);
        }
    }

    @Override
    public void onLoginStatus(String platform, boolean bind, String sid, String serviceUid) {
        super.onLoginStatus(platform, bind, sid, serviceUid);
        for (AccountStatusChangedListener l : new ArrayList<AccountStatusChangedListener>(listeners)) {
            l.onAccountBindingChanged(platform, bind);
        }
    }

    @Override
    public void onLoginDismissed(String platform) {
        super.onLoginDismissed(platform);
        for (AccountStatusChangedListener l : new ArrayList<AccountStatusChangedListener>(listeners)) {
            l.onAccountBindingChanged(platform, isBound(platform));
        }
    }
}
