/*
 * Picks an ad strategy by name. A null or empty name gives AlwaysStrategy, and the two known names
 * give their own strategies. Any other name gives null, which callers must handle.
 */
package unnamed;

import android.text.TextUtils;

public class AdStrategyFactory {

    public static AdStrategy getStrategy(String name) {
        if (isBlank(name)) {
            return new AlwaysStrategy();
        } else if (name.equals(NoExposeStrategy.STRATEGY_NAME)) {
            return new NoExposeStrategy();
        } else if (name.equals(NoClickStrategy.STRATEGY_NAME)) {
            return new NoClickStrategy();
        } else {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        return TextUtils.isEmpty(s);
    }
}
