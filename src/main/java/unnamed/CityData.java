/*
 * Loads the city catalogue from a JSON string resource, sorts it by pinyin, and maps stored city
 * names to display names and weather search URLs. A single shared WeatherFetcherImpl saves each
 * weather result and its city in LeftScreenStorage, and reads that city back for later requests.
 * Every call to getAllCities or findDisplayName parses the resource again. All resource lookups go
 * through SystemUtil's application context.
 */
package unnamed;

import android.content.res.Resources;
import android.text.TextUtils;

import com.opera.android.leftscreen.WeatherFetcher;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityData {

    /**
     * Created when the class loads. Its constructor reads the AQI description array, so
     * SystemUtil's context must already be usable by then.
     */
    private static final WeatherFetcher weatherFetcher = new WeatherFetcherImpl();

    public static class CityInfo {
        public String name;
        public String pinyin;
        public String baiduName;

        public CityInfo(String name, String pinyin, String baiduName) {
            this.name = name;
            this.pinyin = pinyin;
            this.baiduName = baiduName;
        }

        public CityInfo() {
        }

        public String getName() {
            return this.name;
        }

        /**
         * Prefers baiduName and falls back to name when baiduName is null or empty; for example,
         * name "X" with baiduName "" gives "X".
         */
        public String getDisplayName() {
            return TextUtils.isEmpty(baiduName) ? name : baiduName;
        }

        public String getPinyin() {
            return this.pinyin;
        }
    }

    /**
     * Each entry needs "name" and "pinyin", while "baiduCityName" defaults to "". A JSONException
     * stops parsing but keeps the cities read so far, and they are still sorted and returned.
     */
    public static ArrayList<CityInfo> getAllCities() {
        ArrayList<CityInfo> cityList = new ArrayList<CityInfo>();

        try {
            JSONArray citiesArray = new JSONArray(getResources().getString(R.string.citys));
            for (int i = 0; i < citiesArray.length(); i++) {
                JSONObject city = citiesArray.getJSONObject(i);
                String name = city.getString("name");
                String pinyin = city.getString("pinyin");
                String baiduName = city.optString("baiduCityName", "");
                cityList.add(new CityInfo(name, pinyin, baiduName));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // Compares pinyin with plain String.compareTo, so the order is case-sensitive and
        // uppercase letters sort before lowercase ones.
        Collections.sort(cityList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                CityInfo city1 = (CityInfo) o1;
                CityInfo city2 = (CityInfo) o2;
                return city1.getPinyin().compareTo(city2.getPinyin());
            }
        });
        return cityList;
    }
    public static WeatherFetcher getWeatherFetcher() {
        return weatherFetcher;
    }

    /**
     * Searches the freshly parsed list by exact name; a name with no match is returned unchanged.
     */
    public static String findDisplayName(String cityName) {
        ArrayList<CityInfo> allCities = CityData.getAllCities();
        for (int i = 0; i < allCities.size(); i++) {
            CityInfo city = allCities.get(i);
            if (city.getName().equals(cityName)) {
                return city.getDisplayName();
            }
        }

        return cityName;
    }

    /**
     * Joins the display name and the localized weather word, then URL-encodes them as the query
     * word; if encoding fails, the query holds only the weather word, unencoded.
     */
    public static String buildWeatherSearchUrl(String cityName) {
        String localType = getResources().getString(R.string.weather);
        String result;
        try {
            cityName = findDisplayName(cityName);
            result = "http://m.baidu.com/from=1019950r/s?word=" + URLEncoder.encode(cityName + localType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = "http://m.baidu.com/from=1019950r/s?word=" + localType;
        }
        return result;
    }

    private static Resources getResources() {
        return SystemUtil.getContext().getResources();
    }

    public static String getWeatherUrl() {
        return "http://m.baidu.com/from=1019950r/s?word=" + getResources().getString(R.string.weather);
    }

    static class WeatherFetcherImpl extends WeatherFetcher {
        private final String[] levelDescriptions;

        private WeatherFetcherImpl() {
            this.levelDescriptions = getResources().getStringArray(R.array.aqi_desc_levels);
        }

        /**
         * Stores the city and the whole result JSON together in one commit; if "city" is missing,
         * getString throws first and nothing is stored.
         */
        @Override
        public void onDataReceived(JSONObject result) {
            try {
                LeftScreenStorage.getInstance().putValues("city", result.getString("city"),
                        "weatherData", result.toString())
                        .commit();
            } catch (JSONException e) {
                OpLog.logException(e);
            }
        }

        /**
         * Returns "" instead of null when no city has been saved.
         */
        @Override
        public String getCity() {
            String city = LeftScreenStorage.getInstance().getValue("city");
            return city == null ? "" : city;
        }

        /**
         * Uses quality directly as an index into aqi_desc_levels, so it must lie within that
         * array's bounds.
         */
        @Override
        public String getQualityLabel(int quality) {
            return this.levelDescriptions[quality];
        }
    }
}
