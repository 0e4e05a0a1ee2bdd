/*
 * Keeps the signed-in Drarino account as one process-wide instance. Passport, token, cookie, login
 * state, name, phone, credit and avatar URL are stored in SettingsManager, and passport, token and
 * cookie are also cached in fields that load on first use. The stored state 2 means logged in, and
 * setting 0 clears the session. setLoginState, logout and clearSession together reset the account,
 * and registered listeners hear of state changes and of a switch to another user name. Login,
 * register and phone binding hand off to DrarinoServicesLoginUI. The avatar is downloaded on a
 * worker thread, saved to a private file and published as a circle on the main thread.
 */
package com.opera.android.usercenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.opera.android.EventDispatcher;
import com.opera.android.ImageCache;
import com.opera.android.oupengapi.DrarinoPassport;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class AuthClient {

    /**
     * Runs inside the static initializer of instance, so the upgrade migration in restoreSession
     * happens once per class load, before any caller can obtain the object.
     */
    private AuthClient() {
        restoreSession();
    }

    /**
     * All WebView cookies written or blanked here use this domain; below API 15 it has no leading
     * dot.
     */
    private static final String cookieDomain = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? "drarino.com" : ".drarino.com";
    private static final AuthClient instance = new AuthClient();
    /**
     * Vector locks each add and each iterator step; entries stay for the life of the process,
     * because nothing in this class removes them.
     */
    private final List listeners = new Vector();
    /**
     * Cached copies of stored settings; null means not yet loaded, and getPassport also reloads
     * when the value is empty.
     */
    private String passport;
    private String token;
    private String cookie;
    /**
     * Bound to the main looper so the avatar event built on the download thread is posted on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final ImageCache imageCache = new ImageCache(3, 10, 100);

    /**
     * Crops the centred square of the source to a circle, e.g. 200x300 at density 2 gives side 200
     * and inset 4, circle centre 100 with radius 96, src (0,50,200,250) and dst (4,4,196,196), so
     * the scaled square exactly fills the circle's bounds.
     */
    private Bitmap makeCircleBitmap(Bitmap bitmap) {
        int dst_left = 0, dst_top = 0, dst_right = 0, dst_bottom = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        width = height > width ? width : height;
        height = width;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(output);
        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        // Margin of two density-independent pixels between the circle and the output edge, applied
        // both to the radius and to the destination rect.
        int dis = (int) (2 * DisplayUtil.getDensity());
        Path path = new Path();
        int rswitch = (int) (height / 2);
        dst_left = 0 + dis;
        dst_top = 0 + dis;
        dst_right = width - dis;
        dst_bottom = height - dis;
        path.addCircle((float) rswitch, (float) rswitch, (float) (rswitch - dis),
                Path.Direction.CCW);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
        // Centered square of the source bitmap
        Rect src = new Rect((int) ((bitmap.getWidth() - width) / 2),
                (int) ((bitmap.getHeight() - height) / 2),
                (int) ((bitmap.getWidth() - width) / 2) + width,
                (int) ((bitmap.getHeight() - height) / 2) + height);
        Rect dst = new Rect(dst_left, dst_top, dst_right, dst_bottom);
        // SRC_IN keeps only the source pixels that fall on the opaque circle already drawn,
        // leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

    public static AuthClient getInstance() {
        return instance;
    }

    /**
     * Runs each listener synchronously on the caller's thread.
     */
    private void notifyLoginChanged(boolean status) {
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            AuthClient.Listener listener = (AuthClient.Listener) it.next();
            listener.onLoginStateChanged(status);
        }
    }

    private void setPassport(String passport) {
        this.passport = passport;
        SettingsManager.getInstance().putString("drarino_user_passport", passport);
    }

    private void setToken(String mToken) {
        token = mToken;
        SettingsManager.getInstance().putString("drarino_user_token", mToken);
    }

    /**
     * Returns null for an empty URL, a non-200 status or an IOException, and otherwise returns
     * whatever BitmapFactory decodes from the response body.
     */
    private Bitmap downloadBitmap(String url) {
        if (!TextUtils.isEmpty(url)) {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            try {
                // Applies the app's proxy settings for this URI before the request executes.
                ProxyUtils.applyProxyToHttpClient(client, SystemUtil.getAppContext(), get.getURI());
                HttpResponse response = client.execute(get);
                if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                    InputStream in = response.getEntity().getContent();
                    try {
                        return BitmapFactory.decodeStream(in);
                    } finally {
                        IOUtils.closeAllQuietly(in);
                    }
                }
            } catch (IOException e) {
            } finally {
                // Runs on every exit path, including the return of a decoded bitmap, so the
                // connection manager is always shut down.
                client.getConnectionManager().shutdown();
            }
        }
        return null;
    }

    /**
     * On the first launch after an upgrade from version code 26 or 27, copies the synced cookie,
     * user name and login state into the live keys. The cookie and name are copied only when
     * non-empty, while the state is copied unconditionally.
     */
    private void restoreSession() {
        SettingsManager sMgr = SettingsManager.getInstance();
        if (sMgr.isUpgradeLaunch(SystemUtil.getAppContext())) {
            // Take over the account from the synced settings after these sync results
            switch (sMgr.getLastVersionCode()) {
                case 27:
                case 26:
                    String cookie = sMgr.getString("drarino_sync_last_cookie");
                    if (!TextUtils.isEmpty(cookie)) {
                        this.cookie = cookie;
                        sMgr.putString("drarino_last_cookie", this.cookie);
                    }

                    String sync_user_name = sMgr.getString("drarino_sync_user_name");
                    if (!TextUtils.isEmpty(sync_user_name)) {
                        sMgr.setString("drarino_user_name", sync_user_name);
                    }
                    sMgr.setInt("drarino_user_state", sMgr.getInt("drarino_sync_user_state"));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Meant for a worker thread (see refreshHeadPortrait): it performs a blocking download of the
     * stored avatar URL and writes the uncropped PNG to the app's private file. Only after the
     * write succeeds does it post the circular crop to the main thread. When the download fails or
     * the file cannot be written, no event is posted.
     */
    final void saveHeadPortrait() {
        SettingsManager sMgr = SettingsManager.getInstance();
        String url = sMgr.getString("drarino_user_head_portrait_url");
        Bitmap bitmap = downloadBitmap(url);
        if (bitmap != null) {
            FileOutputStream fout = null;
            ByteArrayOutputStream bos = null;
            try {
                fout = SystemUtil.getContext().openFileOutput("current_head_portrait.png", Context.MODE_PRIVATE);
                bos = new ByteArrayOutputStream();
                bos.reset();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                fout.write(bos.toByteArray());
                // Posting through the main-looper handler keeps the cropping and the event
                // dispatch off the download thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        EventDispatcher.post(new UserInfoUpdateEvent(makeCircleBitmap(bitmap)));
                    }
                });
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                IOUtils.closeQuietly(fout);
                IOUtils.closeAllQuietly(bos);
            }
        }
    }

    /**
     * Order: WebView cookies are blanked, the token is emptied and the saved avatar file is
     * deleted, and then the URL is reset.
     */
    private void clearSession() {
        clearCookies();
        setToken("");
        SystemUtil.getContext().deleteFile("current_head_portrait.png");
        // If a URL was stored, this starts refreshHeadPortrait, whose download of a null URL
        // returns null at once, so no avatar event follows.
        setHeadPortraitUrl(null);
    }

    /**
     * The field is reset to empty even when nothing was stored, and the WebView and the stored
     * copy are touched only when a cookie existed.
     */
    private void clearCookies() {
        String string = getCookie();
        cookie = "";
        if (!TextUtils.isEmpty(string)) {
            /**
             * Description: Some cookie values will be like "key=value;key1=value1"
             */
            String pairs[] = string.split(";");
            if (pairs.length > 0) {
                for (String pair : pairs) {
                    String keyWithValue[] = pair.split("=", 2);
                    if (2 == keyWithValue.length) {
                        // Blanks each key by writing it with an empty value, e.g. "sid=abc; uid=7"
                        // yields writes of "sid= " and " uid= ".
                        CookieManager.getInstance().setCookie(cookieDomain, keyWithValue[0] + "= ");
                    }
                }
            } else {
                String keyWithValue[] = string.split("=");
                if (2 == keyWithValue.length) {
                    CookieManager.getInstance().setCookie(cookieDomain, keyWithValue[0] + "= ");
                }
            }

            CookieSyncManager.getInstance().sync();
            SettingsManager.getInstance().putString("drarino_last_cookie", "");
        }
    }

    private void notifyLogout() {
        Iterator it = listeners.iterator();

        while (it.hasNext()) {
            Listener listener = (Listener) it.next();
            listener.onLogout();
        }
    }

    /**
     * Does nothing when the state is unchanged. 0 clears the session, and listeners get true only
     * for 2. For 1, the state is stored, then logout(null) calls setLoginState(0), so the stored
     * state ends at 0 and listeners receive false twice.
     */
    public void setLoginState(int status) {
        if (status != getLoginState()) {
            SettingsManager.getInstance().setInt("drarino_user_state", status);
            if (0 == status) {
                clearSession();
            } else if (1 == status) {
                logout(null);
            }
            notifyLoginChanged(2 == status);
        }
    }

    /**
     * errorId and msg are not used; any login error drops the account to state 0.
     */
    public void onLoginError(int errorId, String msg) {
        setLoginState(0);
    }

    public static interface Listener {
        void onLogout();

        void onLoginStateChanged(boolean loggedIn);
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    public void register(final Runnable callback) {
        DrarinoServicesLoginUI.showRegister(callback);
    }

    public void setPhoneNumber(String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            saveMaskedPhone(phoneNumber);
        }
    }

    /**
     * Overwrites name, passport and token without checks. Listeners get onLogout only when a
     * previous non-empty name differs from the new one, so a first login or a re-login as the same
     * user sends nothing.
     */
    public void updateAccount(final String userName, final String passport, final String token) {
        final String oldUsername = getUserName();

        SettingsManager.getInstance().setString("drarino_user_name", userName);
        setPassport(passport);
        setToken(token);

        if (!TextUtils.isEmpty(oldUsername) && !oldUsername.equals(userName)) {
            notifyLogout();
        }
    }

    /**
     * Stores 0 while logged in and the given value otherwise; getCredit likewise reports 0 while
     * logged in.
     */
    public void setCredit(int credit) {
        if (isLoggedIn()) {
            SettingsManager.getInstance().setInt("drarino_user_credit", 0);
        } else {
            SettingsManager.getInstance().setInt("drarino_user_credit", credit);
        }
    }

    /**
     * When already logged in, the callback runs at once on the caller's thread; otherwise it is
     * handed to the login page to run when that page toggles.
     */
    public void login(final Runnable callback) {
        if (!isLoggedIn()) {
            DrarinoServicesLoginUI.showLogin(callback);
        } else {
            if (callback != null)
                callback.run();
        }
    }

    /**
     * Keeps the first 4 and last 3 characters and masks the rest, e.g. "13812345678" gives a mask
     * length of 4, producing "1381****678". An empty value is stored as is, and numbers of 7 or
     * fewer characters leave the stored phone unchanged.
     */
    public void saveMaskedPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            SettingsManager.getInstance().setString("drarino_user_phone", phone);
            return;
        }
        final int totalCount = phone.length();
        int maskLength = totalCount - 4 - 3;
        if (maskLength > 0) {
            String prefix = phone.substring(0, 4);
            String maskString = "*************";
            maskString = maskString.substring(maskString.length() - maskLength);
            String postfix = phone.substring(totalCount - 3);
            phone = prefix + maskString + postfix;
            SettingsManager.getInstance().setString("drarino_user_phone", phone);
        }
    }

    public boolean isLoggedIn() {
        return getLoginState() == 2;
    }

    public void bindPhone(Runnable cb) {
        DrarinoServicesLoginUI.showBindPhone(cb);
    }

    public void setNickName(String nickName) {
        SettingsManager.getInstance().setString("drarino_user_nick_name", nickName);
        EventDispatcher.post(new UserInfoUpdateEvent(getUserName(), nickName));
    }

    public boolean isLoggedOut() {
        return !isLoggedIn();
    }

    public String getPhone() {
        return SettingsManager.getInstance().getString("drarino_user_phone");
    }

    /**
     * Sends the sign-out request with an empty body and no access token, and ignores its result.
     * It then resets the state to 0, which clears the session and notifies listeners, before
     * running the callback and clearing third-party accounts. A UserInfoUpdateEvent is posted
     * last.
     */
    public void logout(final Runnable callback) {
        DrarinoPassport.send(DrarinoPassport.ACTION.SIGN_OUT.ordinal(), new JSONObject(), new DrarinoPassport.Context() {

            @Override
            public void onResult(int code, JSONObject response) {

            }

            @Override
            public String getCookie() {
                // Reads the cookie when the passport code asks for it, not when send is called.
                return AuthClient.this.getCookie();
            }

            @Override
            public String getAccessToken() {
                return "";
            }
        });
        setLoginState(0);
        if (callback != null) {
            callback.run();
        }
        ThirdPartyLoginManager.clearAccounts();
        EventDispatcher.post(new UserInfoUpdateEvent(true));
    }

    public String getNickName() {
        return SettingsManager.getInstance().getString("drarino_user_nick_name");
    }

    /**
     * A change, including to or from null, stores the URL and starts a background refresh; an
     * unchanged URL does nothing.
     */
    public void setHeadPortraitUrl(String newURL) {
        if (!TextUtils.equals(newURL, getHeadPortraitUrl())) {
            SettingsManager.getInstance().setString("drarino_user_head_portrait_url", newURL);
            refreshHeadPortrait();
        }
    }

    public String getHeadPortraitUrl() {
        return SettingsManager.getInstance().getString("drarino_user_head_portrait_url");
    }

    /**
     * Each call starts its own thread, so repeated calls can download and write the file
     * concurrently.
     */
    public void refreshHeadPortrait() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveHeadPortrait();
            }
        }).start();
    }

    /**
     * Returns null when the avatar file does not exist; otherwise it returns the saved image
     * cropped to a circle.
     */
    public Bitmap loadHeadPortrait() {
        Bitmap imageBitmap = null;
        FileInputStream fis = null;
        try {
            fis = SystemUtil.getContext().openFileInput("current_head_portrait.png");
            imageBitmap = BitmapFactory.decodeStream(fis);
            imageBitmap = makeCircleBitmap(imageBitmap);
        } catch (FileNotFoundException e) {
        } finally {
            IOUtils.closeAllQuietly(fis);
        }
        return imageBitmap;
    }

    /**
     * The field and the stored copy hold the plain cookie; only the WebView copy gets ";HttpOnly"
     * appended, e.g. "sid=abc" is written as "sid=abc;HttpOnly".
     */
    public void setCookie(String param) {
        cookie = param;
        SettingsManager.getInstance().putString("drarino_last_cookie", cookie);
        String httpOnlyPart = ";HttpOnly";
        String cookieHttponly = cookie + httpOnlyPart;
        CookieManager.getInstance().setCookie(cookieDomain, cookieHttponly);
        CookieSyncManager.getInstance().sync();
    }

    public String getPassport() {
        if (TextUtils.isEmpty(passport)) {
            passport = SettingsManager.getInstance().loadString("drarino_user_passport");
        }
        return passport;
    }

    public String getUserName() {
        return SettingsManager.getInstance().getString("drarino_user_name");
    }

    public int getLoginState() {
        return SettingsManager.getInstance().getInt("drarino_user_state");
    }

    /**
     * Loads only while the field is null, so the empty string left by clearCookies is returned
     * without re-reading settings.
     */
    public String getCookie() {
        if (cookie == null) {
            cookie = (SettingsManager.getInstance().loadString("drarino_last_cookie"));
        }
        return cookie;
    }

    /**
     * Loads only while the field is null; setToken("") caches an empty token that is not reloaded.
     */
    public String getToken() {
        if (token == null) {
            token = SettingsManager.getInstance().loadString("drarino_user_token");
        }
        return token;
    }

    public int getCredit() {
        return isLoggedIn() ? 0 : SettingsManager.getInstance().getInt("drarino_user_credit");
    }
}
