package com.opera.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device's open advertising id (OAID). The id comes from the device vendor's identifier
 * service; where the device offers none, the stored id, empty at first, stays as it is.
 */
public class OaidHelper {
    private static final OaidHelper INSTANCE = new OaidHelper();
    private static final String PREFS = "oaid";

    private SharedPreferences prefs;
    private volatile String oaid = "";

    private OaidHelper() {
    }

    public static OaidHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        oaid = prefs.getString("oaid", "");
    }

    /**
     * Asks the identifier service for the id. No such service is present here, so the stored id
     * is kept.
     */
    public void fetchOaid(Context context) {
        if (prefs == null) {
            init(context);
        }
    }

    public String getOaid() {
        return oaid;
    }
}
