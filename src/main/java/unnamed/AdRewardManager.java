/*
 * Turns a reward request into an ad preload. For the given type it fetches the matching task item
 * from the TimeBoxManager singleton, builds an ad provider from the item's key, and preloads it
 * with the item's title, the type's position and the item's points. For the two keys it
 * recognises, it logs a request-ad stats event with that type's source and location; other keys
 * preload without logging. When the item is missing or has no title, a toast says no ad is
 * available.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

public class AdRewardManager {
    private static final String TAG = AdRewardManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads; with the private constructor, this is the only
     * instance, reached through getInstance.
     */
    private static final AdRewardManager INSTANCE = new AdRewardManager();

    private AdRewardManager() {
    }

    public static AdRewardManager getInstance() {
        return INSTANCE;
    }

    public void showReward(RewardType type) {
        // The three cases differ only in the task type and in the stats source and location; a
        // null type makes the switch throw a NullPointerException.
        switch (type) {
            case TASK: {
                TimeBoxManager.TaskItem item = TimeBoxManager.getInstance().findItemByType(TimeBoxManager.TaskType.TASK);
                // TextUtils.isEmpty treats null and zero-length titles alike, so either one goes
                // to the toast branch instead of a preload.
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    AdProviderFactory.create(item.key).preload(item.title, TimeBoxManager.TaskType.TASK.position(), item.points);
                    if (item.key.equals("kuaishou")) {
                        // The event is logged right after preload returns, with an empty string
                        // and -1 as its last two arguments.
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                    } else if (item.key.equals("toutiao")) {
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                    }
                } else {
                    showNoAdToast();
                }
                return;
            }
            case BOX: {
                TimeBoxManager.TaskItem item = TimeBoxManager.getInstance().findItemByType(TimeBoxManager.TaskType.BOX);
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    AdProviderFactory.create(item.key).preload(item.title, TimeBoxManager.TaskType.BOX.position(), item.points);
                    if (item.key.equals("kuaishou")) {
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                    } else if (item.key.equals("toutiao")) {
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                    }
                } else {
                    showNoAdToast();
                }
                return;
            }
            case CHECKIN: {
                TimeBoxManager.TaskItem item = TimeBoxManager.getInstance().findItemByType(TimeBoxManager.TaskType.CHECKIN);
                if (item != null && !TextUtils.isEmpty(item.title)) {
                    AdProviderFactory.create(item.key).preload(item.title, TimeBoxManager.TaskType.CHECKIN.position(), item.points);
                    if (item.key.equals("kuaishou")) {
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                    } else if (item.key.equals("toutiao")) {
                        DrarinoStatsReporter.logEvent(new AdStatsEvent(AdStatsEvent.AdEventType.REQUEST_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                    }
                } else {
                    showNoAdToast();
                }
                return;
            }
        }
    }

    private void showNoAdToast() {
        // Uses the application context, so the toast does not depend on any activity being alive.
        final ConvertToast toast = new ConvertToast(SystemUtil.getApplicationContext(), "暂无广告可看");
        toast.show();
    }

    public enum RewardType {
        TASK,
        BOX,
        CHECKIN
    }
}
