package unnamed;

import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a facade of API related to account actions.
 * These APIs will return directly, but the actual result
 * will be passed to the callbacks where you must pass as the arguments.
 * The result may be success or fail.
 */
public class AccountApi {

    private static final String TAG = AccountApi.class.getSimpleName();

    /**
     * Only static methods are exposed, so the class is never instantiated.
     */
    private AccountApi() {
    }

    /**
     * The account server's address for the path; the "account-server-url" switch of the command
     * line file points it at another server.
     */
    private static String url(String path) {
        return CommandLine.getInstance().getString("account-server-url", "https://account.example") + path;
    }

    /**
     * Callback for operations.
     */
    public interface OperationCallback {
        /**
         * Fired when account operation is completed.
         *
         * @param resultCode result code of operation.
         */
        void onResult(ResultCode resultCode);
    }

    /**
     * Callback for login.
     */
    public interface LoginCallback {
        /**
         * Fired when account login is completed.
         *
         * @param resultCode result code of login operation.
         * @param userInfo user info of login user, null if login failed or other cases
         */
        void onResult(ResultCode resultCode, UserInfo userInfo);
    }

    /**
     * Callback for upload cases.
     */
    public interface UploadCallback {
        /**
         * Fired when upload operation is completed.
         *
         * @param resultCode result code of upload operation
         * @param resultMsg result message of upload operation
         */
        void onResult(ResultCode resultCode, String resultMsg);
    }

    /**
     * This enum defines result code of operations to the server.
     */
    public enum ResultCode {
        /**
         * 成功
         */
        Success,
        /**
         * 新的用户，登陆之后会触发这条回调，给业务独立处理使用
         */
        SuccessNewUser,
        /**
         * Failed while network or other reasons
         */
        Failed,
        /**
         * 手机号格式不正确
         */
        PhoneNumberError,
        /**
         * 验证码错误
         */
        VerifyCodeError,
        /**
         * 用户未登录
         */
        UserNoLogin,
        /**
         * 手机号已被其他账号绑定
         */
        PhoneBindedByOthers,
        /**
         * 微信号已被其他账号绑定
         */
        WechatBindedByOthers,
        /**
         * 该登陆账号已在其他地方登陆
         */
        HasLoginByOthers,
        /**
         * 用户60s内重复点击获取验证码按钮
         */
        SixtyCantSendAgain,
        /**
         * 绑定后的微信不能修改
         */
        WechatBindCantChange,
    }

    /**
     * User info returned by the server.
     */
    public static class UserInfo {
        /**
         * 数据的 id
         */
        public String uid;
        /**
         * 数据的 token, 请求的时候, 服务器使用
         */
        public String token;
        /**
         * 头像地址
         */
        public String headImgUrl;
        /**
         * 用户昵称
         */
        public String nickName;
        /**
         * 用户的生日
         */
        public String birthday;
        /**
         * 性别
         */
        public Integer gender;
        /**
         * 手机号
         */
        public String phone;
        /**
         * 微信名称
         */
        public String wechatNickName;
        /**
         * 微信头像链接
         */
        public String wechatHeadImgUrl;
        /**
         * 微信信息中的 openid
         */
        public String wechatOpenId;
        /**
         * 邀请码
         */
        public String inviteCode;
        /**
         * 注册的用户获得的
         */
        public int newUserReward;
        /**
         * 极速提现的初始额度
         */
        public int fastCashCapacity;
        /**
         * 邀请的用户获得的
         */
        public int inviteCodeReward;
    }

