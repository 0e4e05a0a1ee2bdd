/*
 * Keeps the single account state for the app. Login state, user name, nickname, phone, avatar URL
 * and credit live in persistent settings; cookie, token and passport are session strings with
 * in-memory copies. Login, registration and phone binding open the gift web panel. Logout sends a
 * sign-out through the passport API and then resets the state to 0, which clears cookies, token
 * and avatar. setLoginState persists the state, clears or logs out as needed, then notifies
 * listeners and the stats reporter. Avatar changes download the image on a worker thread and post
 * a circular copy via the main looper.
 */
package unnamed;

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
import com.opera.android.oupengapi.DrarinoPassport;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class UserManager {
    /**
     * Bound to the main looper, so the avatar event built by the download thread is posted from
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A Vector, so adds from different threads are synchronised; nothing in this class removes a
     * listener.
     */
    private final List<UserStateListener> listeners = new Vector<UserStateListener>();
    /**
     * Picks the cookie domain form by platform level: a bare domain below API 15, a dot-prefixed
     * domain from API 15 on.
     */
    private static final String cookieDomain = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? "vendor.example" : ".vendor.example";
    /**
     * Loaded lazily by getCookie from session settings while null. An empty string counts as
     * already loaded.
     */
    private String cookie;
    private String token;
    private String passport;

    private UserManager() {
        restoreSession();
    }

    public static UserManager getInstance() {
        return instance;
    }
    /**
     * Eager singleton, so the constructor and restoreSession run during class initialisation.
     */
    private static final UserManager instance = new UserManager();

    public interface UserStateListener {
        public void onLoginChanged(boolean loggedIn);
        public void onLoggedOut();
    }

    public boolean isLoggedIn() {
        // Only state 2 counts as logged in; 0, 1 and any other stored value do not.
        return getLoginState() == 2;
    }

    public boolean isLoggedOut() {
        return !isLoggedIn();
    }

    public void onLoginFailed(int status, String message) {
        setLoginState(0);
    }

    public void setPhone(String phone) {
        if (!TextUtils.isEmpty(phone))
            storeMaskedPhone(phone);
    }

    public void storeMaskedPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            // An empty or null phone is stored unchanged instead of being masked.
            SettingsManager.getInstance().putString("drarino_user_phone", phone);
            return;
        }

        // keep the first four and the last three characters, stars in between
        int phoneLen = phone.length();
        // For the 11-character 12345678901, maskLen is 4, giving 1234****901. A number of seven
        // characters or fewer stores nothing and leaves the old value in place.
        int maskLen = phoneLen - 4 - 3;
        if (maskLen > 0) {
            String first4 = phone.substring(0, 4);
            StringBuilder maskStr = new StringBuilder();
            for (int i = 0; i < maskLen; i++)
                maskStr.append('*');
            String last3 = phone.substring(phoneLen - 3);
            String maskedPhone = first4 + maskStr + last3;
            SettingsManager.getInstance().putString("drarino_user_phone", maskedPhone);
        }
    }

    public String getPhone() {
        return SettingsManager.getInstance().getString("drarino_user_phone");
    }

    private void restoreSession() {
        SettingsManager settings = SettingsManager.getInstance();
        // Copies the older sync keys only on the first launch after an upgrade, and only from the
        // two listed previous version codes. The user state is copied even when the user name and
        // cookie are empty.
        if (settings.isUpgradeLaunch(SystemUtil.getContext())) {
            int lastVersion = settings.getLastVersionCode();
            if (lastVersion == 27 || lastVersion == 26) {
                String lastCookie = settings.getString("drarino_sync_last_cookie");
                if (!TextUtils.isEmpty(lastCookie)) {
                    cookie = lastCookie;
                    settings.putSessionString("drarino_last_cookie", cookie);
                }

                String userName = settings.getString("drarino_sync_user_name");
                if (!TextUtils.isEmpty(userName))
                    settings.putString("drarino_user_name", userName);

                settings.putInt("drarino_user_state", settings.getInt("drarino_sync_user_state"));
            }
        }
    }

    public void register(Runnable callback) {
        GiftWebFragment.openRegister(callback);
    }

    public void login(Runnable callback) {
        loginWithNext(callback, null);
    }

    public void loginWithNext(Runnable callback, String next) {
        // When already logged in, the web page is skipped and the callback runs at once; next is
        // ignored.
        if (!isLoggedIn())
            GiftWebFragment.openLogin(callback, next);
        else
            if (callback != null)
                callback.run();
    }

    public void bindPhone(Runnable callback) {
        GiftWebFragment.openBinding(callback);
    }

    private void setPassport(String psport) {
        passport = psport;
        SettingsManager.getInstance().putSessionString("drarino_user_passport", passport);
    }

    private void setToken(String token) {
        this.token = token;
        SettingsManager.getInstance().putSessionString("drarino_user_token", this.token);
    }

    public void saveAccount(String userName, String passport, String token) {
        // The old name is read before it is overwritten, so switching to a different account
        // notifies listeners of a logout. A first save, or saving the same name, does not.
        String old = getUserName();
        SettingsManager.getInstance().putString("drarino_user_name", userName);
        setPassport(passport);
        setToken(token);
        if (!TextUtils.isEmpty(old) && !old.equals(userName))
            notifyLoggedOut();
    }

    public void setNickName(String nickName) {
        SettingsManager.getInstance().putString("drarino_user_nick_name", nickName);
        EventDispatcher.post(new UserEvent(getUserName(), nickName));
    }

    public String getNickName() {
        return SettingsManager.getInstance().getString("drarino_user_nick_name");
    }

    public void setHeadPortraitUrl(String url) {
        // TextUtils.equals treats two nulls as equal, so setting the same URL again, or null
        // again, starts no download.
        if (!TextUtils.equals(url, getHeadPortraitUrl())) {
            SettingsManager.getInstance().putString("drarino_user_head_portrait_url", url);
            downloadHeadPortrait();
        }
    }

    public String getHeadPortraitUrl() {
        return SettingsManager.getInstance().getString("drarino_user_head_portrait_url");
    }

    public void downloadHeadPortrait() {
        (new Thread(new Runnable() {

            @Override
            public void run() {
                // The download and the file write run on a new thread, off the caller's thread.
                cacheHeadPortrait();
            }
        })).start();
    }

    private void cacheHeadPortrait() {
        // A null or empty stored URL makes downloadBitmap return null, and then nothing is written
        // or posted.
        Bitmap bitmap = downloadBitmap(SettingsManager.getInstance().getString("drarino_user_head_portrait_url"));
        if (bitmap != null) {
            OutputStream outputStream = null;
            ByteArrayOutputStream inboundStream = null;
            try {
                // MODE_PRIVATE replaces the file on each save. The avatar is posted only after the
                // write succeeded, because an IOException skips the post.
                outputStream = SystemUtil.getApplicationContext().openFileOutput("current_head_portrait.png", Context.MODE_PRIVATE);
                inboundStream = new ByteArrayOutputStream();
                inboundStream.reset();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, inboundStream);
                byte[] bytes = inboundStream.toByteArray();
                outputStream.write(bytes);

                // Post the circular avatar on the UI thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        EventDispatcher.post(new UserEvent(makeCircleAvatar(bitmap)));
                    }
                });
            } catch (IOException e) {
                // ignored, the file stays unsaved
            } finally {
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeAll(new Closeable[] {inboundStream});
            }
        }
    }

    private Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        Bitmap bitmap = null;
        try {
            ProxyUtils.applyProxyToHttpClient(client, SystemUtil.getContext(), get.getURI());
            HttpResponse response = client.execute(get);
            // Only an HTTP 200 is decoded. Other statuses, IO errors and an undecodable body give
            // null. The connection manager is shut down in every case.
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                bitmap = BitmapFactory.decodeStream(response.getEntity().getContent());
            }
        } catch (IOException e) {
            OpLog.logException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
        return bitmap;
    }

    /**
     * Centre-crops to a square of the shorter side and masks it to a circle inset by a 2dp border.
     * For a 200x100 photo, r is 100 and src is (50,0,150,100). At density 2 the border is 4, so
     * the circle has radius 46 at (50,50) and dst becomes (4,4,96,96).
     */
    private Bitmap makeCircleAvatar(Bitmap photo) {
        if (photo == null)
            return null;

        int w = photo.getWidth();
        int h = photo.getHeight();
        int r = Math.min(w, h);

        Bitmap result = Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        int border = (int) (DisplayUtil.getDensity() * 2);
        Path clip = new Path();
        clip.addCircle(r / 2, r / 2, r / 2 - border, Path.Direction.CCW);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawPath(clip, paint);

        Rect src = new Rect((w - r) / 2, (h - r) / 2, (w - r) / 2 + r, (h - r) / 2 + r);
        Rect dst = new Rect(0, 0, r, r);
        dst.inset(border, border);
        // SRC_IN keeps photo pixels only where the circle was drawn on the cleared canvas, so the
        // corners and the border ring stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(photo, src, dst, paint);
        return result;
    }

    public String getUserName() {
        return SettingsManager.getInstance().getString("drarino_user_name");
    }

    public void addListener(UserStateListener listener) {
        listeners.add(listener);
    }

    public void setLoginState(int state) {
        // Setting the current state again does nothing, so listeners and the stats reporter see
        // only real changes.
        if (state == getLoginState())
            return;

        SettingsManager.getInstance().putInt("drarino_user_state", state);
        // State 0 clears cookies, token and avatar. State 1 goes through logout, whose own
        // setLoginState(0) stores 0 and clears the session, so the stored value ends at 0.
        if (state == 0) {
            clearSession();
        } else if (state == 1) {
            logout(null);
        }
        notifyLoginChanged(state == 2);
        DrarinoStatsReporter.logEvent(new SettingChangeEvent(SettingChangeEvent.SettingName.USER_CENTER_LOGIN, (state == 2)));
    }

    private void clearSession() {
        clearCookies();
        setToken("");
        setHeadPortraitUrl(null);
    }

    public int getLoginState() {
        return SettingsManager.getInstance().getInt("drarino_user_state");
    }

    public void setCookie2(String coo) {
        cookie = coo;
        SettingsManager.getInstance().putSessionString("drarino_last_cookie", cookie);

        // The stored copy keeps the plain cookie string. Only the value handed to CookieManager
        // gets the HttpOnly attribute, and sync then flushes it.
        String setCookie = cookie + ";HttpOnly";
        CookieManager.getInstance().setCookie(cookieDomain, setCookie);
        CookieSyncManager.getInstance().sync();
    }

    private void clearCookies() {

        // The cookie is read before the field is blanked. Each name=value pair is then set to an
        // empty value on the cookie domain, so a=1;b=2 blanks both a and b. Pieces without an
        // equals sign are skipped. Sync and the session reset run only when a cookie was present.
        String cookie = getCookie();
        this.cookie = "";

        if (!TextUtils.isEmpty(cookie)) {
            String[] cookies = cookie.split(";");

            if (cookies.length > 0) {
                for (String c : cookies) {
                    String[] pair = c.split("=", 2);
                    if (pair.length == 2) {
                        CookieManager.getInstance().setCookie(cookieDomain, pair[0] + "= ");
                    }
                }
            } else {
                String[] pair = cookie.split("=");
                if (pair.length == 2) {
                    CookieManager.getInstance().setCookie(cookieDomain, pair[0] + "= ");
                }
            }

            CookieSyncManager.getInstance().sync();
            SettingsManager.getInstance().putSessionString("drarino_last_cookie", "");
        }
    }

    public String getCookie() {
        // A null field is filled once from session settings; after that, the in-memory copy is
        // returned until it is set again.
        if ((cookie == null))
            cookie = SettingsManager.getInstance().getSessionString("drarino_last_cookie");
        return cookie;
    }

    public String getToken() {
        if ((token == null))
            token = SettingsManager.getInstance().getSessionString("drarino_user_token");
        return token;
    }

    private void notifyLoggedOut() {
        for (UserStateListener listener : listeners)
            listener.onLoggedOut();
    }

    private void notifyLoginChanged(boolean loggedIn) {
        for (UserStateListener listener : listeners)
            listener.onLoginChanged(loggedIn);
    }

    public void logout(Runnable callback) {
        // onResult ignores the answer, so the local state is reset right after send returns,
        // whatever the server replies.
        DrarinoPassport.send(DrarinoPassport.ACTION.SIGN_OUT.ordinal(), new JSONObject(), new DrarinoPassport.Context() {

            @Override
            public String getCookie() {
                return UserManager.this.getCookie();
            }

            @Override
            public void onResult(int status, JSONObject data) {
            }

            @Override
            public String getAccessToken() {
                return "";
            }
        });

        setLoginState(0);

        if (callback != null)
            callback.run();

        EventDispatcher.post(new UserEvent(true));
    }

    public int getCredit() {
        return SettingsManager.getInstance().getInt("drarino_user_credit");
    }
}
