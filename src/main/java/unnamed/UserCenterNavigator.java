/*
 * Turns a page name into a UI-scope analytics event, logging it with a value when post data is
 * given. The static table maps each event's own string form back to the event, so only the fifteen
 * registered names are logged. Any other name is ignored without logging.
 */
package unnamed;

import java.util.HashMap;

public class UserCenterNavigator {

    private static final String className = UserCenterNavigator.class.getName();

    /**
     * Keyed by each event's getString() value, so callers must pass exactly that string. If two
     * events shared a string, the later put would win.
     */
    private static final HashMap<String, EventLogger.EventName> userCenterPages = new HashMap<String, EventLogger.EventName>();

    static {
        userCenterPages.put(EventLogger.EventName.USERCENTER_REG.getString(), EventLogger.EventName.USERCENTER_REG);
        userCenterPages.put(EventLogger.EventName.USERCENTER_LOGIN_DRARINO.getString(), EventLogger.EventName.USERCENTER_LOGIN_DRARINO);
        userCenterPages.put(EventLogger.EventName.USERCENTER_LOGIN_OTHER.getString(), EventLogger.EventName.USERCENTER_LOGIN_OTHER);
        userCenterPages.put(EventLogger.EventName.USERCENTER_FOTO.getString(), EventLogger.EventName.USERCENTER_FOTO);
        userCenterPages.put(EventLogger.EventName.USERCENTER_FOTO_CHGED.getString(), EventLogger.EventName.USERCENTER_FOTO_CHGED);
        userCenterPages.put(EventLogger.EventName.USERCENTER_INVITE.getString(), EventLogger.EventName.USERCENTER_INVITE);
        userCenterPages.put(EventLogger.EventName.USERCENTER_SIGNIN.getString(), EventLogger.EventName.USERCENTER_SIGNIN);
        userCenterPages.put(EventLogger.EventName.USERCENTER_EXCHG_HISTORY.getString(), EventLogger.EventName.USERCENTER_EXCHG_HISTORY);
        userCenterPages.put(EventLogger.EventName.USERCENTER_GET_SCORE.getString(), EventLogger.EventName.USERCENTER_GET_SCORE);
        userCenterPages.put(EventLogger.EventName.HOME_OF_MALL.getString(), EventLogger.EventName.HOME_OF_MALL);
        userCenterPages.put(EventLogger.EventName.GOODS_DETAIL.getString(), EventLogger.EventName.GOODS_DETAIL);
        userCenterPages.put(EventLogger.EventName.GOODS_REDEEM.getString(), EventLogger.EventName.GOODS_REDEEM);
        userCenterPages.put(EventLogger.EventName.PHONE_BIND.getString(), EventLogger.EventName.PHONE_BIND);
        userCenterPages.put(EventLogger.EventName.USERCENTER_EXIT.getString(), EventLogger.EventName.USERCENTER_EXIT);
        userCenterPages.put(EventLogger.EventName.USERCENTER_EXCHG.getString(), EventLogger.EventName.USERCENTER_EXCHG);

    }

    public static void navigate(String name, String postData) {

        // Null names and unlisted names both give a null event here, and nothing is logged.
        // HashMap accepts a lookup with a null key.
        EventLogger.EventName event = userCenterPages.get(name);
        if (event != null) {
            // Any non-null postData, even an empty string, selects the log call that carries a
            // value.
            if (postData != null)
                EventLogger.logEventWithValue(EventLogger.Scope.UI, event, postData);
            else
                EventLogger.logEvent(EventLogger.Scope.UI, event);
        }
    }
}