    /**
     * Send a verify code to a designate phone number and will let server to send a sms to a user.
     *
     * @param phoneNumber phone number to receive verify code.
     * @param callback result of send verify code request.
     *
     * @return always false.
     */
    public static boolean sendVerifyCode(String phoneNumber, final OperationCallback callback) {
        // The request is sent even when callback is null; the response is then dropped. The value
        // returned never reports the outcome, only the callback does.
        try {
            final JsonParams jsonParams = new JsonParams();
            jsonParams.putString("phone", phoneNumber);
            HttpUtils.postJson(url("/sendverifycode"), jsonParams.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String response) {
                    if (callback != null) {
                        // Failed is the fallback for a response that cannot be parsed, a missing
                        // "code" (read as -1), or any code not listed below.
                        ResultCode resultCode = ResultCode.Failed;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Codes used by this server: 0 success, 1002 not logged in, 1008
                            // resend within 60 s, 10010 session taken over elsewhere. Other
                            // endpoints reuse the same values.
                            int code = jsonObject.optInt("code", -1);
                            switch (code) {
                                case 0:
                                    resultCode = ResultCode.Success;
                                    break;
                                case 1002:
                                    resultCode = ResultCode.UserNoLogin;
                                    break;
                                case 1008:
                                    // 60s 内不允许重复获取验证码
                                    resultCode = ResultCode.SixtyCantSendAgain;
                                    break;
                                case 10010:
                                    //其他地方授权登录，请重新登录
                                    resultCode = ResultCode.HasLoginByOthers;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The callback runs once per response, after the parse whether or not it
                        // threw.
                        callback.onResult(resultCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Login by user phone number.
     *
     * @param phoneNumber phone number that user attempt to login.
     * @param verifyCode the to check login is valid or not.
     * @param callback result of send login request.
     *
     * @return true if it is ok to go on, i.e. input is valid, false otherwise.
     */
    public static boolean loginByPhone(String phoneNumber, String verifyCode, final LoginCallback callback) {
        // A null callback is rejected before anything is sent, so no request goes out and false is
        // returned.
        if (callback == null) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            // loginType picks the login route: 0 anonymous, 1 phone with verifyCode, 2 wechat with
            // authCode. All three share requestLogin.
            jsonParams.putInt("loginType", 1)
                    .putString("phone", phoneNumber)
                    .putString("verifyCode", verifyCode);
            // true only means the request was queued; the login result arrives through the
            // callback.
            requestLogin(jsonParams.toJson(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Login by user wechat account.
     *
     * @param authCode code from wechat SDK returned results.
     * @param callback result of send login request.
     *
     * @return true if it is ok to go on, i.e. input is valid, false otherwise.
     */
    public static boolean loginByWechat(String authCode, final LoginCallback callback) {
        if (callback == null) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putInt("loginType", 2)
                    .putString("authCode", authCode);
            requestLogin(jsonParams.toJson(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Login by the way of being anonymous.
     *
     * @param callback result of send login request.
     *
     * @return true if it is ok to go on, i.e. input is valid, false otherwise.
     */
    public static boolean loginAnonymously(final LoginCallback callback) {
        if (callback == null) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            // Only loginType is sent; the server identifies the anonymous user from the request
            // alone.
            jsonParams.putInt("loginType", 0);
            requestLogin(jsonParams.toJson(), callback);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Posts a login body and maps the reply to a ResultCode and, on success, a UserInfo. userInfo
     * stays null for every code except 0.
     */
    private static void requestLogin(final String jsonString, final LoginCallback callback) {
        HttpUtils.postJson(url("/user/login"), jsonString, new HttpUtils.OnResultListener() {
            @Override
            public void onResult(String response) {
                if (callback != null) {
                    ResultCode resultCode = ResultCode.Failed;
                    UserInfo userInfo = null;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code", -1);
                        switch (code) {
                            case 0:
                                // "data" is read as text and parsed again below. A code of 0 with
                                // empty or missing data still ends as Failed.
                                String data = jsonObject.optString("data");
                                if (!TextUtils.isEmpty(data)) {
                                    JSONObject jsonData = new JSONObject(data);
                                    userInfo = new UserInfo();
                                    // Absent string fields become "" rather than null, so callers
                                    // can use them without null checks.
                                    userInfo.uid = jsonData.optString("uid", "");
                                    userInfo.token = jsonData.optString("token", "");
                                    userInfo.headImgUrl = jsonData.optString("headImgUrl", "");
                                    userInfo.nickName = jsonData.optString("nickName", "");
                                    userInfo.birthday = jsonData.optString("birthday", "");
                                    // 3 is used when gender is absent, a value updateGender never
                                    // sends.
                                    userInfo.gender = jsonData.optInt("gender", 3);
                                    userInfo.phone = jsonData.optString("phone", "");
                                    userInfo.inviteCode = jsonData.optString("inviteCode", "");
                                    userInfo.newUserReward = jsonData.optInt("newUserReward", 0);
                                    userInfo.fastCashCapacity = jsonData.optInt("fastCashCapacity", 0);
                                    userInfo.inviteCodeReward = jsonData.optInt("inviteCodeReward", 0);
                                    // newUser only chooses between SuccessNewUser and Success; it
                                    // is not stored in UserInfo.
                                    boolean isNewUser = jsonData.optBoolean("newUser", false);

                                    String extraInfo = jsonData.optString("extraInfo");
                                    // extraInfo must be a JSON object. When it is missing or not
                                    // an object this throws, resultCode stays Failed, and the
                                    // callback still gets the partly filled userInfo.
                                    JSONObject jsonExtra = new JSONObject(extraInfo);
                                    // The wechat fields stay null, not "", when there is no
                                    // "Weixin" entry.
                                    JSONObject jsonWechat = jsonExtra.optJSONObject("Weixin");
                                    if (jsonWechat != null) {
                                        userInfo.wechatNickName = jsonWechat.optString("nickname");
                                        userInfo.wechatHeadImgUrl = jsonWechat.optString("headimgurl");
                                        userInfo.wechatOpenId = jsonWechat.optString("openid");
                                    }
                                    // The success code is set only after every parse step above
                                    // has passed.
                                    if (isNewUser) {
                                        resultCode = ResultCode.SuccessNewUser;
                                    } else {
                                        resultCode = ResultCode.Success;
                                    }
                                } else {
                                    resultCode = ResultCode.Failed;
                                }
                                break;
                            // Both 1004 and 1005 are reported as a verify-code error.
                            case 1004:
                            case 1005:
                                resultCode = ResultCode.VerifyCodeError;
                                break;
                            case 10010:
                                //其他地方授权登录，请重新登录
                                resultCode = ResultCode.HasLoginByOthers;
                                break;
                            case 1002:
                                resultCode = ResultCode.UserNoLogin;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(resultCode, userInfo);
                }
            }
        });
    }

    /**
     * Logout immediately.
     */
    public static void logout() {
        // The body is empty and the reply is ignored, so the caller never learns whether logout
        // reached the server.
        HttpUtils.postJson(url("/user/logout"), "", new HttpUtils.OnResultListener() {
            @Override
            public void onResult(String response) {
                // nothing to do
            }
        });
    }

    /**
     * This allows to cancel the account.
     *
     * @param callback result of cancel request.
     */
    public static void cancelAccount(final OperationCallback callback) {
        // Only code 0 counts as success; 1002 and 10010 are not mapped here and arrive as Failed.
        HttpUtils.postJson(url("/user/cancel"), "", new HttpUtils.OnResultListener() {
            @Override
            public void onResult(String response) {
                if (callback != null) {
                    ResultCode resultCode = ResultCode.Failed;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code", -1);
                        switch (code) {
                            case 0:
                                resultCode = ResultCode.Success;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(resultCode);
                }
            }
        });
    }

    /**
     * Bind a new phone number.
     *
     * @param phoneNumber new phone number should be bind.
     * @param verifyCode verify code to check if binding is valid.
     * @param callback result of binding phone number operation.
     *
     * @return true if it is ok to go on, i.e. input is valid, false otherwise.
     */
    public static boolean bindPhone(String phoneNumber, String verifyCode, final OperationCallback callback) {
        // Unlike the login methods, a null callback does not stop the request from being sent.
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putString("phone", phoneNumber)
                    .putString("verifyCode", verifyCode);
            HttpUtils.postJson(url("/bind/phone"), jsonParams.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String response) {
                    if (callback != null) {
                        ResultCode resultCode = ResultCode.Failed;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code", -1);
                            switch (code) {
                                case 0:
                                    resultCode = ResultCode.Success;
                                    break;
                                case 1004:
                                case 1005:
                                    resultCode = ResultCode.VerifyCodeError;
                                    break;
                                // 7001 is the phone counterpart of 7000 in bindWechat.
                                case 7001:
                                    //当前绑定的手机号已绑定第三方号
                                    resultCode = ResultCode.PhoneBindedByOthers;
                                    break;
                                case 10010:
                                    //其他地方授权登录，请重新登录
                                    resultCode = ResultCode.HasLoginByOthers;
                                    break;
                                case 1002:
                                    resultCode = ResultCode.UserNoLogin;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onResult(resultCode);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Bind a wechat account.
     *
     * @param authCode code from wechat SDK.
     * @param callback result of binding wechat operation.
     *
     * @return true if it is ok to go on, i.e. input is valid, false otherwise.
     */
    public static boolean bindWechat(String authCode, final LoginCallback callback) {
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putString("authCode", authCode);
            // The reply is reported through a LoginCallback so the caller gets the wechat profile,
            // not a fresh login.
            HttpUtils.postJson(url("/bind/wx"), jsonParams.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String response) {
                    if (callback != null) {
                        ResultCode resultCode = ResultCode.Failed;
                        UserInfo userInfo = null;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.optInt("code", -1);
                            switch (code) {
                                case 0:
                                    // Success is set before data is parsed. If data is missing or
                                    // not an object, the parse throws and the callback still
                                    // reports Success with an empty UserInfo.
                                    resultCode = ResultCode.Success;
                                    // Only wechatNickName and wechatHeadImgUrl are filled. uid,
                                    // token and wechatOpenId stay null, and the int fields stay 0.
                                    userInfo = new UserInfo();
                                    JSONObject jsonWechat = new JSONObject(jsonObject.optString("data"));
                                    jsonWechat = jsonWechat.optJSONObject("Weixin");
                                    if (jsonWechat != null) {
                                        userInfo.wechatNickName = jsonWechat.optString("nickname");
                                        userInfo.wechatHeadImgUrl = jsonWechat.optString("headimgurl");
                                    }
                                    break;
                                case 7000:
                                    //当前绑定的微信号已绑定第三方号
                                    resultCode = ResultCode.WechatBindedByOthers;
                                    break;
                                case 10010:
                                    //其他地方授权登录，请重新登录
                                    resultCode = ResultCode.HasLoginByOthers;
                                    break;
                                case 1002:
                                    resultCode = ResultCode.UserNoLogin;
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        callback.onResult(resultCode, userInfo);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 上传头像
     *
     * @param file 头像文件
     * @param callback 上传结果
     */
    public static void uploadHeader(File file, final UploadCallback callback) {
        // Unlike the other endpoints, the body is the file itself rather than JSON.
        HttpUtils.uploadFile(url("/upload/header"), file, new HttpUtils.OnResultListener() {
            @Override
            public void onResult(String response) {
                ResultCode resultCode = ResultCode.Failed;
                // resultMsg is "" for every result except Success.
                String data = "";
                // An empty or null response skips parsing and is reported as Failed.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code", -1);
                        switch (code) {
                            case 0:
                                // On success the server's "data" text is passed to the callback
                                // unchanged as resultMsg.
                                data = jsonObject.optString("data");
                                resultCode = ResultCode.Success;
                                break;
                            case 10010:
                                resultCode = ResultCode.HasLoginByOthers;
                                break;
                            case 1002:
                                resultCode = ResultCode.UserNoLogin;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The null check comes after parsing, so the response is parsed even when nobody
                // listens.
                if (callback != null) {
                    callback.onResult(resultCode, data);
                }
            }
        });
    }

    /**
     * 更新nickname
     *
     * @param nickname 昵称, 非空
     * @param callback 是否更新成功
     */
    public static boolean updateNickName(String nickname, OperationCallback callback) {
        // An empty or null nickname returns false and sends nothing. true only means the request
        // was queued.
        if (TextUtils.isEmpty(nickname)) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putString("nickName", nickname);
            requestUserUpdate(jsonParams.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 选择生日，更新birthday
     *
     * @param birthday 生日, 非空
     * @param callback 是否成功
     */
    public static boolean updateBirthday(String birthday, OperationCallback callback) {
        // Same contract as updateNickName; the birthday text is sent as given, without format
        // checks.
        if (TextUtils.isEmpty(birthday)) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putString("birthday", birthday);
            requestUserUpdate(jsonParams.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 选择性别，更新gender
     *
     * @param gender 性别, 可选值 1, 2
     * @param callback 是否成功
     */
    public static boolean updateGender(Integer gender, OperationCallback callback) {
        // The null test must come first, because the comparisons unbox gender and would throw on
        // null. Only 1 and 2 are accepted.
        if (gender == null || (gender != 1 && gender != 2)) {
            return false;
        }
        try {
            JsonParams jsonParams = new JsonParams();
            jsonParams.putInt("gender", gender);
            requestUserUpdate(jsonParams.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 用户信息上传 (内部)
     */
    private static void requestUserUpdate(String jsonString, final OperationCallback callback) {
        // Shared by the three update methods. Each sends one field per request, and all get the
        // same code mapping.
        HttpUtils.postJson(url("/update/user"), jsonString, new HttpUtils.OnResultListener() {
            @Override
            public void onResult(String response) {
                if (callback != null) {
                    ResultCode resultCode = ResultCode.Failed;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.optInt("code", -1);
                        switch (code) {
                            case 0:
                                resultCode = ResultCode.Success;
                                break;
                            case 10010:
                                resultCode = ResultCode.HasLoginByOthers;
                                break;
                            case 1002:
                                resultCode = ResultCode.UserNoLogin;
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onResult(resultCode);
                }
            }
        });
    }

    /**
     * Use this class to create json objects more easier.
     */
    static class JsonParams {

        /**
         * Json object to organize the data.
         */
        private JSONObject json;

        /**
         * Default constructor.
         */
        JsonParams() {
            // Insertion order of keys is not guaranteed in the output.
            json = new JSONObject();
        }

        /**
         * Put a string value to designate field.
         *
         * @param field field name.
         * @param value field value.
         * @return This object itself.
         * @throws JSONException The key is null.
         */
        JsonParams putString(String field, String value) throws JSONException {
            // org.json drops the key when value is null, so a null phone or code is left out of
            // the body instead of sent as null.
            json.put(field, value);
            return this;
        }

        /**
         * Put a integer value to designate field.
         * @param field field name.
         * @param value field value.
         * @return This object itself.
         * @throws JSONException The key is null.
         */
        JsonParams putInt(String field, int value) throws JSONException {
            json.put(field, value);
            return this;
        }

        /**
         * Transform this json object to String.
         * @return The string that this json represents.
         */
        public String toJson() {
            // Output is compact, with no whitespace, and is used as the request body as is.
            return json.toString();
        }
    }
}
