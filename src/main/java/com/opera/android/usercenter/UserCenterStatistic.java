/*
 * Logs user-center UI statistics given by a string name. The static block maps each listed event's
 * string value to its EventLogger.Name, and logEvent looks the name up and logs it in UI scope,
 * with the value when one is given. A name not in the map is dropped silently with no log.
 */
package com.opera.android.usercenter;

import com.opera.android.statistic.EventLogger;

import java.util.HashMap;

public class UserCenterStatistic {

    private static final String TAG = UserCenterStatistic.class.getName();

    /**
     * A raw map keyed by each name's getValue() string. If two names shared a string, the later
     * put would replace the earlier one.
     */
    private static final HashMap statisticNames = new HashMap();

    static {
        statisticNames.put(EventLogger.Name.USERCENTER_REG.getValue(), EventLogger.Name.USERCENTER_REG);
        statisticNames.put(EventLogger.Name.USERCENTER_LOGIN_DRARINO.getValue(), EventLogger.Name.USERCENTER_LOGIN_DRARINO);
        statisticNames.put(EventLogger.Name.USERCENTER_LOGIN_OTHER.getValue(), EventLogger.Name.USERCENTER_LOGIN_OTHER);
        statisticNames.put(EventLogger.Name.USERCENTER_FOTO.getValue(), EventLogger.Name.USERCENTER_FOTO);
        statisticNames.put(EventLogger.Name.USERCENTER_FOTO_CHGED.getValue(), EventLogger.Name.USERCENTER_FOTO_CHGED);
        statisticNames.put(EventLogger.Name.USERCENTER_INVITE.getValue(), EventLogger.Name.USERCENTER_INVITE);
        statisticNames.put(EventLogger.Name.USERCENTER_SIGNIN.getValue(), EventLogger.Name.USERCENTER_SIGNIN);
        statisticNames.put(EventLogger.Name.USERCENTER_EXCHG_HISTORY.getValue(), EventLogger.Name.USERCENTER_EXCHG_HISTORY);
        statisticNames.put(EventLogger.Name.USERCENTER_GET_SCORE.getValue(), EventLogger.Name.USERCENTER_GET_SCORE);
        statisticNames.put(EventLogger.Name.HOME_OF_MALL.getValue(), EventLogger.Name.HOME_OF_MALL);
        statisticNames.put(EventLogger.Name.GOODS_DETAIL.getValue(), EventLogger.Name.GOODS_DETAIL);
        statisticNames.put(EventLogger.Name.GOODS_REDEEM.getValue(), EventLogger.Name.GOODS_REDEEM);
        statisticNames.put(EventLogger.Name.GOODS_CAPTCHA.getValue(), EventLogger.Name.GOODS_CAPTCHA);
        statisticNames.put(EventLogger.Name.PHONE_BIND.getValue(), EventLogger.Name.PHONE_BIND);
        statisticNames.put(EventLogger.Name.USERCENTER_EXIT.getValue(), EventLogger.Name.USERCENTER_EXIT);
        statisticNames.put(EventLogger.Name.USERCENTER_EXCHG.getValue(), EventLogger.Name.USERCENTER_EXCHG);
    }

    public static void logEvent(final String name, final String value) {
        // The cast is needed because the map is raw. An unknown name gives null and nothing is
        // logged.
        EventLogger.Name eventName = (EventLogger.Name) statisticNames.get(name);
        if (eventName != null) {
            // Only null picks the no-value call. An empty string is still logged as a value.
            if (value != null)
                EventLogger.logNameWithValue(EventLogger.Scope.UI, eventName, value);
            else
                EventLogger.logName(EventLogger.Scope.UI, eventName);
        }
    }
}
