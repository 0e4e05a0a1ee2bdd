/*
 * Shows current weather on a start-page panel: the temperature as digit images, the city and
 * description, an air-quality badge and an icon. It also shows a user-center entry with a reward
 * countdown. Once inflated, the view registers with the shared WeatherFetcher and starts it, and
 * each JSON response reaches updateWeather through onWeatherData, which replaces the no-data
 * placeholder with the weather views. While attached, an EventHandler on the main dispatcher group
 * reacts to night-mode, city, network, login and tab events; detaching unregisters it, drops the
 * fetcher listener and stops the entry animation and the single shared countdown timer.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AddContainerRequest;
import unnamed.BrowserController;
import unnamed.CityChangedEvent;
import unnamed.CityData;
import unnamed.CitySelectFragment;
import unnamed.GotoFunctionEvent;
import unnamed.HttpUtils;
import unnamed.LoginStateEvent;
import unnamed.NetworkState;
import unnamed.NightModeState;
import unnamed.PageEvent;
import unnamed.RewardBoxDialog;
import unnamed.RewardClaimedEvent;
import unnamed.Subscribe;
import unnamed.TabActiveEvent;
import unnamed.TimeBoxManager;
import unnamed.TitleContentDialog;
import unnamed.UserCenterManager;

class LeftScreenWeatherView extends NightModeRelativeLayout implements View.OnClickListener,
        WeatherFetcher.Listener {
    // from w_t_0 to w_t_9
    private int[] tempDrawables = new int[]{R.drawable.w_t_0, R.drawable.w_t_1, R.drawable.w_t_2,
            R.drawable.w_t_3, R.drawable.w_t_4, R.drawable.w_t_5, R.drawable.w_t_6,
            R.drawable.w_t_7, R.drawable.w_t_8, R.drawable.w_t_9};
    /**
     * Tens digit, ones digit and minus sign of the temperature; setTemperature sets all three
     * together.
     */
    private ImageView tempHighImage;
    private ImageView tempLowImage;
    private ImageView tempNegativeImage;
    private TextView cityAndDescView;
    private TextView qualityView;
    private TextView qualityDescView;
    private ImageView weatherIcon;
    /**
     * Search URL for the shown city; when null or empty, a click falls back to
     * CityData.getWeatherUrl().
     */
    private String cityUrl;
    /**
     * Last parsed index, -1 when absent or unparsable; kept so a night-mode change can recolor the
     * badge without new data.
     */
    private int aqi;
    /**
     * Shared fetcher from CityData; this view is one of its listeners.
     */
    private final WeatherFetcher fetcher = CityData.getWeatherFetcher();
    private final EventHandler eventHandler = new EventHandler();

    private View tempContainer;
    private View noDataView;
    private View pmContainer;

    private ImageView userCenterEntryImage;
    private TextView userCenterEntryTimer;
    /**
     * At most one countdown runs: setCountdown cancels the previous one and
     * stopUserCenterAnimation cancels and clears it.
     */
    private CountDownTimer timer = null;

    /**
     * Kept as a separate object so the same instance is registered on attach and unregistered on
     * detach.
     */
    class EventHandler {
        private EventHandler() {}

        @Subscribe
        public void onNightModeChanged(NightModeState event) {
            refreshQualityColor(event.enabled);
        }

        @Subscribe
        public void onCityChanged(CityChangedEvent event) {
            cityAndDescView.setText(event.cityName);
            // The URL is updated at once so a click targets the new city before the fetch answers;
            // requestWeather fetches even if data is stored, unlike refresh.
            cityUrl = CityData.buildWeatherSearchUrl(event.cityName);
            fetcher.requestWeather();
        }

        @Subscribe
        public void onNetworkStateChanged(final NetworkState event) {
            // Only a reconnect triggers refresh, and refresh fetches only when no weather data is
            // stored.
            if(event.connected) {
                refresh();
            }
        }

        @Subscribe
        public void onTaskChanged(final LoginStateEvent event) {
            updateUserCenterEntry();
        }

        @Subscribe
        public void onStartPageChanged(final TabActiveEvent event) {
            // The entry is refreshed only while the main activity is showing the start page.
            if (SystemUtil.getMainActivity().isOnStartPage()) {
                updateUserCenterEntry();
            }
        }
    }

    public LeftScreenWeatherView(Context context) {
        super(context);
    }

    public LeftScreenWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tempContainer = findViewById(R.id.weather_temp_container);
        noDataView = findViewById(R.id.weather_no_data);
        pmContainer = findViewById(R.id.weather_pm_container);
        tempHighImage = (ImageView) findViewById(R.id.weather_temp_h);
        tempLowImage = (ImageView) findViewById(R.id.weather_temp_l);
        tempNegativeImage = (ImageView) findViewById(R.id.weather_temp_neg);
        cityAndDescView = (TextView) findViewById(R.id.weather_city_and_desc);
        cityAndDescView.setOnClickListener(this);
        qualityView = (TextView) findViewById(R.id.weather_quality);
        qualityView.setOnClickListener(this);
        qualityDescView = (TextView) findViewById(R.id.weather_quality_desc);
        weatherIcon = (ImageView) findViewById(R.id.weather_icon);
        weatherIcon.setOnClickListener(this);
        this.userCenterEntryImage = (ImageView) this.findViewById(R.id.user_center_entry_img);
        this.userCenterEntryTimer = (TextView) this.findViewById(R.id.user_center_entry_timer);
        this.findViewById(R.id.user_center_entry).setOnClickListener(this);
        showNoData();
        fetcher.addListener(this);
        fetcher.start();
        setOnClickListener(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
        // Also added in onFinishInflate; listeners is a HashSet, so a second add keeps one entry,
        // and this re-registers after a detach.
        fetcher.addListener(this);
        updateUserCenterEntry();
    }

    @Override
    protected void onDetachedFromWindow() {
        fetcher.removeListener(this);
        EventDispatcher.unregister(eventHandler);
        stopUserCenterAnimation();
        super.onDetachedFromWindow();
    }

    void refresh() {
        fetcher.fetchIfMissing();
    }

    @Override
    public void onWeatherData(JSONObject json) {
        updateWeather(json);
    }

    /**
     * Shows up to two digits: maxShown is 10*10-1 = 99. Example: -7 shows the minus sign, ten 0
     * hides the tens image, ones is 7; 123 is capped to 99. The cast to long keeps Math.abs from
     * overflowing on Integer.MIN_VALUE.
     */
    private void setTemperature(int temp) {
        int visibility = temp >= 0 ? View.GONE : View.VISIBLE;
        tempNegativeImage.setVisibility(visibility);
        int maxShown = tempDrawables.length * 10 - 1;
        int shown = (int) Math.min(Math.abs((long) temp), maxShown);
        int ten = shown / 10;
        int one = shown % 10;
        if (ten > 0) {
            tempHighImage.setVisibility(View.VISIBLE);
            tempHighImage.setImageResource(tempDrawables[ten]);
        } else {
            tempHighImage.setVisibility(View.GONE);
        }
        tempLowImage.setImageResource(tempDrawables[one]);
    }

    /**
     * temp, city, weather and img are required: a missing one throws JSONException before
     * showWeatherViews, so the panel keeps its previous state; aqi is optional and optString gives
     * an empty string when absent.
     */
    private void updateWeather(JSONObject json) {
        try {
            int temp = json.getInt("temp");
            String city = json.getString("city");
            String desc = json.getString("weather");
            String aqiStr = json.optString("aqi");
            String imageName = json.getString("img");
            showWeatherViews();
            setTemperature(temp);
            cityAndDescView.setText(city + "  " + desc);
            cityUrl = CityData.buildWeatherSearchUrl(city);
            // -1 marks no AQI; below, it switches the badge to the no-data text and hides the
            // description.
            aqi = DrarinoUtils.parseIntOrDefault(aqiStr, -1);
            if (aqi < 0) {
                qualityView.setText(getResources().getString(
                        R.string.leftscreen_weather_view_no_aqi_data));
                qualityDescView.setVisibility(View.INVISIBLE);
            } else {
                qualityView.setText(aqiStr);
                qualityDescView.setVisibility(View.VISIBLE);
                qualityDescView.setText(fetcher.getAqiDescription(aqi));
            }
            updateQualityColor(aqi,
                    SettingsManager.getInstance().isNightMode());
            // The img value names a drawable in the main activity's package and is resolved by
            // name at runtime.
            int identifier = getResources().getIdentifier(imageName, "drawable",
                    SystemUtil.getMainActivity().getPackageName());
            weatherIcon.setImageResource(identifier);
        } catch (JSONException e) {
            OpLog.error(e);
        }
    }

    /**
     * Chooses one of eight color pairs by AQI band: negative (no data), 0-50, 51-100, 101-150,
     * 151-200, 201-300, 301-500 and above 500, taking the night-mode value when asked. Example:
     * 120 fails aqi < 101 and passes aqi < 151. It changes the color of the badge's own
     * background, so that background must be a GradientDrawable.
     */
    private void updateQualityColor(int aqi, boolean isNightMode) {
        GradientDrawable bg = (GradientDrawable) qualityView.getBackground();
        int color;
        if (aqi < 0) {
            color = isNightMode ? 0x40bababa : 0xffbababa;
        } else if (aqi < 51) {
            color = isNightMode ? 0xff144412 : 0xff72d96e;
        } else if (aqi < 101) {
            color = isNightMode ? 0xff364200 : 0xffacce11;
        } else if (aqi < 151) {
            color = isNightMode ? 0xff584300 : 0xffffca1e;
        } else if (aqi < 201) {
            color = isNightMode ? 0xff733f00 : 0xffff9515;
        } else if (aqi < 301) {
            color = isNightMode ? 0xff751c22 : 0xffe34c56;
        } else if (aqi <= 500) {
            color = isNightMode ? 0xff66087f : 0xff9f1f72;
        } else {
            color = isNightMode ? 0xff4b0094 : 0xff570847;
        }
        bg.setColor(color);
    }

    void refreshQualityColor(boolean isNightMode) {
        updateQualityColor(aqi, isNightMode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weather_city_and_desc:
            case R.id.weather_quality:
                AddContainerRequest request =
                        new AddContainerRequest(new CitySelectFragment());
                request.setContainerName("leftscreen_weather_selectcity_fragment");
                EventDispatcher.post(request);
                break;
            case R.id.user_center_entry:
                onUserCenterEntryClick();
                break;
            default:
                DrarinoStatsReporter.report(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.weather_search,
                        GotoFunctionEvent.GotoWhere.home));
                // 有cityUrl，用cityUrl，否则用默认的
                SystemUtil.getMainActivity().onGo(TextUtils.isEmpty(cityUrl) ? CityData.getWeatherUrl() : cityUrl,
                        BrowserController.OpenSource.UiLink);
        }
    }

    /**
     * Checks in order: not logged in opens the user center page; no valid box settings opens the
     * task page; a box still cooling shows a dialog with the cooldown (minutes passed with 60 as
     * divisor), app label and max coin; only a ready box is claimed.
     */
    private void onUserCenterEntryClick() {
        if (!UserCenterManager.getInstance().isLoggedIn()) {
            EventDispatcher.post(new PageEvent(PageEvent.PageSource.USERCENTER_PAGE));
            return;
        }

        if (!TimeBoxManager.getInstance().hasValidSettings()) {
            EventDispatcher.post(new PageEvent(PageEvent.PageSource.TASK_PAGE));
            return;
        }

        long remaining = TimeBoxManager.getInstance().getBoxRemainingSeconds();
        if (remaining > 0) {
            TitleContentDialog alert = new TitleContentDialog(this.getContext());
            TimeBoxManager.CoinBoxSettings settings = TimeBoxManager.getInstance().getCoinBoxSettings();
            String cooldown = HttpUtils.formatRatioOneDecimal(settings.cooldownMinutes, 60);
            String content = this.getContext().getString(R.string.user_center_time_box_task_alert_content,
                    cooldown, DeviceInfoUtils.getAppLabel(this.getContext()), settings.maxCoin);
            alert.setContent(content).show();
            return;
        }

        // Captured before the asynchronous claim so the dialog shows the same amount that was
        // submitted.
        final int coins = TimeBoxManager.getInstance().getCurrentCoin();

        TimeBoxManager.getInstance().addClaimRecord(coins, new TimeBoxManager.ProgressCallback() {
            @Override
            public void onSuccess() {
                RewardBoxDialog rewardBox = new RewardBoxDialog(getContext());
                rewardBox.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The box timer is reset only once the reward dialog is dismissed, and the
                        // entry is then refreshed to restart its countdown.
                        TimeBoxManager.getInstance().resetBoxTimer();
                        updateUserCenterEntry();
                    }
                });
                rewardBox.setRewardAmount(coins).show();

                EventDispatcher.post(new RewardClaimedEvent());
            }

            @Override
            public void onFailure() {
                Toast.makeText(getContext(), R.string.user_center_time_box_task_failed,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hidden without valid box settings; zero or negative seconds shows the claim prompt at 10sp;
     * otherwise it shows a 14sp countdown updated every second. Example: 125 seconds creates a
     * 125000 ms timer whose first tick shows about 125 seconds.
     */
    private void setCountdown(final TextView view, final long seconds, final CountdownCallback callback) {
        if (!TimeBoxManager.getInstance().hasValidSettings()) {
            view.setVisibility(INVISIBLE);
            return;
        }
        view.setVisibility(VISIBLE);

        if (seconds <= 0) {
            view.setText(R.string.user_center_time_box_task_click);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            return;
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);

        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(seconds * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                view.setText(HttpUtils.formatDuration((int) (millisUntilFinished / 1000)));
            }

            @Override
            public void onFinish() {
                // The callback may be null, as updateUserCenterEntry passes.
                CountdownCallback finishCallback = callback;
                if (finishCallback != null) {
                    finishCallback.onCountdownFinished();
                }
                view.setText(R.string.user_center_time_box_task_click);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
            }
        };
        timer.start();
    }

    private void showWeatherViews() {
        tempContainer.setVisibility(VISIBLE);
        noDataView.setVisibility(GONE);
        cityAndDescView.setVisibility(VISIBLE);
        pmContainer.setVisibility(VISIBLE);
    }

    private void showNoData() {
        tempContainer.setVisibility(GONE);
        noDataView.setVisibility(VISIBLE);
        cityAndDescView.setVisibility(GONE);
        pmContainer.setVisibility(GONE);
        weatherIcon.setImageResource(R.drawable.w_no_data);
    }

    private void updateUserCenterEntry() {
        // Loads the animation from resources on each call and starts it if it is not running, then
        // restarts the countdown from the box's remaining seconds.
        AnimationDrawable drawable = (AnimationDrawable) this.userCenterEntryImage.getContext().getResources().getDrawable(R.drawable.user_center_startpage_entry_drawable);
        if (drawable != null) {
            this.userCenterEntryImage.setImageDrawable(drawable);
            if (!drawable.isRunning()) {
                drawable.start();
            }
        }

        long seconds = TimeBoxManager.getInstance().getBoxRemainingSeconds();
        setCountdown(this.userCenterEntryTimer, seconds, null);
    }

    private void stopUserCenterAnimation() {
        // Stops whatever drawable the entry image holds, and clears the timer so a later
        // setCountdown starts fresh.
        AnimationDrawable drawable = (AnimationDrawable) this.userCenterEntryImage.getDrawable();
        if (drawable != null) {
            drawable.stop();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Run when a countdown reaches zero, before the view switches to the claim prompt.
     */
    interface CountdownCallback {
        void onCountdownFinished();
    }
}
