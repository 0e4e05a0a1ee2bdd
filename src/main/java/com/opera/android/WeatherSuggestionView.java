/*
 * Fills a weather suggestion row from a `WeatherSuggestion`: city title, air quality, current,
 * minimum and maximum temperatures, data source, and an icon loaded with Glide. `bind` stores the
 * listener and the cast item. `getItem` and `getTitleView` then hand that item and the `city_name`
 * view to the `HighlightableSuggestionView` base class. A click anywhere on the row reports the
 * stored weather item to the listener, if one is set.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import unnamed.HighlightableSuggestionView;
import unnamed.JsonSuggestionItem;
import com.opera.android.autocomplete.Suggestion;
import unnamed.WeatherSuggestion;

public class WeatherSuggestionView extends HighlightableSuggestionView implements View.OnClickListener {
    public WeatherSuggestionView(Context context) {
        super(context);
        this.context = context;
    }

    public WeatherSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public WeatherSuggestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    private Suggestion.SuggestionClickListener listener;
    protected WeatherSuggestion weather;
    Context context;

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, Suggestion item, boolean isInQuery) {
        this.listener = listener;
        // The cast requires a `WeatherSuggestion`; any other `Suggestion` type throws
        // `ClassCastException` here, before any view is touched.
        this.weather = (WeatherSuggestion) item;

        bindTitle();

        setTextAt(R.id.air_quality_description, weather.getAqiDesc());
        setTextAt(R.id.air_quality, weather.getAqi());
        String temp = weather.getTemp();
        // The current and maximum temperatures go through format strings with the raw value as the
        // argument, while the minimum is shown exactly as given.
        setTextAt(R.id.current_temperature, getResources().getString(R.string.weather_suggestion_degree, temp));
        setTextAt(R.id.temperature_min, weather.getTempMin());
        String temp_max = weather.getTempMax();
        setTextAt(R.id.temperature_max, getResources().getString(R.string.weather_suggestion_centigrade, temp_max));

        bindDescription(R.id.weather_suggestion_datasource);

        ImageView iv = (ImageView) findViewById(R.id.weather_icon);
        // Layouts without a `weather_icon` view skip loading. The same drawable serves as
        // placeholder and error image, so a failed load keeps showing it.
        if (iv != null) {
            Glide.with(getContext())
                    .load(weather.getImgUrl())
                    .placeholder(R.drawable.weather_image_loading)
                    .error(R.drawable.weather_image_loading)
                    .into(iv);
        }

        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSuggestionClick(weather);
        }
    }

    @Override
    public JsonSuggestionItem getItem() {
        return weather;
    }

    @Override
    public TextView getTitleView() {
        return (TextView) findViewById(R.id.city_name);
    }
}
