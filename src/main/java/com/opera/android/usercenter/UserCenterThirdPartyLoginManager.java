/*
 * Singleton that points the login URLs at the account server and ties a login to the web page that
 * asked for it. startLogin records the platform, WebView and request id, then runs the base login.
 * The overridden callbacks answer that page through AuthClientAdapter when the reported platform
 * equals the recorded one, and each callback is also forwarded to ShareAccountManager. The
 * platform field must be set by startLogin or saveLoginAccount before any callback arrives,
 * because the callbacks call equals on it.
 */
package com.opera.android.usercenter;

import android.text.TextUtils;
import android.webkit.WebView;

import com.opera.android.onekeyshare.ShareAccountManager;
import com.opera.android.oupengapi.AuthClientAdapter;

public class UserCenterThirdPartyLoginManager extends ThirdPartyLoginManager {
	private static final String TAG = UserCenterThirdPartyLoginManager.class.getName();

	private interface LoginConstants {
		String KEY_LOGIN_ACCOUNT = "login_account";
	}

	/**
	 * Created eagerly. The base constructor runs loadState before this constructor sets the URLs.
	 */
	private static UserCenterThirdPartyLoginManager INSTANCE = new UserCenterThirdPartyLoginManager();
	/**
	 * 平台名称：sina，qq，renren
	 */
	private String platform;

	private int requestId;
	private WebView webView;

	public static synchronized UserCenterThirdPartyLoginManager getInstance() {
		return INSTANCE;
	}

	private UserCenterThirdPartyLoginManager(){
		// Its three placeholders are filled by whoever reads getLoginUrlTemplate.
		loginUrlFormat = accountServerUrl("/v2/login/%s/?sid=%s&_u=%s");
		infoUrl = accountServerUrl("/v2/info");
		sdkLoginUrl = accountServerUrl("/v2/sdk/login/");
	}

	@Override
	public void onLoginError(String plat, int obspCode) {
		if(platform.equals(plat)){
			AuthClientAdapter.getInstance().dispatchResult(webView, requestId, -1, null);
		}
		ShareAccountManager.getInstance().onLoginError(plat, obspCode);
	}

	public void startLogin(String plat, WebView view, int requestId) {
		platform = plat;
		webView = view;
		this.requestId = requestId;
		login(plat);
	}

	@Override
	public void onLoginStatus(String platform, boolean bind, String sid, String serviceUid) {
		super.onLoginStatus(platform, bind, sid, serviceUid);
		if(this.platform.equals(platform)){
			if(bind){
				// saveLoginAccount also overwrites this.platform with the uid, or with the
				// platform name when the uid is empty, so later callbacks compare against that
				// value.
				saveLoginAccount( TextUtils.isEmpty(serviceUid) ? this.platform : serviceUid);
				// Reports success to the page with code 20000 and passes sid for both session
				// arguments.
				AuthClientAdapter.getInstance().showSessionPage(webView, requestId,
						20000, sid, sid);
			}else{
				// An unbound result counts as a failed login for the waiting page.
				onLoginError(platform, -1);
			}
		}
		ShareAccountManager.getInstance().onLoginStatus(platform, bind, sid, serviceUid);
	}

	@Override
	public void onLoginDismissed(String platform) {
		if(this.platform.equals(platform)){
			AuthClientAdapter.getInstance().dispatchResult(webView, requestId, -1, null);
		}
		ShareAccountManager.getInstance().onLoginDismissed(platform);
	}

	public void saveLoginAccount(String platform){
		// This is the same field the callbacks compare reported platforms against.
		this.platform = platform;
		ShareDataKeeper.putPref("user_center", LoginConstants.KEY_LOGIN_ACCOUNT, platform);
	}

	public String getLoginAccount(){
		return ShareDataKeeper.getPref("user_center", LoginConstants.KEY_LOGIN_ACCOUNT);
	}
}
