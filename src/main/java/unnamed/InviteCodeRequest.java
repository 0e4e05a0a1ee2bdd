/*
 * Sends an invite code to the server and turns the JSON reply into an InviteResult plus a cash
 * amount. requestInviteCode posts {"inviteCode": code} to the coin-server-url command-line value,
 * or a default, with "/invite/code" appended. HttpUtils calls back with the reply text, which is
 * parsed and passed on to the caller's callback.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteCodeRequest{

    private static final String TAG = InviteCodeRequest.class.getSimpleName();

    private InviteCodeRequest(){}

    public enum InviteResult{
        Success, Failed, Hasmaster, Invitecodeinexistence;
    }

    public interface RequestCallback{
        public void onResult(InviteResult iResult, float ammount);
    }

    public static void requestInviteCode(String inviteCode, final RequestCallback callback){
        try{
            JsonParams json = new JsonParams();
            json.put("inviteCode", inviteCode);
            HttpUtils.postJson(CommandLine.getInstance().getString("coin-server-url", "http://api.example") + "/invite/code", json.toJsonString(), new HttpUtils.OnResultListener() {

                @Override
                public void onResult(String inviteCodeResult) {
                    // With a null callback the reply is read but dropped.
                    if(callback != null){
                        // These defaults hold when parsing fails or the code is unknown: Failed
                        // with amount -1. For example, a code of 10001 gives
                        // Invitecodeinexistence, and a code of 500 stays Failed with -1.
                        InviteResult iResult = InviteResult.Failed;
                        float ammount = -1;
                        try {
                            JSONObject resultObj = new JSONObject(inviteCodeResult);
                            int code = resultObj.optInt("code", -1);
                            if(code == 0){
                                // optString turns a nested data object into its JSON text, which
                                // is parsed again below; e.g. data {"cashAmount":2.5} gives
                                // Success and 2.5. A code of 0 with empty data counts as Failed.
                                String data = resultObj.optString("data");
                                if(!TextUtils.isEmpty(data)){
                                    JSONObject dataObj = new JSONObject(data);
                                    ammount = (float) dataObj.optDouble("cashAmount", 0);
                                    iResult = InviteResult.Success;
                                }else{
                                    iResult = InviteResult.Failed;
                                }
                            }else if(code == 10002){
                                iResult = InviteResult.Hasmaster;
                            }else if(code == 10001){
                                iResult = InviteResult.Invitecodeinexistence;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onResult(iResult, ammount);
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    static class JsonParams {
        private JSONObject json = new JSONObject();

        JsonParams put(String key, String value) throws JSONException {
            json.put(key, value);
            return this;
        }

        public String toJsonString(){
            return json.toString();
        }
    }
}
