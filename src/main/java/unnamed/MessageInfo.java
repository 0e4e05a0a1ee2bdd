/*
 * Read-only view of one message entry: enabled flag, display fields, counts and string extras.
 */
package unnamed;

import java.util.Map;

public interface MessageInfo {
	boolean isEnabled();

	String getTitle();

	int getType();

	String getUrl();

	int getCount();

	int getCoin();

	String getMessage();

	String getIcon();

	Map<String, String> getExtras();
}
