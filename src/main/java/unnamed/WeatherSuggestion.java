/*
 * Weather suggestion whose title is the city, with getters for air quality, current, maximum and
 * minimum temperature, and an image URL, each read as a string from its JSON key.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class WeatherSuggestion extends JsonSuggestionItem {

    public WeatherSuggestion(String data, int priority) {
        super(data, priority);
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.WEATHER_SUGGESTION;
    }

    @Override
    public String getTitle() {
        // Reads "city" in place of the base class's "title" key.
        return getJsonString("city");
    }

    public String getAqi() {
        return getJsonString("aqi");
    }

    public String getAqiDesc() {
        return getJsonString("aqi_desc");
    }

    public String getTemp() {
        return getJsonString("temp");
    }

    public String getTempMax() {
        return getJsonString("temp_max");
    }

    public String getTempMin() {
        return getJsonString("temp_min");
    }

    public String getImgUrl() {
        return getJsonString("img_url");
    }
}
