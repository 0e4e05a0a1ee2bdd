/*
 * Drives the WeChat OpenSDK login flow. sendAuthRequest asks the WeChat app for an authorization
 * code and tags the request with a fresh random state. handleIntent2 passes the intent that WeChat
 * sends back to the SDK, which then calls onResp. onResp maps the outcome to ErrCode and hands it
 * to the AuthListener. One shared instance holds both the pending state and the listener, so
 * setAuthListener and sendAuthRequest must run before the reply arrives. Each SDK handle is built
 * and registered per call in createApi.
 */
package com.opera.android.motivationusercenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.android.utilities.SystemUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.SecureRandom;

public class WeixinAgent extends BroadcastReceiver implements IWXAPIEventHandler {

    private static final String TAG = WeixinAgent.class.getSimpleName();

    /**
     * Every caller goes through this one instance, so the listener and the pending state are
     * shared by all of them.
     */
    private static WeixinAgent instance = new WeixinAgent();

    private AuthListener listener;

    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * State sent with the latest auth request. It is cleared after any auth reply, so at most one
     * reply can match it.
     */
    private String pendingState;

    public enum ErrCode {
        ERR_OK,
        ERR_AUTH_DENIED,
        ERR_USER_CANCEL,
        ERR_FAILED
    }

    public interface AuthListener {
        void onAuthResult(final ErrCode result, final String authCode);
    }

    public static WeixinAgent getInstance() {
        return instance;
    }

    public void setAuthListener(AuthListener listener) {
        this.listener = listener;
    }

    public boolean isWeixinInstalled(Context context) {
        // Any exception from building the handle or querying it is reported as not installed.
        try {
            final IWXAPI api = createApi(context);
            return api.isWXAppInstalled();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp("YOUR_WEIXIN_APP_ID");
    }

    public void sendAuthRequest(Context context) {
        final IWXAPI api = createApi(context);
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // 130 random bits written in base 32 give at most 26 characters. A successful reply is
        // accepted only if it echoes exactly this string.
        pendingState = new BigInteger(130, STATE_RANDOM).toString(32);
        req.state = pendingState;
        api.sendReq(req);
    }

    /**
     * The SDK reads the intent and dispatches it to onReq or onResp on this instance.
     */
    public void handleIntent2(Intent intent) {
        final IWXAPI api = createApi(SystemUtil.getAppContext());
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq buaseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any reply that is not a SendAuth reply, or that has an error code not handled below, is
        // reported as ERR_FAILED with an empty code.
        ErrCode result = ErrCode.ERR_FAILED;
        String authCode = "";
        String state = "";
        if (null != baseResp && baseResp instanceof SendAuth.Resp) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
                    state = authResp.state;
                    // A success whose state is missing or different stays ERR_FAILED, so no code
                    // is passed on for a reply not tied to the current request.
                    if (null != pendingState && pendingState.equals(state)) {
                        authCode = authResp.code;
                        result = ErrCode.ERR_OK;
                    }
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = ErrCode.ERR_USER_CANCEL;
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = ErrCode.ERR_AUTH_DENIED;
                    break;
            }
            // Cleared for every auth reply, whether it succeeded or not.
            pendingState = null;
        }
        // the callback is one-shot
        if (null != listener) {
            // The listener also hears non-auth replies, and a new one must be set before the next
            // request can be heard.
            listener.onAuthResult(result, authCode);
            listener = null;
        }
    }

    private IWXAPI createApi(Context context) {
        // Builds a new handle with signature checking off (third argument false) and registers the
        // app id on it.
        final IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", false);
        api.registerApp("YOUR_WEIXIN_APP_ID");
        return api;
    }
}
