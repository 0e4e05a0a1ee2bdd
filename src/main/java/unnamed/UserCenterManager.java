/*
 * Keeps the signed-in account's session token and profile in settings and routes account server
 * calls through a single shared instance. The phone, WeChat and anonymous logins all go through
 * handleLoginResult, which writes the token and profile values and posts LoginStateEvent(true).
 * Logout, account cancellation and server replies saying the session is gone go through
 * clearUserData and post LoginStateEvent(false). Each update method calls AccountApi, saves the
 * new value locally only on Success, and translates the server code into
 * UserCenterTypes.ResultCode for the caller. Being logged in means only that the cached session
 * token is non-empty.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.motivationusercenter.WeixinAgent;
import com.opera.android.motivationusercenter.ui.UserCenterNewsReadRewardTip;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public class UserCenterManager {
    private static final String TAG = UserCenterManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final UserCenterManager INSTANCE = new UserCenterManager();

    /**
     * Used only by bindWechat, to report a missing WeChat install on the main looper instead of
     * synchronously.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * In-memory copy of the secure token setting. Null means it has not been read yet; an empty
     * string means logged out.
     */
    private String sessionToken;

    /**
     * Set once by release and never cleared in this class, so release does its work at most once.
     */
    private volatile boolean loggingOut = false;

    private UserCenterManager() {
    }

    public static UserCenterManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first call initializes TimeBoxManager and shows the reward tip. Every later call
     * returns at the loggingOut check.
     */
    public void release() {
        if (loggingOut) {
            return;
        }
        loggingOut = true;

        TimeBoxManager.getInstance().initialize();
        UserCenterNewsReadRewardTip.show2();
    }

    public interface LoginCallback {
        void onResult(UserCenterTypes.ResultCode resultCode);
    }

    /**
     * Returns false without contacting the server if a session token already exists. Otherwise it
     * returns AccountApi's own result, and the outcome reaches the callback through
     * handleLoginResult with the anonymous flag false.
     */
    public boolean loginByPhone(String phone, String password, final LoginCallback callback) {
        if (isLoggedIn()) {
            return false;
        }
        return AccountApi.loginByPhone(phone, password, new AccountApi.LoginCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode, AccountApi.UserInfo userInfo) {
                handleLoginResult(resultCode, userInfo, callback, false);
            }
        });
    }

    public interface WechatCallback {
        void onWechatReady();
        void onResult(UserCenterTypes.ResultCode resultCode);
    }

    /**
     * Returns false, and never invokes the callback, when a session already exists or WeChat is
     * not installed. On a true return, the callback receives onWechatReady and then one onResult,
     * or only onResult(Failed).
     */
    public boolean loginByWechat(final WechatCallback callback) {
        if (isLoggedIn()) {
            return false;
        }
        return requestWeixinLogin(new WeixinAgent.AuthListener() {
            @Override
            public void onAuthResult(WeixinAgent.ErrCode errCode, String token) {
                // Both an OK code and a non-empty token are required. Any other auth outcome is
                // reported as Failed without calling the server.
                if (errCode == WeixinAgent.ErrCode.ERR_OK && !TextUtils.isEmpty(token)) {
                    if (callback != null) {
                        // Fires before the server login starts, so the UI can react to
                        // authorization finishing while the account request is still pending.
                        callback.onWechatReady();
                    }
                    AccountApi.loginByWechat(token, new AccountApi.LoginCallback() {
                        @Override
                        public void onResult(AccountApi.ResultCode resultCode, AccountApi.UserInfo userInfo) {
                            // Adapts the WechatCallback to a LoginCallback, so WeChat logins share
                            // the same saving and result mapping as the phone and anonymous
                            // logins.
                            handleLoginResult(resultCode, userInfo, new LoginCallback() {
                                @Override
                                public void onResult(UserCenterTypes.ResultCode resultCode) {
                                    if (callback != null) {
                                        callback.onResult(resultCode);
                                    }
                                }
                            }, false);
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onResult(UserCenterTypes.ResultCode.Failed);
                    }
                }
            }
        });
    }

    /**
     * Same as loginByPhone, but passes true as the flag that isLoggedInFlag later reads back.
     */
    public boolean loginAnonymously(final LoginCallback callback) {
        if (isLoggedIn()) {
            return false;
        }
        return AccountApi.loginAnonymously(new AccountApi.LoginCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode, AccountApi.UserInfo userInfo) {
                handleLoginResult(resultCode, userInfo, callback, true);
            }
        });
    }

    /**
     * Converts a server login reply into a local result. On Success or SuccessNewUser it persists
     * the account data, and userInfo must then be non-null. Every other code saves nothing, and
     * any code not listed here stays Failed.
     */
    private void handleLoginResult(AccountApi.ResultCode resultCode, AccountApi.UserInfo userInfo, LoginCallback callback, boolean loginFlag) {
        UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
        switch (resultCode) {
            case Success:
            case SuccessNewUser:
                // The token is written first, so isLoggedIn is already true by the time listeners
                // see the login event posted below.
                saveSessionToken(userInfo.token);
                saveMaskedPhone(userInfo.phone);
                // Several helpers store fields other than their names suggest: birthday goes to
                // the city key, gender to the score key, and inviteCode to the key getGender
                // reads. newUserReward is stored as balance, fastCashCapacity as exchangeable, and
                // inviteCodeReward as withdrawable.
                saveCity(userInfo.birthday);

                saveScore(userInfo.gender);
                saveAvatarUrl(userInfo.headImgUrl);
                saveNickname(userInfo.nickName);
                saveUserId(userInfo.uid);
                saveWechatNickname(userInfo.wechatNickName);

                saveWechatAvatar(userInfo.wechatHeadImgUrl);
                saveBalance(userInfo.newUserReward);
                saveExchangeable(userInfo.fastCashCapacity);
                saveWithdrawable(userInfo.inviteCodeReward);
                saveGender(userInfo.inviteCode);
                saveLoginFlag(loginFlag);

                // Maps the server's Success to Success; only SuccessNewUser can reach the other
                // branch here.
                result = resultCode == AccountApi.ResultCode.Success ?
                        UserCenterTypes.ResultCode.Success : UserCenterTypes.ResultCode.SuccessNewUser;
                EventDispatcher.post(new LoginStateEvent(true));
                break;
            case VerifyCodeError:
                result = UserCenterTypes.ResultCode.VerifyCodeError;
                break;
            case PhoneBindedByOthers:
                result = UserCenterTypes.ResultCode.PhoneBindedByOthers;
                break;
            case WechatBindedByOthers:
                result = UserCenterTypes.ResultCode.WechatBindedByOthers;
                break;
            case HasLoginByOthers:
                result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                break;
            case UserNoLogin:
                result = UserCenterTypes.ResultCode.UserNotLogin;
                break;
        }
        // The callback is optional; a null callback still gets the data saved and the event
        // posted.
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Unconditional: it runs even if no session exists, and local data is cleared without waiting
     * for any server reply.
     */
    public void logout() {

        AccountApi.logout();
        clearUserData();

        EventDispatcher.post(new LoginStateEvent(false));

    }

    /**
     * Calls the server's cancelAccount. Local data is cleared and LoginStateEvent(false) is posted
     * only when the reply is Success. Any other code leaves the session intact and reports Failed.
     */
    public void logoutWithCallback(final ActionCallback callback) {
        AccountApi.cancelAccount(new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        result = UserCenterTypes.ResultCode.Success;
                        clearUserData();
                        EventDispatcher.post(new LoginStateEvent(false));
                        break;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * On the first run no account is signed in yet: whatever a restored backup left is cleared.
     */
    public void reset() {
        clearUserData();
    }

    /**
     * Asks the server for the signed-in account's info. The invite code is kept; a session that
     * the server no longer knows, or that another device took over, ends here as a logout does.
     */
    public void updateUserInfo() {
        if (!isLoggedIn()) {
            return;
        }
        // On Success, only the invite code is written, into the key getGender reads. A reply
        // saying the session is unknown or taken over clears local data and posts
        // LoginStateEvent(false). Any other error leaves all local state unchanged.
        CoinApi.getCoinInfo(new CoinApi.CoinInfoCallback() {
            @Override
            public void onCoinInfo(CoinApi.ResultCode resultCode, CoinApi.CoinInfo coinInfo) {
                if (resultCode == CoinApi.ResultCode.Success) {
                    saveGender(coinInfo.inviteCode);
                } else if (resultCode == CoinApi.ResultCode.UserNoLogin
                        || resultCode == CoinApi.ResultCode.HasLoginByOthers) {
                    clearUserData();
                    EventDispatcher.post(new LoginStateEvent(false));
                }
            }
        });
    }

    public boolean isLoggedIn() {
        // A null or empty cached token both count as logged out.
        return !TextUtils.isEmpty(getSessionToken());
    }

    public boolean isLoggedInFlag() {
        // Reads the flag that handleLoginResult writes. It is true only after loginAnonymously,
        // false after a phone or WeChat login, and reset to false by clearUserData.
        return SettingsManager.getInstance().getBoolean("drarino_uc_j");
    }

    /**
     * Resets the token and the profile keys to empty values. The balance, withdrawable and
     * exchangeable keys are not touched, so their getters keep returning the last saved numbers.
     */
    private void clearUserData() {
        saveSessionToken("");
        saveMaskedPhone("");
        saveCity("");
        // Minus one stands for "no value" in the key that getScore reads.
        saveScore(-1);
        saveAvatarUrl("");
        saveNickname("");
        saveUserId("");
        saveWechatNickname("");
        saveLoginFlag(false);
        saveGender("");
        saveWechatAvatar("");
        saveInviteCode("");
    }

    /**
     * Updates the cache and secure storage together, so getSessionToken never returns a value
     * older than the last write through this method.
     */
    private void saveSessionToken(String token) {
        sessionToken = token;
        SettingsManager.getInstance().setSecureString("drarino_uc_d", token);
    }

    public String getSessionToken() {
        // Loaded lazily from settings and cached afterwards
        if (sessionToken == null) {
            sessionToken = SettingsManager.getInstance().getSecureString("drarino_uc_d");
        }
        return sessionToken;
    }

    public void markGuidesShown() {
        SettingsManager.getInstance().setBoolean("drarino_function_guide", true);
        SettingsManager.getInstance().setBoolean("drarino_usercenter_guide", true);
    }

    /**
     * Posts UserInfoChangedEvent only when the new URL is non-empty and differs from the stored
     * one ignoring case. For example, replacing "A.png" with "a.png", or clearing to "", posts
     * nothing.
     */
    private void saveAvatarUrl(String avatarUrl) {
        String oldAvatarUrl = SettingsManager.getInstance().getString("drarino_uc_h");
        SettingsManager.getInstance().setString("drarino_uc_h", avatarUrl);
        if (!TextUtils.isEmpty(avatarUrl)) {
            if (!avatarUrl.equalsIgnoreCase(oldAvatarUrl)) {
                EventDispatcher.post(new UserInfoChangedEvent());
            }
        }
    }

    public String getAvatarUrl() {
        return SettingsManager.getInstance().getString("drarino_uc_h");
    }

    /**
     * Uploads the file and, on Success, stores the URL the server returns.
     */
    public void uploadAvatar(File file, final ActionCallback callback) {
        AccountApi.uploadHeader(file, new AccountApi.UploadCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode, String headerUrl) {
                // All handling sits inside this check. With a null callback even a successful
                // upload is not saved locally.
                if (callback != null) {
                    UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                    switch (resultCode) {
                        case Success:
                            saveAvatarUrl(headerUrl);
                            result = UserCenterTypes.ResultCode.Success;
                            break;
                        case HasLoginByOthers:
                            result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                            break;
                        case UserNoLogin:
                            result = UserCenterTypes.ResultCode.UserNotLogin;
                            break;
                    }
                    callback.onResult(result);
                }
            }
        });
    }

    private void saveUserId(String id) {
        SettingsManager.getInstance().setString("drarino_uc_1", id);
    }

    public String getUserId() {
        return SettingsManager.getInstance().getString("drarino_uc_1");
    }

    /**
     * Same change test as saveAvatarUrl, but posts NicknameChangedEvent. Writing the same name in
     * different case posts nothing.
     */
    private void saveNickname(String nickname) {
        String oldNickname = SettingsManager.getInstance().getString("drarino_uc_a");
        SettingsManager.getInstance().setString("drarino_uc_a", nickname);
        if (!TextUtils.isEmpty(nickname)) {
            if (!nickname.equalsIgnoreCase(oldNickname)) {
                EventDispatcher.post(new NicknameChangedEvent());
            }
        }
    }

    /**
     * Also receives invite codes from handleLoginResult and updateUserInfo, which share this key.
     */
    private void saveGender(String gender) {
        SettingsManager.getInstance().setString("drarino_uc_k", gender);
    }

    public String getGender() {
        return SettingsManager.getInstance().getString("drarino_uc_k");
    }

    /**
     * The nickname is saved locally, and the change event may fire, only after the server confirms
     * Success.
     */
    public void updateNickname(final String nickname, final ActionCallback callback) {
        AccountApi.updateNickName(nickname, new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        saveNickname(nickname);
                        result = UserCenterTypes.ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        result = UserCenterTypes.ResultCode.UserNotLogin;
                        break;

                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public String getNickname() {
        return SettingsManager.getInstance().getString("drarino_uc_a");
    }

    private void saveCity(String city) {
        SettingsManager.getInstance().setString("drarino_uc_b", city);
    }

    /**
     * Sends the value through AccountApi.updateBirthday, and on Success stores it in the same key
     * that login fills from the birthday field.
     */
    public void updateCity(final String city, final ActionCallback callback) {
        AccountApi.updateBirthday(city, new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        saveCity(city);
                        result = UserCenterTypes.ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        result = UserCenterTypes.ResultCode.UserNotLogin;
                        break;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public String getCity() {
        return SettingsManager.getInstance().getString("drarino_uc_b");
    }

    private void saveScore(Integer score) {
        SettingsManager.getInstance().setInt("drarino_uc_c", score);
    }

    /**
     * Sends the value through AccountApi.updateGender, and on Success stores it in the key that
     * login fills from the gender field.
     */
    public void updateScore(final Integer score, final ActionCallback callback) {
        AccountApi.updateGender(score, new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        saveScore(score);
                        result = UserCenterTypes.ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        result = UserCenterTypes.ResultCode.UserNotLogin;
                        break;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public Integer getScore() {
        return SettingsManager.getInstance().getInt("drarino_uc_c");
    }

    /**
     * Changes no local state; it only maps the reply, including the code for a repeat request
     * within the resend window.
     */
    public void sendVerifyCode(final String phone, final ActionCallback callback) {
        AccountApi.sendVerifyCode(phone, new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        result = UserCenterTypes.ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        result = UserCenterTypes.ResultCode.UserNotLogin;
                        break;
                    case SixtyCantSendAgain:
                        result = UserCenterTypes.ResultCode.SixtyCantSendAgain;
                        break;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * A null or empty phone is stored as given and posts no event. Any other phone posts
     * PhoneNumberEvent.
     */
    private void saveMaskedPhone(String phone) {
        String maskedPhone;
        if(TextUtils.isEmpty(phone)){
            SettingsManager.getInstance().setString("drarino_uc_e", phone);
        }else{
            int phoneLen = phone.length();
            if (phoneLen == 11) {
                // An 11-character number keeps its first 3 and last 4 characters. For example,
                // "13812345678" becomes "138****5678". Any other length is stored unmasked.
                maskedPhone = String.format("%s****%s", phone.substring(0, 3), phone.substring(phoneLen - 4));
                SettingsManager.getInstance().setString("drarino_uc_e", maskedPhone);
            } else {
                SettingsManager.getInstance().setString("drarino_uc_e", phone);
            }
            // The event carries the full number, while settings keep only the masked form.
            EventDispatcher.post(new PhoneNumberEvent(phone));
        }
    }


    /**
     * On Success, saveMaskedPhone stores the number and also posts PhoneNumberEvent; the
     * verification code itself is never kept.
     */
    public void bindPhone(final String phone, String code, final ActionCallback callback) {
        AccountApi.bindPhone(phone, code, new AccountApi.OperationCallback() {
            @Override
            public void onResult(AccountApi.ResultCode resultCode) {
                UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                switch (resultCode) {
                    case Success:
                        saveMaskedPhone(phone);
                        result = UserCenterTypes.ResultCode.Success;
                        break;
                    case VerifyCodeError:
                        result = UserCenterTypes.ResultCode.VerifyCodeError;
                        break;
                    case PhoneBindedByOthers:
                        result = UserCenterTypes.ResultCode.PhoneBindedByOthers;
                        break;
                    case HasLoginByOthers:
                        result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        result = UserCenterTypes.ResultCode.UserNotLogin;
                        break;
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public String getMaskedPhone() {
        return SettingsManager.getInstance().getString("drarino_uc_e");
    }

    private void saveWechatNickname(String wechatNickname) {
        SettingsManager.getInstance().setString("drarino_uc_f", wechatNickname);
    }

    public String getWechatNickname() {
        return SettingsManager.getInstance().getString("drarino_uc_f");
    }

    private void saveWechatAvatar(String avatar) {
        SettingsManager.getInstance().setString("drarino_uc_l", avatar);
    }

    public String getWechatAvatar() {
        return SettingsManager.getInstance().getString("drarino_uc_l");
    }

    /**
     * Public, unlike the other savers. Login never writes this key, and clearUserData empties it.
     */
    public void saveInviteCode(String inviteCode) {
        SettingsManager.getInstance().setString("drarino_uc_m", inviteCode);
    }

    public String getInviteCode() {
        return SettingsManager.getInstance().getString("drarino_uc_m");
    }

    private void saveLoginFlag(Boolean loginFlag) {
        SettingsManager.getInstance().setBoolean("drarino_uc_j", loginFlag);
    }

    public String getWechatId() {
        return SettingsManager.getInstance().getString("drarino_uc_g");
    }

    /**
     * Written only at login, from newUserReward.
     */
    private void saveBalance(int balance) {
        SettingsManager.getInstance().setInt("drarino_uc_i", balance);
    }

    public int getBalance() {
        return SettingsManager.getInstance().getInt("drarino_uc_i");
    }

    private void saveWithdrawable(int withdrawable) {
        SettingsManager.getInstance().setInt("drarino_uc_n", withdrawable);
    }

    public int getWithdrawable() {
        return SettingsManager.getInstance().getInt("drarino_uc_n");
    }

    private void saveExchangeable(int exchangeable) {
        SettingsManager.getInstance().setInt("drarino_uc_o", exchangeable);
    }

    public int getExchangeable() {
        return SettingsManager.getInstance().getInt("drarino_uc_o");
    }

    /**
     * Unlike loginByWechat, this does not check for an existing session. A missing WeChat install
     * is reported to the callback as NeedInstallWeixin. On Success, only the WeChat nickname and
     * avatar are stored locally.
     */
    public void bindWechat(final WechatCallback callback) {
        if (!requestWeixinLogin(new WeixinAgent.AuthListener() {
            @Override
            public void onAuthResult(WeixinAgent.ErrCode errCode, String token) {
                if (errCode == WeixinAgent.ErrCode.ERR_OK && !TextUtils.isEmpty(token)) {
                    if (callback != null) {
                        callback.onWechatReady();
                    }
                    AccountApi.bindWechat(token, new AccountApi.LoginCallback() {
                        @Override
                        public void onResult(AccountApi.ResultCode resultCode, AccountApi.UserInfo userInfo) {
                            UserCenterTypes.ResultCode result = UserCenterTypes.ResultCode.Failed;
                            switch (resultCode) {
                                case Success:
                                    saveWechatNickname(userInfo.wechatNickName);
                                    saveWechatAvatar(userInfo.wechatHeadImgUrl);
                                    result = UserCenterTypes.ResultCode.Success;
                                    break;
                                case WechatBindedByOthers:
                                    result = UserCenterTypes.ResultCode.WechatBindedByOthers;
                                    break;
                                case HasLoginByOthers:
                                    result = UserCenterTypes.ResultCode.HasbeenLoginByOthers;
                                    break;
                                case UserNoLogin:
                                    result = UserCenterTypes.ResultCode.UserNotLogin;
                                    break;
                            }
                            if (callback != null) {
                                callback.onResult(result);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onResult(UserCenterTypes.ResultCode.Failed);
                    }
                }
            }
        })) {
            if (callback != null) {
                // Posted rather than called directly, so the callback runs on the main thread
                // after bindWechat has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(UserCenterTypes.ResultCode.NeedInstallWeixin);
                    }
                });
            }
        }
    }

    // Returns false when WeChat is not installed; otherwise starts the auth request
    private boolean requestWeixinLogin(WeixinAgent.AuthListener loginListener) {
        if (!WeixinAgent.getInstance().isWeixinInstalled(SystemUtil.getContext())) {
            return false;
        }
        // The listener is set before the request is sent, so the auth result has somewhere to go.
        WeixinAgent.getInstance().setAuthListener(loginListener);
        WeixinAgent.getInstance().sendAuthRequest(SystemUtil.getContext());
        return true;
    }

    /**
     * Accepts exactly 11 digits that start with 1. For example, "13812345678" is valid,
     * "23812345678" is not, and "1381234567a" is not. The emptiness test runs first, so null never
     * reaches length().
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        if (phone.length() != 11) {
            return false;
        }
        if (!phone.startsWith("1")) {
            return false;
        }
        if (!TextUtils.isDigitsOnly(phone)) {
            return false;
        }
        return true;
    }

    /**
     * Shared result callback for the update, bind, upload, verify-code and account-cancel
     * operations.
     */
    public interface ActionCallback {
        void onResult(UserCenterTypes.ResultCode resultCode);
    }
}
