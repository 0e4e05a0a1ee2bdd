/*
 * Statistics event setting_change recording which setting was toggled, by its string key, and
 * whether it is now enabled, as 1 or 0.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingChangeEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private String name;
    private int value; // 0 for disable for 1 for enable

    /**
     * Stores the enum's string key rather than the enum itself; for example, AD_BLOCK enabled is
     * written as name ad_block with value 1.
     */
    public SettingChangeEvent(SettingName sn, boolean enabled) {
        super("setting_change");
        this.name = sn.value();
        this.value = enabled ? 1 : 0;
    }

    /**
     * Each constant's string is the key written under "name"; renaming a constant leaves reports
     * unchanged, but changing its string does not.
     */
    public enum SettingName {
        SAVE_TRAFFIC ("save_traffic"),
        USER_CENTER_LOGIN ("user_center_login"),
        AD_BLOCK ("ad_block"),
        AD_BLOCK_NOTICE ("ad_block_notice"),
        NOTIF_BAR_TOGGLE ("notif_bar_toggle"),
        SCREENLOCK_NOTIF_TOGGLE ("screenlock_notif_toggle"),
        REFRESH_NEWS_ONLY_WIFI ("refresh_news_only_wifi"),
        SET_DEFAULT_BROWSER ("set_default_browser");

        String mValue;
        private SettingName(String value) {
            mValue = value;
        }

        String value() {
            return mValue;
        }
    };

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("name", this.name);
            obj.put("value", this.value);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
