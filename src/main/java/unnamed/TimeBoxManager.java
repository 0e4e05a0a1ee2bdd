/*
 * Tracks a signed-in user's coin-earning tasks and reports them to CoinApi. It keeps the reward
 * rules, fetched at most once per day, turns timed touches into box rewards, counts each day's
 * task runs through DailyLimitedTasks, and queues reward records for upload. Each upload kind
 * (box, key, search, time-box claim) uses a pending list and a sending list: records collect in
 * pending, move to sending when the report call is accepted, and go back to pending when the
 * server answers with a failure. The query methods wrap CoinApi callbacks and map its result codes
 * to UserCenterTypes codes. initialize must run before the progress methods, because they read
 * config fields directly.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DailyLimitedTasks;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.TimeSpan;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.UserCenterTypes.ResultCode;

/**
 * Single shared instance reached through getInstance; all state below lives in its instance
 * fields, so every caller sees the same queues and counters.
 */
public class TimeBoxManager {
    /**
     * SettingsManager key for the coins the current time box will pay out; resetBoxTimer writes it
     * and getCurrentCoin reads it.
     */
    private static String KEY_CUR_COIN = "time_box_cur_coin";
    /**
     * SettingsManager key for the wall-clock millis at which the box cooldown last restarted.
     */
    private static String KEY_LAST_TIME = "time_box_lasttime";
    private static final String TAG = TimeBoxManager.class.getSimpleName();
    private static final TimeBoxManager INSTANCE = new TimeBoxManager();
    /**
     * These three lists are filled by refreshConfig from the server's slots and searched by
     * findItemByType.
     */
    public List<TaskItem> taskItems = new ArrayList();
    public List<TaskItem> checkinItems = new ArrayList();
    public List<TaskItem> boxItems = new ArrayList();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set only by fetchUserId on success; buildDailyKey takes its id from UserCenterManager
     * instead of this field.
     */
    private String userId = null;
    /**
     * Millis of the last touch that addKeyProgress counted; touches within intervalSeconds of it
     * earn nothing.
     */
    private long lastRefreshTime = 0;
    private CoinBoxSettings coinBoxSettings = new CoinBoxSettings();
    /**
     * Credit already given per md5 of a key, so that one key can earn at most perKeyLimit toward
     * the box.
     */
    private Map<String, KeyCounter> keyCounters = new HashMap();
    // Each pending list holds records waiting to be sent; its sending list holds the batch in flight.
    private List<PendingRecord> pendingBoxRecords = new ArrayList();
    private List<PendingRecord> sendingBoxRecords = new ArrayList();
    /**
     * Credit gathered toward the next box reward, in the same unit as config.threshold; it wraps
     * around each time a reward is queued.
     */
    private int coinProgress = 0;
    private List<PendingRecord> pendingKeyRecords = new ArrayList();
    private List<PendingRecord> sendingKeyRecords = new ArrayList();
    private List<PendingRecord> pendingSearchTasks = new ArrayList();
    private List<PendingRecord> sendingSearchTasks = new ArrayList();
    private List<PendingRecord> pendingClaims = new ArrayList();
    private List<PendingRecord> sendingClaims = new ArrayList();
    /**
     * Null until initialize runs; addKeyProgress and getProgressPercent dereference it without a
     * check.
     */
    private ConfigSnapshot config = null;
    private SearchTaskSettings searchSettings = null;
    private RewardTable rewardTable = null;

    private TimeBoxManager() {
    }

    public static TimeBoxManager getInstance() {
        return INSTANCE;
    }

    /**
     * Runs its body only on the first call, while any of the three settings is still null; later
     * fetches come from refreshConfig calls made by the task methods.
     */
    public void initialize() {
        if (isInitialized()) {
            return;
        }
        // Built with useDefaults true, so fetchTime stays 0 and isFresh is false, which makes the
        // refreshConfig below always fetch.
        if (this.config == null) {
            this.config = new ConfigSnapshot(true);
        }
        if (this.rewardTable == null) {
            this.rewardTable = new RewardTable();
        }
        if (this.searchSettings == null) {
            this.searchSettings = new SearchTaskSettings();
        }
        refreshConfig();
    }

