/*
 * Fetches weather JSON over HTTP for a city supplied by a subclass and passes each successful
 * response first to every registered listener, then to onDataReceived. All fetches run fetchTask
 * on this instance's single-thread scheduled executor, at once through start, requestWeather or
 * fetchIfMissing, or hourly. The static scheduled flag lets the first start() across instances set
 * up the hourly repeat. Failures are only logged. Subclasses supply the city, the AQI labels and
 * the handling of received data.
 */
package com.opera.android.leftscreen;

import android.text.TextUtils;

import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.MathUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONObject;

import unnamed.LeftScreenStorage;
import unnamed.UrlBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

public abstract class WeatherFetcher {
    // whether the hourly refresh has already been scheduled
    public static volatile boolean scheduled = false;

    public interface Listener {
        void onWeatherData(JSONObject json);
    }

    /**
     * Upper bounds of the six AQI bands; getAqiDescription maps a value to a band index and then
     * to a label.
     */
    private static final int[] qualityLevels = {50, 100, 150, 200, 300, 500};
    private final ResponseHandlerInterface responseHandler =
            new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    UrlBuilder.log("request succeed in LeftScreenWeatherView, statusCode = " + statusCode
                            + ", response = " + response);
                    // Listeners are notified before the subclass hook onDataReceived.
                    for (Listener l : listeners) {
                        l.onWeatherData(response);
                    }
                    onDataReceived(response);
                }

                @Override
                public void onFailure(
                        int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    UrlBuilder.log("request failed in LeftScreenWeatherView, statusCode = " + statusCode
                            + ", response = " + response + ", throwable = " + throwable);
                }
            };
    private final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            HttpRequester.get(buildUrl(), responseHandler);
        }
    };

    private Set<Listener> listeners = new HashSet<Listener>();
    /**
     * One thread runs every fetch, so immediate and scheduled requests never overlap.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public void requestWeather() {
        scheduler.execute(fetchTask);
    }

	/* package */void fetchIfMissing() {
        // Skips the request when the stored "weatherData" value is non-empty.
        if (TextUtils.isEmpty(LeftScreenStorage.getInstance().getValue("weatherData"))) {
            scheduler.execute(fetchTask);
        }
    }

    public void start() {
        scheduler.execute(fetchTask);
        if (!scheduled) {
            scheduleRefresh();
            scheduled = true;
        }
    }

    private void scheduleRefresh() {
        // Aims the first repeat at minute 3 of the next hour: at minute 20 the delay is 60-20+3 =
        // 43; at minutes 0 to 3 it is a full 60. Seconds are ignored.
        int now = Calendar.getInstance().get(Calendar.MINUTE);
        int delay = now > 3 ? 60 - now + 3 : 60;
        scheduler.scheduleAtFixedRate(fetchTask, delay, 60, TimeUnit.MINUTES);
    }

    public void addListener(Listener listener) {
        // Null is rejected up front; a listener added twice is kept once by the HashSet.
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null!");
        }
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private String buildUrl() {
        return UrlBuilder.buildUrl("http://api.weather-service.example/weather/v2", "city", getCity());
    }

    public String getAqiDescription(int aqi) {
        // Clamped into 50..500, so 10 maps to index 0 and 900 to index 5. Example: 120 first fits
        // under 150, giving index 2.
        aqi = MathUtils.clampInt(qualityLevels[0], aqi, qualityLevels[qualityLevels.length - 1]);
        for (int i = 0; i < qualityLevels.length; ++i) {
            if (aqi <= qualityLevels[i]) {
                return getQualityLabel(i);
            }
        }
        return getQualityLabel(qualityLevels.length);
    }

    protected abstract String getCity();

    /**
     * Receives band indexes from getAqiDescription.
     */
    protected abstract String getQualityLabel(int index);

    protected abstract void onDataReceived(JSONObject json);
}
