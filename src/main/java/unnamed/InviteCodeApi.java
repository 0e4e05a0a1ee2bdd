/*
 * Submits an invite code to the server as a JSON body and turns the reply into an InviteResult
 * plus a coin amount for the caller. submitInviteCode builds the body with InviteRequestBuilder,
 * posts it through HttpUtils.postJson, and in the reply listener maps the numeric "code" field to
 * an enum value before calling the callback. The class keeps no state between calls and cannot be
 * instantiated.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeApi {
    /**
     * Success is reported only for code 0 with a non-empty "data" field; Failed also covers
     * unknown codes and unparsable replies.
     */
    public enum InviteResult{
        Success,Failed,Hasmaster,Invitecodeinexistence,NotOneself
    }

    public interface InviteCodeCallback {
        public void onResult(InviteResult result, float coinAmount);
    }

    /**
     * Collects string fields into one JSONObject; put returns the builder so calls can chain, and
     * build serializes whatever has been put so far.
     */
    static class InviteRequestBuilder {
        private JSONObject json;

        InviteRequestBuilder() {
            json = new JSONObject();
        }

        InviteRequestBuilder put(String key, String value) throws JSONException {
            json.put(key, value);
            return this;
        }

        public String build() {
            return json.toString();
        }
    }

    private static final String tag = InviteCodeApi.class.getSimpleName();

    private InviteCodeApi() {}

    public static void submitInviteCode(String inviteCode, final InviteCodeCallback callback) {
        try {
            InviteRequestBuilder builder = new InviteRequestBuilder();
            builder.put("inviteCode", inviteCode);

            HttpUtils.postJson("http://wz.portal.example/invite/code", builder.build(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(final String result) {
                    // With a null callback the reply is not parsed at all.
                    if (callback != null) {
                        // These defaults reach the callback when the reply cannot be parsed or its
                        // code matches no branch, e.g. code 5 gives Failed with -1.
                        float coinAmount = -1;
                        InviteResult code = InviteResult.Failed;
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing or non-integer "code" becomes -1 and so falls through to
                            // Failed.
                            int resultCode = jsonObject.optInt("code", -1);
                            if (resultCode == 0){
                                String data = jsonObject.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonObject1 = new JSONObject(data);
                                    // A missing cashAmount gives 0 rather than -1, so a Success
                                    // can carry 0 coins.
                                    coinAmount = (float) jsonObject1.optDouble("cashAmount",0);
                                    code = InviteResult.Success;
                                } else {
                                    code = InviteResult.Failed;
                                }
                            } else if (resultCode == 10002) {
                                code = InviteResult.Hasmaster;
                            } else if (resultCode == 10001) {
                                code = InviteResult.Invitecodeinexistence;
                            } else if (resultCode == 10003) {
                                code = InviteResult.NotOneself;
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        callback.onResult(code,coinAmount);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
