/*
 * Defines usage action kinds, each carrying a fixed integer type code, alongside static fields for
 * pending click and redirect arrays, an enabled flag and a lock object.
 */
package unnamed;

import org.json.JSONArray;

public class UsageTracker {
	public static enum UsageAction {
		CLICK(1),
		REDIRECT(2),
		INPUT(3);

		private final Integer mType;
		UsageAction(Integer type) {
			mType = type;
		}

		public Integer getType() {
			return mType;
		}
	};

	private static boolean enabled;

	private static JSONArray pendingClicks = new JSONArray();
	private static JSONArray pendingRedirects = new JSONArray();

	private static boolean initialized = false;

	private static final Object lock = new Object();
	
}
