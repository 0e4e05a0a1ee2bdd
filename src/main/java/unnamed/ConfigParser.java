/*
 * Callback that turns a keyed JSON content object into a T, with help from a Converter.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public interface ConfigParser<T> {
    T parse(Gson gson, String key, JsonObject content, Converter creator);
}
