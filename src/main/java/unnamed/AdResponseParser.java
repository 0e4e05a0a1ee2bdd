/*
 * Turns the ad server's JSON reply into AdInfo objects. A reply whose error_code is not 0 yields
 * an empty list. Each ad entry is handed to AdInfo.parse and kept only when that returns true.
 * Malformed JSON, or a failure inside parse, throws to the caller.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdResponseParser {

    static List<AdInfo> parseAds(String json) throws Exception{
        List<AdInfo> result = new ArrayList<>();

        JSONObject jobj = new JSONObject(json);
        jobj.optString("request_id");
        // A missing error_code becomes -1, so a reply without it is treated as a failure and
        // returns an empty list.
        int errorCode = jobj.optInt("error_code", -1);

        if (errorCode != 0) {
            return result;
        }

        JSONArray array;
        JSONObject adObj;
        AdInfo adInfo;
        // Read once, 0 when absent, and given to every AdInfo built from this reply.
        long expirationTime = jobj.optLong("expiration_time", 0);

        array = jobj.optJSONArray("ads");
        for (int i = 0; array != null && i < array.length(); ++i) {
            adObj = array.optJSONObject(i);
            adInfo = new AdInfo(expirationTime);
            // The entry is serialized back to text because AdInfo.parse takes a string.
            if (adInfo.parse(adObj.toString())) {
                result.add(adInfo);
            }
        }

        return result;
    }
}
