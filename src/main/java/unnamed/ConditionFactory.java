/*
 * Turns a ConditionType and an optional threshold into a Condition that callers poll through
 * isSatisfied. Threshold types keep the value and compare it with a counter on the main activity
 * using >=, and return false while there is no activity. WIFI_ONLY and NEVER ignore the value and
 * each hand out one shared instance, created on first request.
 */
package unnamed;

import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

public class ConditionFactory {

    /**
     * The value must be a Long for both up-time types and WIFI_OR_SESSION_UP_TIME, and an Integer
     * for PAGE_NAVIGATED, or the cast throws ClassCastException; a null type throws
     * NullPointerException at the switch.
     */
    public static Condition create(ConditionType type, Object value) {
        switch (type) {
            case SESSION_UP_TIME:
                return new SessionUpTimeCondition((Long) value);
            case TOTAL_UP_TIME:
                return new TotalUpTimeCondition((Long) value);
            case PAGE_NAVIGATED:
                return new PageNavigatedCondition((Integer) value);
            case WIFI_ONLY:
                if (wifiOnlyCondition == null) {
                    wifiOnlyCondition = new WifiOnlyCondition();
                }
                return wifiOnlyCondition;
            case WIFI_OR_SESSION_UP_TIME:
                return new WifiOrSessionUpTimeCondition((Long) value);
            case NEVER:
                if (neverCondition == null) {
                    neverCondition = new NeverCondition();
                }
                return neverCondition;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Suits WIFI_ONLY and NEVER. Threshold types built this way hold null, which throws
     * NullPointerException on unboxing once an activity is present.
     */
    public static Condition create(ConditionType type) {
        return create(type, null);
    }

    /**
     * Kept and reused after the first request, since these conditions hold no state.
     */
    private static Condition wifiOnlyCondition;
    private static Condition neverCondition;

    static class WifiOnlyCondition implements Condition {
        @Override
        public boolean isSatisfied() {
            return DeviceInfoUtils.isWifiConnected(SystemUtil.getContext());
        }
    }

    static class NeverCondition implements Condition {
        @Override
        public boolean isSatisfied() {
            return false;
        }
    }

    static class WifiOrSessionUpTimeCondition extends ThresholdCondition<Long> {
        WifiOrSessionUpTimeCondition(Long value) {
            super(value);
        }

        @Override
        public boolean isSatisfied() {
            // A Wi-Fi connection alone satisfies the condition; otherwise the session up-time
            // check decides.
            if (DeviceInfoUtils.isWifiConnected(SystemUtil.getContext())) {
                return true;
            }
            OperaMainActivity activity = SystemUtil.getMainActivity();
            // Equality counts: with value 60 and a session up time of 60 the check passes.
            return activity != null && activity.getSessionUpTime() >= value;
        }
    }

    static class SessionUpTimeCondition extends ThresholdCondition<Long> {
        SessionUpTimeCondition(Long value) {
            super(value);
        }

        @Override
        public boolean isSatisfied() {
            OperaMainActivity activity = SystemUtil.getMainActivity();
            return activity != null && activity.getSessionUpTime() >= value;
        }
    }

    static class TotalUpTimeCondition extends ThresholdCondition<Long> {
        TotalUpTimeCondition(Long value) {
            super(value);
        }

        @Override
        public boolean isSatisfied() {
            OperaMainActivity activity = SystemUtil.getMainActivity();
            return activity != null && activity.getTotalUpTime() >= value;
        }
    }

    static class PageNavigatedCondition extends ThresholdCondition<Integer> {
        PageNavigatedCondition(Integer value) {
            super(value);
        }

        @Override
        public boolean isSatisfied() {
            OperaMainActivity activity = SystemUtil.getMainActivity();
            return activity != null && activity.getPageNavigated() >= value;
        }
    }

    public enum ConditionType {
        SESSION_UP_TIME,
        TOTAL_UP_TIME,
        PAGE_NAVIGATED,
        WIFI_ONLY,
        WIFI_OR_SESSION_UP_TIME,
        NEVER
    }

    abstract static class ThresholdCondition<T> implements Condition {
        protected T value;

        ThresholdCondition(T value) {
            this.value = value;
        }
    }
}
