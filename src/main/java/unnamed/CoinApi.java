/*
 * Wraps the coin server's JSON endpoints. Each public static method builds a JSON body with
 * RequestParams or RequestList, posts it through HttpUtils.postJson to a path under url(), and
 * gives a listener that parses the reply. The listener turns the reply's numeric "code" into a
 * ResultCode and passes typed results to a callback the caller supplies. Code 0 means success.
 * Every endpoint except checkMessages also maps 1002 and 10010. Other codes, a missing code, or a
 * reply that can't be parsed leave the result at Failed. The boolean each method returns only says
 * whether the request reached HttpUtils without an exception, not how the server answered.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.utilities.CommandLine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinApi {
    /**
     * The coin server's address for the path; the "coin-server-url" switch of the command line
     * file points it at another server.
     */
    private static String url(String path) {
        // When the switch is absent the built-in base address is used. The path is appended
        // unchanged, so every caller passes a path that starts with a slash, such as "/checkin".
        return CommandLine.getInstance().getString("coin-server-url", "https://coin.example") + path;
    }

    private final static String TAG = CoinApi.class.getSimpleName();

    /**
     * Each value is chosen from the reply's integer "code". 0 gives Success, 1002 gives
     * UserNoLogin and 10010 gives HasLoginByOthers. 6000 is mapped only by checkin and 4001 only
     * by earn; 3001, 4003 and 4005 only by withdraw. Any code no branch handles stays Failed.
     */
    public enum ResultCode {
        Success,
        Failed,
        NoEnoughCoin,//余额不足
        HasCheckin,//今日已签到
        HasLoginByOthers,//用户在别处登录，api无法调用
        UserNoLogin,//用户未登录，api无法调用
        HasReachOpReportCountLimit,//达到此类型提交拉取的最大限制
        HasReachOpWithdrawAmountLimit,//达到此类型提现的最大限制
        HasReachOpExchangeAmountLimit,//达到此类型兑换的最大限制
        HasReachTodayWithdrawCountLimit,//达到今日提现次数的最大限制
        HasReachTodayExchangeCountLimit,//达到今日兑换次数的最大限制
    }

    /**
     * The constructor is private, so CoinApi is never instantiated and is used only through its
     * static methods and nested types.
     */
    private CoinApi() {

    }

    /**
     * 获取金币信息
     */
    public static boolean getCoinInfo(CoinInfoCallback callback) {
        try {
            RequestParams params = new RequestParams();
            // No parameters are added, so the posted body is the empty object "{}".
            HttpUtils.postJson(url("/account/info"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    // When there is no callback the reply is not parsed at all.
                    if (callback == null) return;

                    // Failed is the default. A reply with code -1 (the value used when "code" is
                    // missing), any unmapped code, or a JSON error reaches the callback as Failed
                    // with a null CoinInfo.
                    ResultCode resultCode = ResultCode.Failed;
                    CoinInfo coinInfo = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {//成功
                            // optString gives the text form of "data" whether the server sent a
                            // nested object or a string holding JSON, and the next line parses
                            // that text. A missing "data" gives "", which makes the JSONObject
                            // constructor throw, so the result stays Failed.
                            String data = jsonObject.optString("data");
                            JSONObject jsonData = new JSONObject(data);

                            coinInfo = new CoinInfo();
                            // Missing keys fall back to 0 or "", so a partial data object still
                            // counts as Success with zeros in the absent fields.
                            coinInfo.coinAmount = jsonData.optInt("coinAmount", 0);
                            coinInfo.cashAmount = jsonData.optInt("cashAmount", 0);
                            coinInfo.historyCashTotal = jsonData.optInt("historyCashTotal", 0);
                            coinInfo.historyIncomeCoinTotal = jsonData.optInt("historyIncomeCoinTotal", 0);
                            coinInfo.historyFlowTotal = jsonData.optInt("historyFlowTotal", 0);
                            coinInfo.inviteCount = jsonData.optInt("inviteCount", 0);
                            coinInfo.inviteCoinAmount = jsonData.optInt("inviteCoinAmount", 0);
                            coinInfo.todayCoinAmount = jsonData.optInt("todayCoinAmount", 0);
                            coinInfo.inviteCode = jsonData.optString("inviteCode", "");
                            coinInfo.title = jsonData.optString("title", "");
                            coinInfo.rate = jsonData.optInt("rate", 0);

                            resultCode = ResultCode.Success;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onCoinInfo(resultCode, coinInfo);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // False means building or posting the request threw before any reply could arrive.
            return false;
        }
        return true;
    }

    /**
     * 获取收益列表
     */
    public static boolean getIncomeList(UserCenterTypes.TaskType incomeAction, Date beginDate, Date endDate, IncomeListCallback callback) {
        try {
            // The pattern turns each date into eight digits: four for the year, then two each for
            // month and day. SimpleDateFormat uses the device's default time zone for this.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");

            RequestParams params = new RequestParams();
            String begin = simpleDateFormat.format(beginDate);
            String end = simpleDateFormat.format(endDate);
            // The body holds the task type's string value plus the two eight-digit dates, for
            // example {"type":...,"beginDate":"<yyyyMMdd>","endDate":"<yyyyMMdd>"}.
            params.put("type", incomeAction.stringValue()).put("beginDate", begin).put("endDate", end);
            HttpUtils.postJson(url("/coin/list"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;
                    ResultCode resultCode = ResultCode.Failed;
                    List<IncomeRecord> irlist = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {//成功
                            // 列表数据解析失败时仍按成功返回
                            try {
                                String data = jsonObject.optString("data");
                                JSONArray jsonArray = new JSONArray(data);

                                if (jsonArray.length() > 0) {
                                    irlist = new ArrayList<>();
                                    for (int i = 0, length = jsonArray.length(); i < length; i++) {
                                        JSONObject item = jsonArray.optJSONObject(i);

                                        IncomeRecord ir = new IncomeRecord();
                                        // The type string is converted through
                                        // TaskType.fromString, and "" is passed when the key is
                                        // missing. The other fields are copied as raw values.
                                        ir.type = UserCenterTypes.TaskType.fromString(item.optString("type", ""));
                                        ir.title = item.optString("title", "");
                                        ir.coinAmount = item.optInt("coinAmount", 0);
                                        ir.cashAmount = item.optInt("cashAmount", 0);
                                        ir.flowAmount = item.optInt("flowAmount", 0);
                                        ir.extra = item.optString("extra", "");
                                        ir.status = item.optString("status", "");
                                        ir.time = item.optString("time", "");
                                        ir.statusMsg = item.optString("statusMsg", "");
                                        irlist.add(ir);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            resultCode = ResultCode.Success;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onIncomeList(resultCode, irlist);
                }
            });
        } catch (JSONException e) {
            // Only JSONException from building the parameters is caught here. It gives false, and
            // no request is sent.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取未读消息
     */
    public static boolean checkMessages(UnreadCallback callback) {
        try {
            RequestParams params = new RequestParams();
            HttpUtils.postJson(url("/message/check"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null)
                        return;
                    ResultCode resultCode = ResultCode.Failed;
                    // The list stays null for every outcome except code 0.
                    List<Integer> list = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        // This endpoint maps no error codes, so 1002, 10010 and every other
                        // non-zero code reach the callback as Failed with a null list.
                        if (code == 0) {//成功
                            // The list always holds two entries: index 0 is the personal unread
                            // count and index 1 the system one. A missing key gives -1, so data
                            // {"PersonUnReadCount":3} yields [3, -1].
                            list = new ArrayList<>();
                            String data = jsonObject.optString("data");
                            JSONObject jsonData = new JSONObject(data);
                            int personUnRead = jsonData.optInt("PersonUnReadCount", -1);
                            int sysUnRead = jsonData.optInt("SysUnReadCount", -1);
                            list.add(personUnRead);
                            list.add(sysUnRead);
                            resultCode = ResultCode.Success;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onUnread(resultCode, list);
                }
            });
            return true;
        } catch (Exception e) {
            // Unlike the other methods, a failure to send returns false without printing the
            // exception.
            return false;
        }
    }

    /**
     * 获取规则
     */
    public static boolean getRules(RulesCallback callback) {
        try {
            RequestParams params = new RequestParams();
            // The type is fixed, so the body is always {"type":0}.
            params.put("type", 0);
            HttpUtils.postJson(url("/rule/info"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;

                    RuleConfig config = null;
                    ResultCode resultCode = ResultCode.Failed;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {//成功
                            String data = jsonObject.optString("data");
                            JSONObject root = new JSONObject(data);
                            // config is assigned before its sections are read. If a later section
                            // throws, the callback receives Failed together with this partly
                            // filled object rather than null.
                            config = new RuleConfig();

                            {
                                // optJSONObject returns null when a section is missing. Reading
                                // from it then throws a NullPointerException, which the Exception
                                // catch at the end absorbs. Any missing section among news,
                                // videoAd, search, timeBox or the checkin array therefore turns
                                // the whole result into Failed.
                                JSONObject newsJson = root.optJSONObject("news");
                                // optInt without a default gives 0 for a missing or non-numeric
                                // key.
                                config.news.redpackCount = newsJson.optInt("redpackCount");
                                config.news.timeLengthPerNews = newsJson.optInt("timeLengthPerNews");
                                config.news.timeLengthPerTouch = newsJson.optInt("timeLengthPerTouch");
                                config.news.timeLengthForRedpack = newsJson.optInt("timeLengthForRedpack");
                                config.news.coinAmountPerRedpack = newsJson.optInt("coinAmountPerRedpack");
                                // When the key is missing, the channel falls back to the fixed
                                // default string shown.
                                config.news.jumpChannelId = newsJson.optString("jumpChannelId", "tuijian");
                            }
                            {
                                // The videoAd section holds three arrays: box, checkin and task. A
                                // missing or empty array just leaves the matching list empty. An
                                // element that is not an object makes getJSONObject throw
                                // JSONException, and that fails the whole call.
                                JSONObject slots = root.optJSONObject("videoAd");
                                {
                                    // This variable is named checkinSlotsJson, but it reads the
                                    // "box" array and fills boxSlots.
                                    JSONArray checkinSlotsJson = slots.optJSONArray("box");
                                    if (checkinSlotsJson != null && checkinSlotsJson.length() > 0) {
                                        for (int i = 0; i < checkinSlotsJson.length(); i++) {
                                            JSONObject json = checkinSlotsJson.getJSONObject(i);
                                            RuleConfig.AdSlot adSlot = new RuleConfig.AdSlot();
                                            adSlot.name = json.optString("name");
                                            adSlot.count = json.optInt("count");
                                            adSlot.coinAmount = json.optInt("coinAmount");
                                            adSlot.slotId = json.optString("slotId");
                                            adSlot.appId = json.optString("appId");
                                            config.boxSlots.add(adSlot);
                                        }
                                    }
                                }
                                {
                                    // This block reuses the name checkinSlotsJson for the
                                    // "checkin" array and fills checkinSlots. It copies the same
                                    // five slot fields as the box and task blocks.
                                    JSONArray checkinSlotsJson = slots.optJSONArray("checkin");
                                    if (checkinSlotsJson != null && checkinSlotsJson.length() > 0) {
                                        for (int i = 0; i < checkinSlotsJson.length(); i++) {
                                            JSONObject json = checkinSlotsJson.getJSONObject(i);
                                            RuleConfig.AdSlot adSlot = new RuleConfig.AdSlot();
                                            adSlot.name = json.optString("name");
                                            adSlot.count = json.optInt("count");
                                            adSlot.coinAmount = json.optInt("coinAmount");
                                            adSlot.slotId = json.optString("slotId");
                                            adSlot.appId = json.optString("appId");
                                            config.checkinSlots.add(adSlot);
                                        }
                                    }
                                }
                                {
                                    // The task array fills taskSlots with the same five fields.
                                    JSONArray taskSlotsJson = slots.optJSONArray("task");
                                    if (taskSlotsJson != null && taskSlotsJson.length() > 0) {
                                        for (int i = 0; i < taskSlotsJson.length(); i++) {
                                            JSONObject json = taskSlotsJson.getJSONObject(i);
                                            RuleConfig.AdSlot adSlot = new RuleConfig.AdSlot();
                                            adSlot.name = json.optString("name");
                                            adSlot.count = json.optInt("count");
                                            adSlot.coinAmount = json.optInt("coinAmount");
                                            adSlot.slotId = json.optString("slotId");
                                            adSlot.appId = json.optString("appId");
                                            config.taskSlots.add(adSlot);
                                        }
                                    }
                                }
                            }
                            {
                                JSONObject searchJson = root.optJSONObject("search");
                                // The search rule gives the coin amount and the count. Both are 0
                                // when missing.
                                config.search.coinAmount = searchJson.optInt("coinAmount");
                                config.search.count = searchJson.optInt("count");
                            }
                            {
                                JSONObject jsonObject2 = root.optJSONObject("timeBox");
                                // The time box rule gives a coin range and a time length. Each is
                                // 0 when missing.
                                config.timeBox.minCoin = jsonObject2.optInt("minCoin");
                                config.timeBox.maxCoin = jsonObject2.optInt("maxCoin");
                                config.timeBox.timeLength = jsonObject2.optInt("timeLength");
                            }
                            {
                                // This array is required. If it is missing, length() is called on
                                // null and the call fails. Each element contributes its coinAmount
                                // in array order, and an element that is not an object throws once
                                // it is read.
                                JSONArray checkinArray = root.optJSONArray("checkin");
                                for (int i = 0; i < checkinArray.length(); i++) {
                                    JSONObject jsonObject1 = checkinArray.optJSONObject(i);
                                    int coinAmount = jsonObject1.optInt("coinAmount");
                                    config.checkinCoins.add(coinAmount);
                                }
                                // Exactly seven entries are required. With six entries, for
                                // example, this throws, the catch below absorbs it, and the
                                // callback gets Failed with the partly built config.
                                if (config.checkinCoins.size() != 7) {
                                    throw new Exception("sing in rules is wrong");
                                }
                            }
                            resultCode = ResultCode.Success;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (Exception e) {
                        // Catching every Exception here keeps both the deliberate count check and
                        // the null-section cases inside the listener.
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onRules(resultCode, config);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 收益列表一个记录
     */
    public static class IncomeRecord {
        /**
         * Each field is filled by getIncomeList from the key of the same name in one element of
         * the "data" array. Only type is converted; the other fields keep the raw values, with ""
         * or 0 for a missing key.
         */
        public UserCenterTypes.TaskType type;
        public String title;
        public int coinAmount;
        public int cashAmount;
        public int flowAmount;
        public String extra;
        public String status;
        public String statusMsg;
        public String time;
    }

    /**
     * 用户金币信息
     */
    public static class CoinInfo {
        /**
         * getCoinInfo fills these from the keys of the same name in "data". Missing amounts become
         * 0 and missing strings "".
         */
        public int coinAmount;
        public int cashAmount;
        public int historyCashTotal;
        public int historyIncomeCoinTotal;
        public int historyFlowTotal;
        public int inviteCount;
        public int inviteCoinAmount;
        public int todayCoinAmount;
        public String inviteCode;
        public String title;
        public Integer rate;
        public boolean unused;
    }

    /**
     * 规则
     */
    public static class RuleConfig {
        /**
         * The lists and nested rules start out already created, so getRules can append and assign
         * to them without null checks.
         */
        public NewsRule news = new NewsRule();
        public List<AdSlot> checkinSlots = new ArrayList<>();
        public List<AdSlot> taskSlots = new ArrayList<>();
        public List<AdSlot> boxSlots = new ArrayList<>();
        public SearchRule search = new SearchRule();
        public TimeBoxRule timeBox = new TimeBoxRule();
        /**
         * The initial capacity of seven matches the entry count that getRules requires for the
         * checkin coins.
         */
        public List<Integer> checkinCoins = new ArrayList<>(7);

        public static class NewsRule {
            public int redpackCount;
            public int timeLengthPerNews;
            public int timeLengthPerTouch;
            public int timeLengthForRedpack;
            public int coinAmountPerRedpack;
            public String jumpChannelId;
        }

        public static class SearchRule {
            public int count;
            public int coinAmount;
        }

        /**
         * Each slot copies name, count, coinAmount, slotId and appId from one element of a videoAd
         * array. Missing strings become "" and missing numbers 0.
         */
        public static class AdSlot {
            public String name;
            public int count;
            public int coinAmount;
            public String slotId;
            public String appId;
        }

        public static class TimeBoxRule {
            public int timeLength;
            public int minCoin;
            public int maxCoin;
        }
    }

    /**
     * 提现项
     */
    public static class WithdrawProduct {
        public String productId;
        public int coinAmount;
        /**
         * The cash amount is a double read with optDouble, while the coin amount is an int, so
         * fractional cash values are kept.
         */
        public double cashAmount;
        public boolean showState;
    }

    /**
     * 上报任务记录
     */
    public static class TaskRecord {
        /**
         * id and amount are private, but the report methods can still read them because they
         * belong to the enclosing class. name and posId are sent only by reportVideoAd.
         */
        private final String id;
        private final int amount;
        final String name;
        final String posId;

        /**
         * Sets name and posId to "". A record built this way and passed to reportVideoAd therefore
         * sends empty strings for both.
         */
        public TaskRecord(String id, int amount) {
            this.id = id;
            this.amount = amount;
            this.name = "";
            this.posId = "";
        }

        public TaskRecord(String id, String posId, String name, int amount) {
            this.id = id;
            this.amount = amount;
            this.name = name;
            this.posId = posId;
        }
    }

    /**
     * Builds a JSON array body. add appends the JSONObject held inside the given RequestParams,
     * and toJson gives the array's text, for example "[]" when nothing was added.
     */
    static class RequestList {
        private JSONArray array = new JSONArray();

        RequestList add(RequestParams params) throws JSONException {
            array.put(params.json);
            return this;
        }

        String toJson() {
            return array.toString();
        }
    }

    /**
     * A small builder over a JSONObject. Each put returns this so calls can be chained, and
     * putting the same key twice keeps only the later value. toJson gives the object's text.
     */
    static class RequestParams {
        private JSONObject json = new JSONObject();

        RequestParams put(String n, String v) throws JSONException {
            json.put(n, v);
            return this;
        }

        RequestParams put(String n, int v) throws JSONException {
            json.put(n, v);
            return this;
        }

        String toJson() {
            return json.toString();
        }
    }

    //回调
    public interface RulesCallback {
        /**
         * config is null unless the reply carried code 0. On Failed it may still be partly filled.
         */
        void onRules(ResultCode resultCode, RuleConfig config);
    }

    public interface CoinInfoCallback {
        void onCoinInfo(ResultCode resultCode, CoinInfo coinInfo);
    }

    public interface IncomeListCallback {
        void onIncomeList(ResultCode resultCode, List<IncomeRecord> irList);
    }

    public interface WithdrawProductsCallback {
        /**
         * channel carries the reply's cashVendor, or -1 when it is absent or code was not 0. items
         * is null when no list was parsed.
         */
        void onWithdrawProducts(ResultCode resultCode, int channel, List<WithdrawProduct> items, String desc, String withdrawing);
    }

    public interface WithdrawCallback {
        /**
         * key is the reply's "msg" text for any reply that parses, and null otherwise.
         */
        void onWithdraw(ResultCode resultCode, String key);
    }

    public interface ResultCallback {
        /**
         * earn uses this to report the outcome of all four report methods.
         */
        void onResult(ResultCode resultCode);
    }

    public interface UnreadCallback {
        /**
         * result is a two-element list, personal then system, on Success, and null otherwise.
         */
        void onUnread(ResultCode resultCode, List<Integer> result);
    }

    public interface CheckinCallback {
        /**
         * coinAmount is 0 unless the result is Success.
         */
        void onCheckin(ResultCode resultCode, int coinAmount);
    }

    /**
     * 签到
     *
     * @param callback 回调
     * @return 返回是否成功
     */
    public static boolean checkin(CheckinCallback callback) {
        try {
            // The posted body is "{}". The server's reply decides whether this counts as a new
            // check-in or one already done today.
            RequestParams params = new RequestParams();
            HttpUtils.postJson(url("/checkin"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;
                    ResultCode resultCode = ResultCode.Failed;
                    int coinAmount = 0;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {//成功
                            // "data" is read as text and then parsed, so both 20 and "20" give 20.
                            // Non-numeric data throws NumberFormatException before Success is set,
                            // so the callback gets Failed and 0.
                            coinAmount = Integer.parseInt(jsonObject.optString("data", "0"));
                            resultCode = ResultCode.Success;
                        } else if (code == 6000) {
                            resultCode = ResultCode.HasCheckin;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (callback != null) callback.onCheckin(resultCode, coinAmount);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 上报阅读任务
     *
     * @param taskRecords 上报参数
     * @param callback    回调
     * @return 是否成功
     */
    public static boolean reportTasks(List<TaskRecord> taskRecords, ResultCallback callback) {
        // A null callback or a null or empty list returns false before any request is made, so
        // earn always receives a non-empty array from here.
        if (callback == null || taskRecords == null || taskRecords.isEmpty())
            return false;
        try {
            RequestList requestList = new RequestList();
            // Each record becomes one object carrying type, amount and id. Two records post an
            // array of two such objects in one request.
            for (TaskRecord taskRecord : taskRecords) {
                RequestParams params = new RequestParams();
                params.put("type", UserCenterTypes.TaskType.ReadNews.value())
                        .put("amount", taskRecord.amount)
                        .put("id", taskRecord.id);
                requestList.add(params);
            }
            // true only means the batch was built and handed to earn. The server's answer arrives
            // later through the callback.
            earn(requestList.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * 上报搜索任务
     */
    public static boolean reportSearch(List<TaskRecord> taskRecords, ResultCallback callback) {
        // There is no up-front check here, so an empty list posts "[]" and the callback still
        // receives the server's answer.
        try {
            RequestList requestList = new RequestList();
            for (TaskRecord taskRecord : taskRecords) {
                RequestParams params = new RequestParams();
                // The objects match reportTasks except for the Search task type.
                params.put("type", UserCenterTypes.TaskType.Search.value())
                        .put("amount", taskRecord.amount)
                        .put("id", taskRecord.id);
                requestList.add(params);
            }
            earn(requestList.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 上报时段任务
     */
    public static boolean reportTimeBox(List<TaskRecord> taskRecords, ResultCallback callback) {
        try {
            RequestList requestList = new RequestList();
            for (TaskRecord taskRecord : taskRecords) {
                RequestParams params = new RequestParams();
                // The objects match reportTasks except for the TimeBox task type.
                params.put("type", UserCenterTypes.TaskType.TimeBox.value())
                        .put("amount", taskRecord.amount)
                        .put("id", taskRecord.id);
                requestList.add(params);
            }
            earn(requestList.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 上报视频任务记录
     *
     * @param taskRecords 上报参数
     * @param callback    回调
     * @return 是否成功
     */
    public static boolean reportVideoAd(List<TaskRecord> taskRecords, ResultCallback callback) {
        // The same guard as reportTasks: nothing is sent for a missing callback or an empty batch.
        if (callback == null || taskRecords == null || taskRecords.isEmpty())
            return false;
        try {
            RequestList requestList = new RequestList();
            for (TaskRecord taskRecord : taskRecords) {
                RequestParams params = new RequestParams();
                // Besides type, amount and id, video records also send posId and name, which come
                // from the four-argument TaskRecord constructor.
                params.put("type", UserCenterTypes.TaskType.VideAd.value())
                        .put("amount", taskRecord.amount)
                        .put("id", taskRecord.id)
                        .put("posId", taskRecord.posId)
                        .put("name", taskRecord.name);
                requestList.add(params);
            }
            earn(requestList.toJson(), callback);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts the already built array text unchanged, so every report method shares a single
     * endpoint and a single set of reply codes.
     */
    private static boolean earn(String json, ResultCallback callback) {
        try {
            HttpUtils.postJson(url("/coin/earn"), json, new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;
                    ResultCode resultCode = ResultCode.Failed;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {//成功
                            resultCode = ResultCode.Success;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 4001) {
                            resultCode = ResultCode.HasReachOpReportCountLimit;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // earn runs the listener only when the callback is not null, so it is called
                    // here without a further check.
                    callback.onResult(resultCode);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 获取提现项
     *
     * @param callback 回调
     * @return 是否成功
     */
    public static boolean getWithdrawProducts(WithdrawProductsCallback callback) {
        try {
            RequestParams params = new RequestParams();
            HttpUtils.postJson(url("/withdraw/product"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;
                    ResultCode resultCode = ResultCode.Failed;
                    List<WithdrawProduct> items = null;
                    String desc = "";
                    String withdrawing = "";
                    // These defaults are what the callback receives whenever code is not 0: null
                    // items, empty desc and withdrawing, and channel -1.
                    int cashVendor = -1;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        if (code == 0) {
                            String data = jsonObject.optString("data");
                            JSONObject jsonData = new JSONObject(data);
                            desc = jsonData.optString("desc");
                            withdrawing = jsonData.optString("withdrawing");
                            // A missing cashVendor stays -1, which the success test below rejects.
                            cashVendor = jsonData.optInt("cashVendor", -1);

                            JSONArray itemsJson = jsonData.optJSONArray("list");
                            // A missing or empty list leaves items null, which also blocks
                            // Success.
                            if (itemsJson != null && itemsJson.length() > 0) {
                                items = new ArrayList<>();
                                for (int i = 0, length = itemsJson.length(); i < length; i++) {
                                    JSONObject itemJson = itemsJson.optJSONObject(i);
                                    WithdrawProduct item = new WithdrawProduct();
                                    item.productId = itemJson.optString("productId", "");
                                    item.coinAmount = itemJson.optInt("coinAmount", 0);
                                    item.cashAmount = itemJson.optDouble("cashAmount", 0);
                                    item.showState = itemJson.optBoolean("showState", false);
                                    items.add(item);
                                }
                            }
                            // Success needs a non-empty desc, a cashVendor of 0, 1 or 2, and at
                            // least one item. With code 0 and cashVendor 3, for example, the
                            // result is Failed, yet the callback still receives the parsed items,
                            // desc, withdrawing and channel 3.
                            if (!TextUtils.isEmpty(desc) && (cashVendor == 0 || cashVendor == 1 || cashVendor == 2) && items != null && !items.isEmpty()) {
                                resultCode = ResultCode.Success;
                            }
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null)
                        callback.onWithdrawProducts(resultCode, cashVendor, items, desc, withdrawing);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 提现
     *
     * @param callback 回调
     * @return 是否成功
     */
    public static boolean withdraw(String productId, int vendor, WithdrawCallback callback) {
        try {
            RequestParams params = new RequestParams();
            // The body pairs the chosen productId with the vendor number, for example
            // {"productId":"...","vendor":1}.
            params.put("productId", productId);
            params.put("vendor", vendor);
            HttpUtils.postJson(url("/coin/withdraw"), params.toJson(), new HttpUtils.OnResultListener() {
                @Override
                public void onResult(String result) {
                    if (callback == null) return;
                    ResultCode resultCode = ResultCode.Failed;
                    String key = null;
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code", -1);
                        // msg is read before code is checked, so it reaches the callback for every
                        // reply that parses, and is "" when missing. A reply that isn't JSON
                        // leaves key null.
                        key = jsonObject.optString("msg");
                        if (code == 0) {//成功
                            resultCode = ResultCode.Success;
                        } else if (code == 3001) {
                            resultCode = ResultCode.NoEnoughCoin;
                        } else if (code == 4003) {
                            resultCode = ResultCode.HasReachOpWithdrawAmountLimit;
                        } else if (code == 4005) {
                            resultCode = ResultCode.HasReachTodayWithdrawCountLimit;
                        } else if (code == 10010) {
                            resultCode = ResultCode.HasLoginByOthers;
                        } else if (code == 1002) {
                            resultCode = ResultCode.UserNoLogin;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onWithdraw(resultCode, key);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
