/*
 * Produces a JSONObject form of an object, as used for click reports.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson();
}
