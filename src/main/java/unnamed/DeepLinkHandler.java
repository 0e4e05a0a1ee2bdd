/*
 * Recognises custom-scheme user links, maps the text after the fixed prefix to a user action and
 * carries it out. handleUrl only reports whether a URL has the prefix. handleLink checks the
 * prefix again and looks the remainder up in the action table. Register, login and logout go to
 * UserManager with a callback that posts a reload event; the phone and password actions open a
 * gift web page directly.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;

import java.util.HashMap;

public class DeepLinkHandler implements ExternalUrlHandler.UrlHandler {
    private final static String className = DeepLinkHandler.class.getName();

    /**
     * Passed as the callback for register, login and logout, so finishing any of them posts a
     * ReloadEvent.
     */
    private final Runnable userEventRunnable = new Runnable() {

        @Override
        public void run() {
            EventDispatcher.post(new ReloadEvent());
        }
    };

    enum UserAction {
        REGISTER("register"), LOGIN("login"), LOGOUT("logout"), BINDPHONE("bindphone"), CHGPWD("chgpwd"), FINDPWD("findpwd");

        String name;
        /**
         * Filled once from values(), keyed by each constant's lowercase name. Lookups are exact
         * and case-sensitive, and an unknown name yields null.
         */
        private static final HashMap<String, UserAction> sCmdMap = new HashMap<String, UserAction>();
        static {
            for (UserAction action : UserAction.values()) {
                sCmdMap.put(action.toString(), action);
            }
        }

        UserAction(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        public static UserAction fromString(String string) {
            return sCmdMap.get(string);
        }

    }

    @Override
    public boolean handleUrl(String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("vendor://user/");
    }

    @Override
    public boolean handleLink(String url) {
        if (!url.startsWith("vendor://user/"))
            return false;

        // Fourteen is the length of the prefix, so a link ending in login gives the key login. A
        // trailing slash or query string makes the key miss the table, and the method returns
        // false.
        DeepLinkHandler.UserAction action = UserAction.fromString(url.substring(14));
        if (action != null) {
            dispatchAction(action);
            return true;
        }
        return false;
    }

    /**
     * The phone-binding, password-change and password-recovery pages open with a null callback, so
     * nothing runs when they finish.
     */
    private void dispatchAction(DeepLinkHandler.UserAction action) {
        switch (action) {
        case REGISTER:
            UserManager.getInstance().register(userEventRunnable);
            break;
        case LOGIN:
            UserManager.getInstance().login(userEventRunnable);
            break;
        case LOGOUT:
            UserManager.getInstance().logout(userEventRunnable);
            break;
        case BINDPHONE:
            GiftWebFragment.openBinding(null);
            break;
        case CHGPWD:
            GiftWebFragment.openResetPassword(null);
            break;
        case FINDPWD:
            GiftWebFragment.openForgotPassword(null);
            break;
        }
    }
}
