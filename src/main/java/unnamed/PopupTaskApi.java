/*
 * Asks the server for a popup task with an empty JSON body and reports a
 * UserCenterTypes.ResultCode, a task name and a coin amount to the caller. requestPopupTask posts
 * through HttpUtils.postJson and, in the reply listener, maps the numeric "code" field to a result
 * before calling the callback. The class keeps no state between calls and cannot be instantiated.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupTaskApi {
    public interface PopupTaskCallback {
        public void onResult(UserCenterTypes.ResultCode code, String taskName, int coinAmount);
    }

    /**
     * Has no way to add fields, so build always returns the text of an empty JSONObject.
     */
    static class PopupRequestBuilder {
        private JSONObject json;

        PopupRequestBuilder() {
            json = new JSONObject();
        }

        public String build() {
            return json.toString();
        }
    }

    private static final String tag = PopupTaskApi.class.getSimpleName();

    private PopupTaskApi() {}

    public static void requestPopupTask(PopupTaskCallback callback) {
        try {
            PopupRequestBuilder builder = new PopupRequestBuilder();
            HttpUtils.postJson("http://wz.portal.example/coin/popuptask", builder.build(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback != null) {
                        // These defaults reach the callback on a parse failure or an unmatched
                        // code, e.g. code 7 gives Failed with a null name and -1 coins.
                        String taskName = null;
                        int coinAmount = -1;
                        UserCenterTypes.ResultCode code = UserCenterTypes.ResultCode.Failed;
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing or non-integer "code" becomes -1 and is left as Failed.
                            int resultCode = jsonObject.optInt("code", -1);
                            if (resultCode == 0){
                                String data = jsonObject.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonObject1 = new JSONObject(data);
                                    // The amount is read as a double and the cast truncates toward
                                    // zero, so 2.9 becomes 2; a missing field gives 0.
                                    coinAmount = (int) jsonObject1.optDouble("coinAmount",0);
                                    // A missing taskName yields an empty string from optString,
                                    // not null.
                                    taskName = jsonObject1.optString("taskName");
                                    code = UserCenterTypes.ResultCode.Success;
                                } else {
                                    code = UserCenterTypes.ResultCode.Success;
                                }
                            }else if (resultCode == 10010) {
                                code = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                            }else if (resultCode == 1002){
                                code = UserCenterTypes.ResultCode.UserNotLogin;
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        callback.onResult(code,taskName,coinAmount);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