    private void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return this.userId;
    }

    /**
     * A user counts as available only when logged in and a masked phone number is known;
     * requestWithdraw also depends on this.
     */
    public boolean isAvailable() {
        return isLoggedIn() && !TextUtils.isEmpty(UserCenterManager.getInstance().getMaskedPhone());
    }

    private boolean isInitialized() {
        // True only once initialize has set all three settings objects; the limit checks treat
        // false as "limit reached".
        return (this.config == null || this.rewardTable == null || this.searchSettings == null) ? false : true;
    }

    private boolean isLoggedIn() {
        return UserCenterManager.getInstance().isLoggedIn();
    }

    /**
     * On Success the callback gets a ClaimResult and the id is stored; for every other status
     * claimResult stays null and only the mapped code is passed on.
     */
    public void fetchUserId(final ClaimCallback claimCallback) {
        CoinApi.getCoinInfo(new CoinApi.CoinInfoCallback() {
            @Override
            public void onCoinInfo(CoinApi.ResultCode status, CoinApi.CoinInfo userInfo) {
                ClaimResult claimResult = null;
                // Failed is kept for any status not named in the switch.
                ResultCode resultCode = ResultCode.Failed;
                switch (status) {
                    case Success:
                        claimResult = ClaimResult.fromResponse(userInfo);
                        TimeBoxManager.this.setUserId(String.valueOf(claimResult.userId));
                        resultCode = ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        resultCode = ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        resultCode = ResultCode.UserNotLogin;
                        break;
                    default:
                        break;
                }
                if (claimCallback != null) {
                    claimCallback.onClaimResult(resultCode, claimResult);
                }
            }
        });
    }

    /**
     * Reports Success when either of the first two counts in the list is positive, e.g. [0, 3]
     * gives Success and [0, 0] gives Failed. A null or empty list ends the call without invoking
     * the callback.
     */
    public static void queryTaskStatus(final StatusCallback statusCallback) {
        CoinApi.checkMessages(new CoinApi.UnreadCallback() {
            @Override
            public void onUnread(CoinApi.ResultCode status, List<Integer> list) {
                if (list == null || list.size() <= 0) {
                    return;
                }
                if (list.get(0).intValue() <= 0 && list.get(1).intValue() <= 0) {
                    statusCallback.onStatusResult(ResultCode.Failed);
                } else {
                    statusCallback.onStatusResult(ResultCode.Success);
                }
            }
        });
    }

    /**
     * Converts each income record into a RewardEntry. On Success with no records the callback gets
     * Success and a null list, not an empty one.
     */
    public void fetchRecordsBetween(UserCenterTypes.TaskType recordType, Date date, Date date2, final TaskListCallback taskListCallback) {
        CoinApi.getIncomeList(recordType, date, date2, new CoinApi.IncomeListCallback() {
            @Override
            public void onIncomeList(CoinApi.ResultCode status, List<CoinApi.IncomeRecord> list) {
                ArrayList arrayList = null;
                ResultCode resultCode = ResultCode.Failed;
                switch (status) {
                    case Success:
                        if (list != null && list.size() > 0) {
                            arrayList = new ArrayList();
                            for (CoinApi.IncomeRecord record : list) {
                                arrayList.add(RewardEntry.fromResponse(record));
                            }
                        }
                        resultCode = ResultCode.Success;
                        break;
                    case HasLoginByOthers:
                        resultCode = ResultCode.HasbeenLoginByOthers;
                        break;
                    case UserNoLogin:
                        resultCode = ResultCode.UserNotLogin;
                        break;
                    default:
                        break;
                }
                if (taskListCallback != null) {
                    taskListCallback.onTaskListResult(resultCode, arrayList);
                }
            }
        });
    }

    /**
     * Both Success and HasCheckin mark today's checkin as done and post CheckinEvent, so an
     * earlier checkin is treated the same as a new one. This marking and the event happen only
     * when a callback was given.
     */
    public void performCheckin(final CheckinCallback checkinCallback) {
        CoinApi.checkin(new CoinApi.CheckinCallback() {
            @Override
            public void onCheckin(CoinApi.ResultCode status, int value) {
                if (checkinCallback != null) {
                    ResultCode resultCode = ResultCode.Failed;
                    switch (status) {
                        case Success:
                            resultCode = ResultCode.Success;
                            DailyLimitedTasks.getInstance().markDone(TimeBoxManager.buildDailyKey("drarino_ac_d"));
                            EventDispatcher.post(new CheckinEvent());
                            break;
                        case HasCheckin:
                            resultCode = ResultCode.HasCheckin;
                            DailyLimitedTasks.getInstance().markDone(TimeBoxManager.buildDailyKey("drarino_ac_d"));
                            EventDispatcher.post(new CheckinEvent());
                            break;
                        default:
                            break;
                    }
                    checkinCallback.onCheckinResult(resultCode, value);
                }
            }
        });
    }

    /**
     * Fetches only when there is no snapshot or its fetchTime is not today's start; e.g. a
     * snapshot fetched yesterday fails isFresh and starts a new fetch. A failed status or null
     * response leaves every setting unchanged, and calls made before a response arrives each start
     * their own fetch.
     */
    public void refreshConfig() {
        final ConfigSnapshot configSnapshot = this.config;
        if (configSnapshot == null || !configSnapshot.isFresh()) {
            CoinApi.getRules(new CoinApi.RulesCallback() {
                @Override
                public void onRules(CoinApi.ResultCode status, CoinApi.RuleConfig response) {
                    if (status != CoinApi.ResultCode.Success) {
                        return;
                    }
                    if (response != null) {
                        // The snapshot is built in full and then swapped in as one reference, so
                        // readers never see a half-filled config. The box is the news reading
                        // reward: per news, per touch, the time for one red packet and its coins.
                        ConfigSnapshot configSnapshot2 = new ConfigSnapshot(false);
                        configSnapshot2.dailyLimit = response.news.redpackCount;
                        configSnapshot2.perKeyLimit = response.news.timeLengthPerNews;
                        configSnapshot2.intervalSeconds = response.news.timeLengthPerTouch;
                        configSnapshot2.threshold = response.news.timeLengthForRedpack;
                        configSnapshot2.rewardAmount = response.news.coinAmountPerRedpack;
                        configSnapshot2.channel = response.news.jumpChannelId;
                        TimeBoxManager.this.setConfig(configSnapshot2);
                        // Each list present in the response replaces what that list held before.
                        addTaskItems(response.boxSlots, TimeBoxManager.this.boxItems);
                        addTaskItems(response.taskSlots, TimeBoxManager.this.taskItems);
                        addTaskItems(response.checkinSlots, TimeBoxManager.this.checkinItems);
                        // The seven default tiers are cleared and replaced with exactly the
                        // server's checkinCoins list.
                        RewardTable rewardTable = new RewardTable();
                        rewardTable.tiers.clear();
                        rewardTable.tiers.addAll(response.checkinCoins);
                        TimeBoxManager.this.setRewardTable(rewardTable);
                        SearchTaskSettings searchTaskSettings = new SearchTaskSettings();
                        searchTaskSettings.reward = response.search.coinAmount;
                        searchTaskSettings.limit = response.search.count;
                        TimeBoxManager.this.setSearchSettings(searchTaskSettings);
                        // The box settings are replaced as one new object, so readers of
                        // getCoinBoxSettings see old or new values, never a mix.
                        CoinBoxSettings coinBoxSettings = new CoinBoxSettings();
                        coinBoxSettings.minCoin = response.timeBox.minCoin;
                        coinBoxSettings.maxCoin = response.timeBox.maxCoin;
                        coinBoxSettings.cooldownMinutes = response.timeBox.timeLength;
                        TimeBoxManager.this.setCoinBoxSettings(coinBoxSettings);
                        return;
                    }
                }
            });
        }
    }

    /**
     * Each ad slot is a task item: its count is the daily threshold, its coins the points, its
     * slot id the key that the counts are kept under.
     */
    private static void addTaskItems(List<CoinApi.RuleConfig.AdSlot> slots, List<TaskItem> items) {
        // A null slot list leaves the old items in place, while an empty list clears them.
        if (slots == null) {
            return;
        }
        items.clear();
        for (CoinApi.RuleConfig.AdSlot slot : slots) {
            TaskItem taskItem = new TaskItem();
            taskItem.threshold = slot.count;
            taskItem.points = slot.coinAmount;
            taskItem.key = slot.slotId;
            taskItem.title = slot.name;
            taskItem.icon = slot.appId;
            items.add(taskItem);
        }
    }

    private void setConfig(ConfigSnapshot configSnapshot) {
        this.config = configSnapshot;
    }

    private void setSearchSettings(SearchTaskSettings searchTaskSettings) {
        this.searchSettings = searchTaskSettings;
    }

    private void setRewardTable(RewardTable rewardTable) {
        this.rewardTable = rewardTable;
    }

    private void setCoinBoxSettings(CoinBoxSettings coinBoxSettings) {
        this.coinBoxSettings = coinBoxSettings;
    }

    /**
     * Uses the constant's name(), such as "BOX", rather than position() as the first part of the
     * daily count key.
     */
    public TaskItem findItemByType(TaskType taskType) {
        switch (taskType) {
            case TASK:
                return findMatchingItem(taskType.name(), this.taskItems);
            case BOX:
                return findMatchingItem(taskType.name(), this.boxItems);
            case CHECKIN:
                return findMatchingItem(taskType.name(), this.checkinItems);
            default:
                return null;
        }
    }

    // Returns the first item whose daily count for this type is still below its threshold.
    private static TaskItem findMatchingItem(String taskTypeName, List<TaskItem> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }
        for (TaskItem taskItem : list) {
            // getKeyCount joins the type name and slot id into one daily key, the same key
            // addKeyRecord marks when given that pair. Example: threshold 3 with count 3 skips the
            // item; count 2 returns it.
            if (getInstance().getKeyCount(taskTypeName, taskItem.key) < taskItem.threshold) {
                return taskItem;
            }
        }
        return null;
    }

    /**
     * Returns the box progress as a percent from 0 to 99, 0 when logged out or at the daily limit,
     * and -1 for an empty key. A touch is counted at most once per intervalSeconds and credits up
     * to intervalSeconds, capped by what is left of that key's perKeyLimit.
     */
    public int addKeyProgress(String key) {
        if (!isLoggedIn()) {
            return 0;
        }
        if (TextUtils.isEmpty(key)) {
            return -1;
        }
        // At the daily limit no credit is added, but records already queued are still flushed.
        if (isBoxLimitReached()) {
            sendPendingBoxRecords();
            return 0;
        } else if (System.currentTimeMillis() <= this.lastRefreshTime + (this.config.intervalSeconds * 1000)) {
            return (this.coinProgress * 100) / this.config.threshold;
        } else {
            this.lastRefreshTime = System.currentTimeMillis();
            refreshConfig();
            // Hashing gives every key, however long, a fixed-size map key.
            String hashedKey = StringUtils.md5(key);
            KeyCounter keyCounter = this.keyCounters.get(hashedKey);
            if (keyCounter == null) {
                keyCounter = new KeyCounter();
                this.keyCounters.put(hashedKey, keyCounter);
            }
            // When more than 50 keys are tracked the map is emptied except for the current key, so
            // the other keys' credit starts again from zero.
            if (this.keyCounters.size() > 50) {
                this.keyCounters.clear();
                this.keyCounters.put(hashedKey, keyCounter);
            }
            // With the defaults (perKeyLimit 9, interval 2) a key's count goes 0, 2, 4, 6, 8, 9;
            // at 8 only 1 remains, and at 9 each touch adds nothing.
            int remaining = this.config.perKeyLimit - keyCounter.count;
            int cap = this.config.intervalSeconds;
            if (remaining <= cap) {
                cap = remaining;
            }
            // The max with 0 keeps a negative remainder, possible when a new config lowers
            // perKeyLimit below a key's count, from taking credit away.
            int max = Math.max(Math.min(remaining, cap), 0);
            this.coinProgress += max;
            keyCounter.count += max;
            // Example with threshold 15: progress 14 plus 2 is 16, which wraps to 1, marks one box
            // run for today and queues one record of rewardAmount. Only one record is queued per
            // touch, even if the credit passes the threshold by more than its size.
            if (this.coinProgress >= this.config.threshold) {
                this.coinProgress %= this.config.threshold;
                DailyLimitedTasks.getInstance().markDone(buildDailyKey("drarino_ac_a_"));
                // If that reward used up today's limit the progress is zeroed, so the bar shows
                // empty rather than a partial amount that can no longer pay.
                if (isBoxLimitReached()) {
                    this.coinProgress = 0;
                }
                this.pendingBoxRecords.add(new PendingRecord(this.config.rewardAmount));
            }
            // Sending runs on every counted touch, not only when a reward is queued, so records
            // left over from a failed send get retried.
            sendPendingBoxRecords();
            return (this.coinProgress * 100) / this.config.threshold;
        }
    }

    /**
     * Guards a zero threshold and the logged-out case with 0, but still needs config to be set by
     * initialize.
     */
    public int getProgressPercent() {
        if (isLoggedIn() && this.config.threshold != 0) {
            return (this.coinProgress * 100) / this.config.threshold;
        }
        return 0;
    }

    /**
     * Sends at most one batch at a time: it returns while a batch is in flight. Records keep the
     * requestId they got when queued, so a retried record goes out with the same id.
     */
    private void sendPendingBoxRecords() {
        if (this.pendingBoxRecords.isEmpty() || !this.sendingBoxRecords.isEmpty()) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (PendingRecord pendingRecord : this.pendingBoxRecords) {
            arrayList.add(new CoinApi.TaskRecord(pendingRecord.requestId, pendingRecord.amount));
        }
        // The records move to the sending list only when reportTasks returns true; when it returns
        // false they stay pending for the next call.
        if (CoinApi.reportTasks(arrayList, new CoinApi.ResultCallback() {
            @Override
            public void onResult(CoinApi.ResultCode status) {
                if (status == CoinApi.ResultCode.Success) {
                    // The event carries a single rewardAmount even when the batch held several
                    // records.
                    EventDispatcher.post(new CodeEvent(TimeBoxManager.this.config.rewardAmount));
                } else {
                    // On failure the whole batch returns to pending, and either login error logs
                    // the user out.
                    TimeBoxManager.this.pendingBoxRecords.addAll(TimeBoxManager.this.sendingBoxRecords);
                    if (status == CoinApi.ResultCode.HasLoginByOthers) {
                        UserCenterManager.getInstance().logout();
                    } else if (status == CoinApi.ResultCode.UserNoLogin) {
                        UserCenterManager.getInstance().logout();
                    }
                }
                // Clearing the sending list on every outcome is what lets the next call start a
                // new batch.
                TimeBoxManager.this.sendingBoxRecords.clear();
            }
        })) {
            this.sendingBoxRecords.addAll(this.pendingBoxRecords);
            this.pendingBoxRecords.clear();
        }
    }

    /**
     * Before initialize this reports the limit as reached, so no rewards are given without a
     * config; after that it compares today's box runs with config.dailyLimit.
     */
    public boolean isBoxLimitReached() {
        if (!isInitialized()) {
            return true;
        }
        return !DailyLimitedTasks.getInstance().canRun(buildDailyKey("drarino_ac_a_"), this.config.dailyLimit);
    }

    /**
     * Appending the account id keeps each user's daily counts apart on a shared device.
     */
    private static String buildDailyKey(String prefix) {
        return prefix + UserCenterManager.getInstance().getUserId();
    }

    /**
     * 500 ms before initialize; otherwise the touch interval in millis, e.g. 2000 with the default
     * 2 seconds.
     */
    public int getBoxIntervalMillis() {
        if (!isInitialized()) {
            return 500;
        }
        return this.config.intervalSeconds * 1000;
    }

    /**
     * Marks today's run under key plus category before uploading, so getKeyCount rises even when
     * the upload later fails. Always returns true.
     */
    public boolean addKeyRecord(String key, String category, final int amount) {
        refreshConfig();
        DailyLimitedTasks.getInstance().markDone(buildDailyKey("drarino_ac_c_" + key + category));
        this.pendingKeyRecords.add(new PendingRecord(key, category, amount));
        if (!this.pendingKeyRecords.isEmpty() && this.sendingKeyRecords.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            for (PendingRecord pendingRecord : this.pendingKeyRecords) {
                // Unlike the other upload kinds, these records also carry their key and category.
                arrayList.add(new CoinApi.TaskRecord(pendingRecord.requestId, pendingRecord.key, pendingRecord.category, pendingRecord.amount));
            }
            if (CoinApi.reportVideoAd(arrayList, new CoinApi.ResultCallback() {
                @Override
                public void onResult(CoinApi.ResultCode status) {
                    if (status == CoinApi.ResultCode.Success) {
                        // The event carries this call's amount, though the batch may also hold
                        // records retried from earlier calls.
                        EventDispatcher.post(new StatusEvent(amount));
                    } else {
                        TimeBoxManager.this.pendingKeyRecords.addAll(TimeBoxManager.this.sendingKeyRecords);
                        if (status == CoinApi.ResultCode.HasLoginByOthers) {
                            UserCenterManager.getInstance().logout();
                        } else if (status == CoinApi.ResultCode.UserNoLogin) {
                            UserCenterManager.getInstance().logout();
                        }
                    }
                    TimeBoxManager.this.sendingKeyRecords.clear();
                }
            })) {
                this.sendingKeyRecords.addAll(this.pendingKeyRecords);
                this.pendingKeyRecords.clear();
            }
        }
        return true;
    }

    /**
     * Reads the same daily key that addKeyRecord marks; it returns 0 before initialize.
     */
    public int getKeyCount(String key, String category) {
        if (!isInitialized()) {
            return 0;
        }
        return DailyLimitedTasks.getInstance().getRunCount(buildDailyKey("drarino_ac_c_" + key + category));
    }

    /**
     * Compares today's search runs with searchSettings.limit; before initialize it reports the
     * limit as reached.
     */
    public boolean isSearchLimitReached() {
        if (!isInitialized()) {
            return true;
        }
        return !DailyLimitedTasks.getInstance().canRun(buildDailyKey("drarino_ac_s_"), this.searchSettings.limit);
    }

    /**
     * Returns false only when today's search limit is already reached; otherwise it marks the run
     * before uploading and returns true.
     */
    public boolean submitSearchTask() {
        if (isSearchLimitReached()) {
            return false;
        }
        refreshConfig();
        DailyLimitedTasks.getInstance().markDone(buildDailyKey("drarino_ac_s_"));
        this.pendingSearchTasks.add(new PendingRecord(this.searchSettings.reward));
        if (!this.pendingSearchTasks.isEmpty() && this.sendingSearchTasks.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            for (PendingRecord pendingRecord : this.pendingSearchTasks) {
                arrayList.add(new CoinApi.TaskRecord(pendingRecord.requestId, pendingRecord.amount));
            }
            if (CoinApi.reportSearch(arrayList, new CoinApi.ResultCallback() {
                @Override
                public void onResult(CoinApi.ResultCode status) {
                    // Here only HasLoginByOthers logs the user out; UserNoLogin just puts the
                    // batch back in pending.
                    if (status != CoinApi.ResultCode.Success) {
                        TimeBoxManager.this.pendingSearchTasks.addAll(TimeBoxManager.this.sendingSearchTasks);
                        if (status == CoinApi.ResultCode.HasLoginByOthers) {
                            UserCenterManager.getInstance().logout();
                        }
                    } else {
                        // The check runs after this task was marked, so with a limit of 5 the
                        // fifth success shows the finish tip and earlier ones show the reward
                        // amount.
                        if (!TimeBoxManager.getInstance().isSearchLimitReached()) {
                            Toast.makeText(SystemUtil.getContext(), SystemUtil.getResources().getString(R.string.user_center_search_task_reward, Integer.valueOf(TimeBoxManager.this.searchSettings.reward)), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SystemUtil.getContext(), SystemUtil.getResources().getString(R.string.user_center_search_task_finish_tips), Toast.LENGTH_SHORT).show();
                        }
                        EventDispatcher.post(new CountEvent(TimeBoxManager.this.searchSettings.reward));
                    }
                    TimeBoxManager.this.sendingSearchTasks.clear();
                }
            })) {
                this.sendingSearchTasks.addAll(this.pendingSearchTasks);
                this.pendingSearchTasks.clear();
            }
        }
        return true;
    }

    /**
     * The box can be used only when both the top coin value and the cooldown are positive.
     */
    public boolean hasValidSettings() {
        CoinBoxSettings coinBoxSettings = this.coinBoxSettings;
        return coinBoxSettings != null && coinBoxSettings.maxCoin > 0 && this.coinBoxSettings.cooldownMinutes > 0;
    }

    /**
     * Seconds left in the cooldown, negative once it has passed. Example: 30 minutes is 1800 s,
     * and after 600 s have passed it returns 1200. A missing stored time first starts a new timer.
     */
    public long getBoxRemainingSeconds() {
        long lastTime = SettingsManager.getInstance().getLong(KEY_LAST_TIME);
        if (lastTime <= 0) {
            resetBoxTimer();
            lastTime = SettingsManager.getInstance().getLong(KEY_LAST_TIME);
        }
        return (this.coinBoxSettings.cooldownMinutes * 60) - ((System.currentTimeMillis() - lastTime) / 1000);
    }

    /**
     * Restarts the cooldown and draws the box's coins from minCoin up to, but not including,
     * maxCoin, since Math.random is below 1; e.g. 10 + (30 - 10) * 0.5 gives 20.
     */
    public void resetBoxTimer() {
        SettingsManager.getInstance().putLong(KEY_LAST_TIME, System.currentTimeMillis());
        SettingsManager.getInstance().putInt(KEY_CUR_COIN, this.coinBoxSettings.minCoin + ((int) ((this.coinBoxSettings.maxCoin - this.coinBoxSettings.minCoin) * Math.random())));
    }

    /**
     * A zero or missing stored coin draws a new value, which also restarts the cooldown timer.
     */
    public int getCurrentCoin() {
        if (SettingsManager.getInstance().getInt(KEY_CUR_COIN) <= 0) {
            resetBoxTimer();
        }
        return SettingsManager.getInstance().getInt(KEY_CUR_COIN);
    }

    public CoinBoxSettings getCoinBoxSettings() {
        return this.coinBoxSettings;
    }

    /**
     * Sends the queued claims as one batch and always returns true. When a batch is already in
     * flight the new record just waits in pendingClaims, and progressCallback is not called for
     * this call.
     */
    public boolean addClaimRecord(int amount, final ProgressCallback progressCallback) {
        refreshConfig();
        this.pendingClaims.add(new PendingRecord(amount));
        if (!this.pendingClaims.isEmpty() && this.sendingClaims.isEmpty()) {
            ArrayList arrayList = new ArrayList();
            int total = 0;
            Iterator<PendingRecord> it = this.pendingClaims.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                PendingRecord next = it.next();
                arrayList.add(new CoinApi.TaskRecord(next.requestId, next.amount));
                total += next.amount;
            }
            // Example: a retried claim of 20 and a new one of 15 make a total of 35, which the
            // success event reports.
            final int claimedTotal = total;
            if (CoinApi.reportTimeBox(arrayList, new CoinApi.ResultCallback() {
                @Override
                public void onResult(CoinApi.ResultCode status) {
                    if (status == CoinApi.ResultCode.Success) {
                        EventDispatcher.post(new ValueEvent(claimedTotal));
                        if (progressCallback != null) {
                            progressCallback.onSuccess();
                        }
                    } else {
                        TimeBoxManager.this.pendingClaims.addAll(TimeBoxManager.this.sendingClaims);
                        if (status == CoinApi.ResultCode.HasLoginByOthers) {
                            UserCenterManager.getInstance().logout();
                        }
                        if (progressCallback != null) {
                            progressCallback.onFailure();
                        }
                    }
                    TimeBoxManager.this.sendingClaims.clear();
                }
            })) {
                this.sendingClaims.addAll(this.pendingClaims);
                this.pendingClaims.clear();
            }
            return true;
        }
        return true;
    }

    /**
     * Maps each product to an ExchangeItem and passes value, text and extra through unchanged; on
     * Success with no products the list is null.
     */
    public void fetchExchangeList(final ExchangeCallback exchangeCallback) {
        CoinApi.getWithdrawProducts(new CoinApi.WithdrawProductsCallback() {
            @Override
            public void onWithdrawProducts(CoinApi.ResultCode status, int value, List<CoinApi.WithdrawProduct> list, String text, String extra) {
                if (exchangeCallback != null) {
                    ArrayList arrayList = null;
                    ResultCode resultCode = ResultCode.Failed;
                    switch (status) {
                        case Success:
                            if (list != null && list.size() > 0) {
                                arrayList = new ArrayList();
                                for (CoinApi.WithdrawProduct option : list) {
                                    arrayList.add(ExchangeItem.fromResponse(option));
                                }
                            }
                            resultCode = ResultCode.Success;
                            break;
                        case HasLoginByOthers:
                            resultCode = ResultCode.HasbeenLoginByOthers;
                            break;
                        case UserNoLogin:
                            resultCode = ResultCode.UserNotLogin;
                            break;
                        default:
                            break;
                    }
                    exchangeCallback.onExchangeResult(resultCode, value, arrayList, text, extra);
                }
            }
        });
    }

    /**
     * Returns without calling the callback when the user is not available or has no WeChat
     * nickname.
     */
    public void requestWithdraw(String productId, int vendor, final WithdrawCallback withdrawCallback) {
        if (!isAvailable() || TextUtils.isEmpty(UserCenterManager.getInstance().getWechatNickname())) {
            return;
        }
        CoinApi.withdraw(productId, vendor, new CoinApi.WithdrawCallback() {
            @Override
            public void onWithdraw(CoinApi.ResultCode status, String message) {
                if (withdrawCallback != null) {
                    ResultCode resultCode = ResultCode.Failed;
                    switch (status) {
                        case Success:
                            resultCode = ResultCode.Success;
                            break;
                        case HasLoginByOthers:
                            resultCode = ResultCode.HasbeenLoginByOthers;
                            break;
                        case UserNoLogin:
                            resultCode = ResultCode.UserNotLogin;
                            break;
                        case NoEnoughCoin:
                            resultCode = ResultCode.NoEnoughCoin;
                            break;
                        case HasReachOpWithdrawAmountLimit:
                            resultCode = ResultCode.HasReachOpWithdrawAmountLimit;
                            break;
                        case HasReachTodayWithdrawCountLimit:
                            resultCode = ResultCode.HasReachTodayWithdrawCountLimit;
                            break;
                        default:
                            break;
                    }
                    withdrawCallback.onWithdrawResult(resultCode, message);
                }
            }
        });
    }

    /**
     * findItemByType keys the daily counts by the constant name, while position() gives the
     * lower-case string.
     */
    public enum TaskType {
        TASK("task"),
        BOX("box"),
        CHECKIN("checkin");
        
        private String pos;

        TaskType(String position) {
            this.pos = position;
        }

        public String position() {
            return this.pos;
        }
    }

    /**
     * Reward rules for the news box. fetchTime is the start of the day when the server values
     * arrived, and 0 for the built-in defaults.
     */
    static class ConfigSnapshot {
        public String channel;
        public int dailyLimit;
        public long fetchTime;
        public int intervalSeconds;
        public int perKeyLimit;
        public int rewardAmount;
        public int threshold;

        /**
         * Both kinds start from the same defaults; the server values are written over them after
         * construction.
         */
        ConfigSnapshot(boolean useDefaults) {
            this.dailyLimit = 10;
            this.perKeyLimit = 9;
            this.intervalSeconds = 2;
            this.threshold = 15;
            this.rewardAmount = 15;
            this.channel = "tuijian";
            if (useDefaults) {
                return;
            }
            this.fetchTime = TimeSpan.getStartOfTodayMillis();
        }

        /**
         * True only on the same calendar day as the fetch, so a snapshot goes stale at the next
         * day's start.
         */
        private boolean isFresh() {
            return this.fetchTime == TimeSpan.getStartOfTodayMillis();
        }
    }

    /**
     * The defaults (10 to 30 coins, 30 minute cooldown) apply until refreshConfig replaces the
     * whole object.
     */
    public static class CoinBoxSettings {
        public int cooldownMinutes;
        public int maxCoin;
        public int minCoin;

        public CoinBoxSettings() {
            this.minCoin = 10;
            this.maxCoin = 30;
            this.cooldownMinutes = 30;
        }
    }

    /**
     * Seven default coin tiers for checkins, replaced by refreshConfig with the server's
     * checkinCoins list.
     */
    public static class RewardTable {
        List<Integer> tiers;

        public RewardTable() {
            ArrayList arrayList = new ArrayList(7);
            this.tiers = arrayList;
            arrayList.add(10);
            this.tiers.add(50);
            this.tiers.add(100);
            this.tiers.add(10);
            this.tiers.add(30);
            this.tiers.add(60);
            this.tiers.add(300);
        }
    }

    /**
     * Defaults of 5 searches a day at 50 coins each, used until the server values arrive.
     */
    public static class SearchTaskSettings {
        public int limit;
        public int reward;

        public SearchTaskSettings() {
            this.limit = 5;
            this.reward = 50;
        }
    }

    /**
     * One reward slot: key holds the slot id, threshold is its daily count and points its coins.
     */
    public static class TaskItem {
        public String icon;
        public String key;
        public int points;
        public int threshold;
        public String title;
    }

    /**
     * requestId is an md5 of a random UUID, fixed at creation, so a record resent after a failure
     * keeps its id.
     */
    static class PendingRecord {
        final int amount;
        final String category;
        final String key;
        final String requestId;

        private PendingRecord(int amount) {
            this.amount = amount;
            this.requestId = StringUtils.md5(UUID.randomUUID().toString());
            this.category = "";
            this.key = "";
        }

        private PendingRecord(String key, String category, int amount) {
            this.amount = amount;
            this.category = category;
            this.key = key;
            this.requestId = StringUtils.md5(UUID.randomUUID().toString());
        }
    }

    /**
     * Running credit for one hashed key in addKeyProgress; it is an inner class, so each instance
     * is tied to the manager.
     */
    class KeyCounter {
        public int count;

        private KeyCounter() {
            this.count = 0;
        }
    }

    public static class ExchangeItem {
        public int amount;
        public boolean enabled;
        public String name;
        public double rate;

        /**
         * name holds the product id and rate holds the cash amount, not a ratio.
         */
        private static ExchangeItem fromResponse(CoinApi.WithdrawProduct option) {
            ExchangeItem exchangeItem = new ExchangeItem();
            exchangeItem.name = option.productId;
            exchangeItem.amount = option.coinAmount;
            exchangeItem.rate = option.cashAmount;
            exchangeItem.enabled = option.showState;
            return exchangeItem;
        }
    }

    public interface CheckinCallback {
        void onCheckinResult(ResultCode resultCode, int i);
    }

    public interface ClaimCallback {
        void onClaimResult(ResultCode resultCode, ClaimResult claimResult);
    }

    public interface ExchangeCallback {
        void onExchangeResult(ResultCode resultCode, int i, List<ExchangeItem> list, String str, String str2);
    }

    /**
     * Called only by addClaimRecord, and only when that call started a send.
     */
    public interface ProgressCallback {
        void onFailure();

        void onSuccess();
    }

    public interface StatusCallback {
        void onStatusResult(ResultCode resultCode);
    }

    public interface TaskListCallback {
        void onTaskListResult(ResultCode resultCode, List<RewardEntry> list);
    }

    public interface WithdrawCallback {
        void onWithdrawResult(ResultCode resultCode, String message);
    }

    /**
     * Built only from coin info in fetchUserId.
     */
    public static class ClaimResult {
        public String account;
        public boolean claimed;
        public int coins;
        public int days;
        public int ratio;
        public int remainingLimit;
        public int todayCount;
        public int totalCoins;
        public int userId;
        public String message;
        public int balance;
        public int withdrawLimit;

        private static ClaimResult fromResponse(CoinApi.CoinInfo info) {
            ClaimResult claimResult = new ClaimResult();
            // Every reader (the user centre, wallet and withdraw pages, the script's getCoinNum)
            // takes userId as the coin balance and days as the coins to one yuan.
            claimResult.userId = info.coinAmount;
            // rate may be null, and unboxing null would throw, so null maps to 0.
            claimResult.days = info.rate == null ? 0 : info.rate;
            claimResult.coins = info.coinAmount;
            claimResult.balance = info.cashAmount;
            claimResult.todayCount = info.todayCoinAmount;
            claimResult.totalCoins = info.historyIncomeCoinTotal;
            claimResult.ratio = info.rate == null ? 0 : info.rate;
            claimResult.message = info.title;
            claimResult.account = info.inviteCode;
            claimResult.claimed = info.unused;
            return claimResult;
        }
    }

    public static class RewardEntry {
        public int amount;
        public String description;
        public String icon;
        public int progress;
        public String subtitle;
        public int total;
        public UserCenterTypes.TaskType type;
        public String name;
        public String url;

        /**
         * Fields keep the server values under other names: subtitle holds the status, icon the
         * status message and description the time.
         */
        private static RewardEntry fromResponse(CoinApi.IncomeRecord record) {
            RewardEntry rewardEntry = new RewardEntry();
            rewardEntry.type = record.type;
            rewardEntry.name = record.title;
            rewardEntry.amount = record.coinAmount;
            rewardEntry.total = record.cashAmount;
            rewardEntry.progress = record.flowAmount;
            rewardEntry.url = record.extra;
            rewardEntry.subtitle = record.status;
            rewardEntry.icon = record.statusMsg;
            rewardEntry.description = record.time;
            return rewardEntry;
        }
    }
}
