package com.opera.android.usercenter;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.ExternalProtocolsHandler;
import com.opera.android.browser.ReloadingEvent;

import java.util.HashMap;

public class PassportSchemeHandler implements ExternalProtocolsHandler.ProtocolIntercepter {
    private static final String TAG = PassportSchemeHandler.class.getName();

    final private Runnable reloadAction = new Runnable() {
        @Override
        public void run() {
            EventDispatcher.post(new ReloadingEvent());
        }
    };

    private void dispatch(CMD command) {
        switch (command) {
            case REGISTER:
                AuthClient.getInstance().register(reloadAction);
                break;
            case LOGIN:
                AuthClient.getInstance().login(reloadAction);
                break;
            case LOGOUT:
                AuthClient.getInstance().logout(reloadAction);
                break;
            case BINDPHONE:
                DrarinoServicesLoginUI.showBindPhone(null);
                break;
            case CHGPWD:
                DrarinoServicesLoginUI.showResetPassword(null);
                break;
            case FINDPWD:
                DrarinoServicesLoginUI.showGetPassword(null);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean interceptUrl(String url) {
        // Claims the URL by prefix alone, without checking that the command is known.
        if (!TextUtils.isEmpty(url) && url.startsWith("drarino://user/")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean interceptOriginUrl(String url) {
        if (url.startsWith("drarino://user/")) {
            CMD command = CMD.fromValue(url.substring("drarino://user/".length()));
            if (command != null) {
                dispatch(command);
                return true;
            }
        }
        return false;
    }

    enum CMD {
        REGISTER("register"),
        LOGIN("login"),
        LOGOUT("logout"),
        BINDPHONE("bindphone"),
        CHGPWD("chgpwd"),
        FINDPWD("findpwd");

        String value;

        CMD(String value) {
            this.value = value;
        }

        /**
         * Looks up the lowercase string value, not the constant name, and returns null for an
         * unknown or null name.
         */
        public static CMD fromValue(String name) {
            return commandMap.get(name);
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Filled by the static block below; that block comes after this declaration, so the map
         * exists when the constants are added.
         */
        private static final HashMap<String, CMD> commandMap = new HashMap<>();

        static {
            for (CMD command : values()) {
                commandMap.put(command.toString(), command);
            }
        }
    }

}
