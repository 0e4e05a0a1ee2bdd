/*
 * Stand-in for the account server of the user centre. It runs on this machine (127.0.0.1, a free
 * port) and answers the app's signed JSON posts ({"data": "<json>", "sign": "..."}, the session
 * token in the X-Security-Token header) the way the app reads them ({"code": n, "data": ...}); a
 * body whose sign is not the app's signing of its data, timestamp and nonce is refused (403):
 * verify codes for a phone (the code that an SMS would carry is read by a test through sentCode,
 * by a run from the file that main's server writes), sign-in by phone, by WeChat auth code or anonymously, sign-out, account cancel,
 * binding a phone or WeChat, profile updates (nickname, birthday, gender) and avatar upload. A new
 * sign-in of an account ends its older session (code 10010); a request without a live session gets
 * 1002. It also serves the coin server's part, per account: coin balance and income list, the
 * rules (seven check-in rewards, the time box, news and search rewards), daily check-in, task
 * reports that earn coins, withdraw products and withdrawals that spend them; an invite code that
 * another account gave, once per account, earns both accounts coins.
 */
package com.drarino.servers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountServer extends LoopbackServer {
    /** One account as the server keeps it. */
    public static class User {
        public final String uid;
        public String token;
        public String phone = "";
        public String wechatCode = "";
        public String nickName;
        public String birthday = "";
        public int gender = 3;
        public String headImgUrl = "";
        public final String inviteCode;
        /** The uid of the account whose invite code this one submitted; null if none. */
        public String inviter;
        public int coins;
        public int cash;
        /** Income records, newest last: type, title, coinAmount, cashAmount, time (yyyyMMdd). */
        public final List<JSONObject> income = new ArrayList<JSONObject>();
        String lastCheckin = "";
        int checkinDays;
        byte[] header;

        User(String uid) {
            this.uid = uid;
            this.nickName = "user" + uid;
            this.inviteCode = "INV" + uid;
        }
    }

    private final Random random = new Random();
    private final List<User> users = new ArrayList<User>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Long> codeTimes = new HashMap<String, Long>();
    private final List<String> endedTokens = new ArrayList<String>();
    private int nextUid = 1000;

    public AccountServer() throws IOException {
    }

    /** Where a run reads the SMS: each verify code sent is written to a file named by the phone; null in a test. */
    private File sms;

    /**
     * Started by a run (java -cp target/classes:android-all.jar com.drarino.servers.AccountServer [folder]):
     * prints its address for the app's switches; each verify code sent is printed and written to
     * folder/phone (default target/sms), as the phone would show it, for the start command to type.
     */
    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer();
        server.sms = new File(args.length > 0 ? args[0] : "target/sms");
        server.sms.mkdirs();
        System.out.println(server.url());
    }

    /** The server's address, without a trailing slash. */
    public String url() {
        return url("");
    }

    /** The verify code last sent to the phone, as its SMS would show it; null if none. */
    public synchronized String sentCode(String phone) {
        return codes.get(phone);
    }

    /** The account signed in with the token, or null. */
    public synchronized User user(String token) {
        for (User u : users) {
            if (token != null && token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<User>(users);
    }

    /** An account of this phone that signed up on another device. */
    public synchronized User addUser(String phone) {
        User user = newUser();
        user.phone = phone;
        return user;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/header/")) {
                body = header(path.substring("/header/".length()));
                type = "image/png";
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
            } else {
                byte[] raw = exchange.getRequestBody().readAllBytes();
                if (!path.equals("/upload/header") && !signed(raw, exchange.getRequestHeaders())) {
                    exchange.sendResponseHeaders(403, -1);
                    exchange.close();
                    return;
                }
                body = answer(path, exchange.getRequestHeaders().getFirst("X-Security-Token"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), raw)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        send(exchange, type, body);
    }

    /**
     * Whether the body's sign is the hex SHA-256 digest of its data followed by the request's
     * timestamp and nonce headers, as the app signs it; a body without it is refused.
     */
    private static boolean signed(byte[] raw, Headers headers) throws JSONException {
        String text = new String(raw, StandardCharsets.UTF_8);
        JSONObject request = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        String signed = request.optString("data", "") + headers.getFirst("X-Security-Timestamp")
                + headers.getFirst("X-Security-Nonce");
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(signed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return request.has("data") && hex.toString().equals(request.optString("sign"));
    }

    private synchronized byte[] header(String name) {
        for (User u : users) {
            if (name.equals(u.uid + ".png")) {
                return u.header;
            }
        }
        return null;
    }

    private static JSONObject result(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    private synchronized JSONObject answer(String path, String token, String contentType, byte[] raw)
            throws JSONException, IOException {
        if (path.equals("/upload/header")) {
            return upload(token, contentType, raw);
        }
        String text = new String(raw, StandardCharsets.UTF_8);
        JSONObject request = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        String data = request.optString("data", "");
        // task reports send a JSON array, every other call an object
        JSONObject params = data.trim().startsWith("{") ? new JSONObject(data) : new JSONObject();

        if (path.equals("/sendverifycode")) {
            String phone = params.optString("phone");
            Long last = codeTimes.get(phone);
            if (last != null && System.currentTimeMillis() - last < 60000) {
                return result(1008);
            }
            codes.put(phone, String.format("%04d", random.nextInt(10000)));
            codeTimes.put(phone, System.currentTimeMillis());
            if (sms != null) { // a run's: the phone's SMS
                Files.write(new File(sms, phone).toPath(), codes.get(phone).getBytes(StandardCharsets.UTF_8));
                System.out.println("SMS to " + phone + ": verify code " + codes.get(phone));
            }
            return result(0);
        }
        if (path.equals("/user/login")) {
            return login(params, token);
        }
        User user = user(token);
        if (user == null) {
            return result(endedTokens.contains(token) ? 10010 : 1002);
        }
        if (path.equals("/user/logout")) {
            user.token = null;
            return result(0);
        }
        if (path.equals("/user/cancel")) {
            users.remove(user);
            return result(0);
        }
        if (path.equals("/bind/phone")) {
            String phone = params.optString("phone");
            if (!checkCode(phone, params.optString("verifyCode"))) {
                return result(1004);
            }
            User owner = byPhone(phone);
            if (owner != null && owner != user) {
                return result(7001);
            }
            user.phone = phone;
            return result(0);
        }
        if (path.equals("/bind/wx")) {
            String code = params.optString("authCode");
            User owner = byWechat(code);
            if (owner != null && owner != user) {
                return result(7000);
            }
            user.wechatCode = code;
            return result(0).put("data", new JSONObject().put("Weixin", wechat(user)).toString());
        }
        if (path.equals("/account/info")) {
            int today = 0;
            int total = 0;
            int cashTotal = 0;
            for (JSONObject r : user.income) {
                if (r.getInt("coinAmount") > 0) {
                    total += r.getInt("coinAmount");
                    today += r.getString("time").equals(today()) ? r.getInt("coinAmount") : 0;
                }
                cashTotal += r.optInt("cashAmount") > 0 ? r.optInt("cashAmount") : 0;
            }
            return result(0).put("data", new JSONObject().put("coinAmount", user.coins).put("cashAmount", user.cash)
                    .put("historyCashTotal", cashTotal).put("historyIncomeCoinTotal", total).put("historyFlowTotal", 0)
                    .put("inviteCount", 0).put("inviteCoinAmount", 0).put("todayCoinAmount", today)
                    .put("inviteCode", user.inviteCode).put("title", "").put("rate", COINS_PER_YUAN).toString());
        }
        if (path.equals("/coin/list")) {
            org.json.JSONArray list = new org.json.JSONArray();
            String wanted = params.optString("type", "0");
            String begin = params.optString("beginDate", "00000000");
            String end = params.optString("endDate", "99999999");
            for (JSONObject r : user.income) {
                String time = r.getString("time");
                if ((wanted.equals("0") || wanted.equals(r.getString("type")))
                        && time.compareTo(begin) >= 0 && time.compareTo(end) <= 0) {
                    list.put(r);
                }
            }
            return result(0).put("data", list.toString());
        }
        if (path.equals("/message/check")) {
            return result(0).put("data", new JSONObject().put("PersonUnReadCount", 0).put("SysUnReadCount", 0).toString());
        }
        if (path.equals("/rule/info")) {
            org.json.JSONArray checkin = new org.json.JSONArray();
            for (int coins : CHECKIN_COINS) {
                checkin.put(new JSONObject().put("coinAmount", coins));
            }
            return result(0).put("data", new JSONObject()
                    .put("news", new JSONObject().put("redpackCount", 10).put("timeLengthPerNews", 30)
                            .put("timeLengthPerTouch", 10).put("timeLengthForRedpack", 60).put("coinAmountPerRedpack", 10))
                    .put("videoAd", new JSONObject())
                    .put("search", new JSONObject().put("coinAmount", 5).put("count", 10))
                    .put("timeBox", new JSONObject().put("minCoin", 10).put("maxCoin", 50).put("timeLength", 3600))
                    .put("checkin", checkin).toString());
        }
        if (path.equals("/checkin")) {
            if (today().equals(user.lastCheckin)) {
                return result(6000);
            }
            user.checkinDays = user.checkinDays % CHECKIN_COINS.length + 1;
            user.lastCheckin = today();
            int coins = CHECKIN_COINS[user.checkinDays - 1];
            earn(user, 103, "Check-in", coins);
            return result(0).put("data", String.valueOf(coins));
        }
        if (path.equals("/coin/earn")) {
            org.json.JSONArray reports = new org.json.JSONArray(data);
            for (int i = 0; i < reports.length(); i++) {
                JSONObject r = reports.getJSONObject(i);
                if (r.getInt("amount") > 0) {
                    earn(user, r.getInt("type"), r.optString("name", ""), r.getInt("amount"));
                }
            }
            return result(0);
        }
        if (path.equals("/withdraw/product")) {
            org.json.JSONArray list = new org.json.JSONArray();
            for (int yuan : WITHDRAW_YUAN) {
                list.put(new JSONObject().put("productId", "cash" + yuan).put("coinAmount", yuan * COINS_PER_YUAN)
                        .put("cashAmount", yuan * 100).put("showState", true));
            }
            return result(0).put("data", new JSONObject().put("desc", "One withdrawal a day, paid to the bound WeChat account.").put("withdrawing", "")
                    .put("cashVendor", 1).put("list", list).toString());
        }
        if (path.equals("/coin/withdraw")) {
            String product = params.optString("productId");
            int yuan = product.startsWith("cash") ? Integer.parseInt(product.substring(4)) : 0;
            if (yuan <= 0) {
                return result(-1).put("msg", "no such product");
            }
            if (user.coins < yuan * COINS_PER_YUAN) {
                return result(3001).put("msg", "not enough coins");
            }
            user.coins -= yuan * COINS_PER_YUAN;
            user.cash += yuan * 100;
            user.income.add(new JSONObject().put("type", "1001").put("title", "Withdraw")
                    .put("coinAmount", -yuan * COINS_PER_YUAN).put("cashAmount", yuan * 100).put("time", today())
                    .put("status", "done"));
            return result(0).put("msg", "");
        }
        if (path.equals("/invite/code")) {
            User owner = null;
            for (User u : users) {
                owner = u.inviteCode.equals(params.optString("inviteCode")) ? u : owner;
            }
            if (owner == null) {
                return result(10001);
            }
            if (owner == user) {
                return result(10003);
            }
            if (user.inviter != null) {
                return result(10002);
            }
            user.inviter = owner.uid;
            earn(owner, 102, "Invite", INVITE_COINS);
            earn(user, 109, "Invite code", INVITE_COINS);
            return result(0).put("data", new JSONObject().put("cashAmount", (double) INVITE_COINS / COINS_PER_YUAN).toString());
        }
        if (path.equals("/update/user")) {
            if (params.has("nickName")) {
                user.nickName = params.getString("nickName");
            }
            if (params.has("birthday")) {
                user.birthday = params.getString("birthday");
            }
            if (params.has("gender")) {
                user.gender = params.getInt("gender");
            }
            return result(0);
        }
        return result(-1);
    }

    private static final int COINS_PER_YUAN = 10000;
    private static final int NEW_USER_COINS = 100;
    private static final int INVITE_COINS = 1000;
    private static final int[] CHECKIN_COINS = {10, 20, 30, 40, 50, 60, 100};
    private static final int[] WITHDRAW_YUAN = {1, 5, 10};

    private static String today() {
        return new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
    }

    private static void earn(User user, int type, String title, int coins) throws JSONException {
        user.coins += coins;
        user.income.add(new JSONObject().put("type", String.valueOf(type)).put("title", title)
                .put("coinAmount", coins).put("cashAmount", 0).put("time", today()).put("status", "done"));
    }

    private JSONObject login(JSONObject params, String oldToken) throws JSONException {
        User user;
        boolean newUser = false;
        switch (params.optInt("loginType", -1)) {
            case 1:
                String phone = params.optString("phone");
                if (!checkCode(phone, params.optString("verifyCode"))) {
                    return result(1005);
                }
                user = byPhone(phone);
                if (user == null) {
                    user = newUser();
                    user.phone = phone;
                    newUser = true;
                }
                break;
            case 2:
                String code = params.optString("authCode");
                if (code.isEmpty()) {
                    return result(-1);
                }
                user = byWechat(code);
                if (user == null) {
                    user = newUser();
                    user.wechatCode = code;
                    newUser = true;
                }
                break;
            case 0:
                user = user(oldToken);
                if (user == null) {
                    user = newUser();
                    newUser = true;
                }
                break;
            default:
                return result(-1);
        }
        if (newUser) {
            earn(user, 101, "Register", NEW_USER_COINS);
        }
        if (user.token != null) {
            endedTokens.add(user.token);
        }
        user.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        JSONObject info = new JSONObject()
                .put("uid", user.uid).put("token", user.token).put("headImgUrl", user.headImgUrl)
                .put("nickName", user.nickName).put("birthday", user.birthday).put("gender", user.gender)
                .put("phone", user.phone).put("inviteCode", user.inviteCode).put("newUser", newUser)
                .put("newUserReward", newUser ? NEW_USER_COINS : 0).put("fastCashCapacity", 0).put("inviteCodeReward", 0)
                .put("extraInfo", new JSONObject().put("Weixin", user.wechatCode.isEmpty() ? null : wechat(user)).toString());
        return result(0).put("data", info.toString());
    }

    private JSONObject upload(String token, String contentType, byte[] raw) throws JSONException {
        User user = user(token);
        if (user == null) {
            return result(endedTokens.contains(token) ? 10010 : 1002);
        }
        String boundary = contentType == null ? "" : contentType.replaceFirst(".*boundary=", "");
        byte[] file = filePart(raw, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        if (file == null) {
            return result(-1);
        }
        user.header = file;
        user.headImgUrl = url() + "/header/" + user.uid + ".png";
        return result(0).put("data", user.headImgUrl);
    }

    /** The content of the first part of a multipart body: after its blank line, up to the next boundary. */
    private static byte[] filePart(byte[] raw, byte[] boundary) {
        int start = indexOf(raw, boundary, 0);
        if (start < 0) {
            return null;
        }
        int content = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (content < 0) {
            return null;
        }
        content += 4;
        int end = indexOf(raw, boundary, content);
        if (end < 0) {
            return null;
        }
        end -= 2; // the line break before the boundary
        byte[] part = new byte[Math.max(0, end - content)];
        System.arraycopy(raw, content, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private boolean checkCode(String phone, String code) {
        boolean ok = code != null && !code.isEmpty() && code.equals(codes.get(phone));
        if (ok) {
            codes.remove(phone);
            codeTimes.remove(phone);
        }
        return ok;
    }

    private User newUser() {
        User user = new User(String.valueOf(nextUid++));
        users.add(user);
        return user;
    }

    private User byPhone(String phone) {
        for (User u : users) {
            if (!phone.isEmpty() && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    private User byWechat(String code) {
        for (User u : users) {
            if (!code.isEmpty() && code.equals(u.wechatCode)) {
                return u;
            }
        }
        return null;
    }

    private static JSONObject wechat(User user) throws JSONException {
        return new JSONObject().put("nickname", "wx" + user.uid).put("headimgurl", "")
                .put("openid", "openid-" + user.wechatCode);
    }
}
