/*
 * Watches the system clipboard from a service and, when a new short or non-ASCII text clip
 * appears, adds a bottom overlay window that offers to open the text as a URL or run a web search
 * for it in the browser activity. The clip listener passes each clip through shouldSearch, show
 * and refreshResult. refreshResult may call startSearch, whose response handler leads to
 * handleResponse, and every outcome ends in setState, which drives the result views. Timeout and
 * auto-hide are Runnables posted on rootView. A second overlay holds the two toggles, and dismiss
 * removes both windows.
 */
package unnamed;

import com.opera.android.custom_views.ToggleSwitch;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.OperaStartActivity;
import com.opera.android.ongoing.HardwareKeyDetectRelativeLayout;
import com.opera.android.ongoing.HomeWatcher;
import com.opera.android.ongoing.WeatherAndSearchService;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestHandle;

/**
 * One object handles clicks, outside touches, hardware keys, Home presses and toggle changes. Most
 * of these handlers end in dismiss, showBar, hideBar or refreshResult.
 */
public class ClipboardSearchBar implements ToggleSwitch.Listener, View.OnClickListener,
        View.OnTouchListener, HardwareKeyDetectRelativeLayout.KeyEventListener, HomeWatcher.OnHomeKeyListener {

    /**
     * Supplies the system services, strings and preferences, and is told to disable clipboard
     * search and stop when the feature is switched off.
     */
    private final WeatherAndSearchService service;
    private WindowManager windowManager;
    private ClipboardManager clipboardManager;
    private HomeWatcher homeWatcher;

    private TextView resultView;
    private ViewGroup resultContainer;
    private TextView titleView;
    private View stateView;
    private TextView pronunciationView;
    private TextView searchTextLabel;

    private View rootView;
    private View preferenceView;
    /**
     * barShown and preferenceShown guard show/dismiss and showBar/hideBar, so each window is added
     * or removed at most once per pair of calls.
     */
    private boolean barShown;
    private boolean preferenceShown;

    /**
     * Non-null exactly while registered with the clipboard manager; registerClipListener and
     * unregisterClipListener use null as the registration flag.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    private ToggleSwitch mobileNetworkSwitch;
    private ToggleSwitch clipboardSearchSwitch;
    /**
     * enabled is set to true on every construction and is not read from prefs, while
     * mobileNetworkEnabled is loaded from prefs.
     */
    private boolean mobileNetworkEnabled;
    private boolean enabled;

    private SharedPreferences prefs;
    private View urlResultView;

    /**
     * IN_PROGRESS while a request is pending, SUCCESS or FAIL after a parsed response, ERROR after
     * a network failure or the timeout, and NONE when no lookup is shown.
     */
    enum State {
        NONE,
        IN_PROGRESS,
        FAIL,
        SUCCESS,
        ERROR
    }
    /**
     * Starts as null, so the first setState(State.NONE) in initViews does not match the current
     * state and runs the NONE branch.
     */
    private State state;
    /**
     * Posted for 8000 ms each time the state becomes IN_PROGRESS. If no response arrives first,
     * ERROR clears responseHandler, so a late reply fails isCurrent and is dropped.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            setState(State.ERROR);
        }
    };

    /**
     * Posted by scheduleAutoHide to close the bar after 5000 ms when no result area is shown.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    /**
     * Identifies the request whose callbacks may still change the views. Every setState other than
     * IN_PROGRESS sets it to null, so replies from replaced or abandoned requests are ignored.
     */
    private JsonHttpResponseHandler responseHandler;
    /**
     * Held weakly so cancelPending can cancel the last request while its handle is still
     * reachable.
     */
    private WeakReference<RequestHandle> pendingRequest;
    /**
     * Overrides sendRequest to put 8000 ms connection and socket timeouts on each request's params
     * before handing it to the library, matching the length of timeoutRunnable.
     */
    private final AsyncHttpClient searchClient = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
                HttpUriRequest request, String contentType, ResponseHandlerInterface responseHandler,
                Context context) {
            HttpParams params = request.getParams();
            HttpHandler.setConnectionTimeout(params, 8000);
            HttpHandler.setSocketTimeout(params, 8000);
            request.setParams(params);
            return super.sendRequest(client, httpContext, request, contentType, responseHandler, context);
        }
    };

    /**
     * Last accepted clip, trimmed. It is compared with new clips to detect repeats and is used as
     * the title, the label text and the search text.
     */
    private String clipText;
    /**
     * Recomputed on each accepted clip and sent to the browser by launchBrowser.
     */
    private boolean invokeByDrarino;

    /**
     * All setup happens here, including registering the clipboard listener, so clips are watched
     * from construction until reset.
     */
    public ClipboardSearchBar(WeatherAndSearchService service) {
        this.service = service;
        initViews();
    }

    private void initViews() {
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        clipboardManager = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        registerClipListener();
        homeWatcher = new HomeWatcher(service);
        homeWatcher.setListener(this);

        LayoutInflater inflater = (LayoutInflater) service
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view becomes the root of its own overlay window
        // through WindowManager.
        rootView = inflater.inflate(R.layout.clipboard_search_bar, null);
        rootView.setOnTouchListener(this);
        ((HardwareKeyDetectRelativeLayout) rootView).setKeyEventListener(this);
        rootView.findViewById(R.id.close).setOnClickListener(this);
        resultView = (TextView) rootView.findViewById(R.id.search_result);
        urlResultView = rootView.findViewById(R.id.url_search_result);
        titleView = (TextView) rootView.findViewById(R.id.search_title);
        stateView = rootView.findViewById(R.id.search_result_state_view);
        pronunciationView = (TextView) rootView.findViewById(R.id.translation_pronu);
        resultContainer = (ViewGroup) rootView.findViewById(R.id.search_result_container);
        resultContainer.setOnClickListener(this);
        searchTextLabel = (TextView) rootView.findViewById(R.id.search_text_label);
        rootView.findViewById(R.id.search_text_label_field).setOnClickListener(this);
        rootView.findViewById(R.id.clipboard_search_preference).setOnClickListener(this);

        inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferenceView = inflater.inflate(R.layout.clipboard_search_preference_view, null);
        ((HardwareKeyDetectRelativeLayout) preferenceView).setKeyEventListener(this);
        preferenceView.findViewById(R.id.preference_back).setOnClickListener(this);
        clipboardSearchSwitch = (ToggleSwitch) preferenceView
                .findViewById(R.id.enable_use_clipboard_search);
        clipboardSearchSwitch.setListener(this);
        mobileNetworkSwitch = (ToggleSwitch) preferenceView
                .findViewById(R.id.enable_use_mobile_network);
        mobileNetworkSwitch.setListener(this);

        // Private preference file that holds only the mobile-network flag; the enabled flag goes
        // to SettingsManager instead.
        prefs = service.getSharedPreferences("clipboard_search_setting", Context.MODE_PRIVATE);
        enabled = true;
        mobileNetworkEnabled = prefs.getBoolean("clipboard_search_mobile_network_enabled", false);
        // Must follow the flag assignments so the switches show the loaded values.
        syncSwitches();

        // Hides the progress and result views before the bar is first shown.
        setState(State.NONE);
    }

    /**
     * Dismisses the bar, drops the request handle, cancels all requests tied to the service
     * context, clears the state, and stops watching the clipboard. registerClipListener is called
     * only from initViews, so nothing in this class starts watching again afterwards.
     */
    public void reset() {
        dismiss();
        pendingRequest = null;
        searchClient.cancelRequests(service, true);
        setState(State.NONE);
        unregisterClipListener();
    }

    public boolean isEnabled2() {
        return enabled;
    }

    /**
     * Rejects empty or null text, trimmed ASCII text longer than 20 characters, and a repeat of
     * the current clip when the top package is in excludedPackages. For example, "hello world" (11
     * ASCII chars) passes, a 25-char ASCII string is rejected, and non-ASCII text of any length
     * passes.
     */
    private boolean shouldSearch(CharSequence text, String topPkg) {
        boolean shouldSearch = !TextUtils.isEmpty(text);
        if (shouldSearch) {
            String trimmed = text.toString().trim();
            if (StringUtils.isAscii(trimmed) && trimmed.length() > 20) {
                return false;
            }
            // A repeated copy is ignored only for the listed packages. A repeat from any other app
            // shows the bar again.
            if (trimmed.equals(clipText) && !TextUtils.isEmpty(topPkg)) {
                for (String pkg : excludedPackages) {
                    if (pkg.equals(topPkg)) {
                        return false;
                    }
                }
            }
        }
        return shouldSearch;
    }

    private static final String[] excludedPackages = {
            "com.UCMobile"
    };

    /**
     * Asks for at most one running task and returns the package of its top activity, or null when
     * the list is empty.
     */
    private String getTopPackage() {
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);
        if (appList.size() > 0) {
            ActivityManager.RunningTaskInfo app = appList.get(0);
            return app.topActivity.getPackageName();
        }
        return null;
    }

    private void registerClipListener() {
        // Prevents a second listener from being created and added while one is registered.
        if (clipListener == null) {
            clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    // While the feature is off, a clip change does nothing except dismiss a
                    // visible bar.
                    if (enabled) {
                        ClipData clip = clipboardManager.getPrimaryClip();
                        // Only the first item is read. getText returns null for non-text items,
                        // and shouldSearch treats null as empty.
                        if (clip != null && clip.getItemCount() > 0) {
                            CharSequence text = clip.getItemAt(0).getText();
                            String topPkg = getTopPackage();
                            if (shouldSearch(text, topPkg)) {
                                // True when the top package is one of the four listed names. The
                                // flag travels to the browser as the invokeByDrarino extra.
                                invokeByDrarino = "com.drarino.browser".equals(topPkg)
                                        || "com.drarino.browser.beta".equals(topPkg)
                                        || "com.drarino.mini.android".equals(topPkg)
                                        || "com.drarino.mini.android.beta".equals(topPkg);
                                String trimmed = text.toString().trim();
                                // show returns at once if the bar is already visible, so a run of
                                // copies keeps a single window.
                                show();
                                // Compared before clipText is overwritten, so refreshResult knows
                                // whether the lookup must restart.
                                boolean textChanged = !trimmed.equals(clipText);
                                clipText = trimmed;
                                refreshResult(textChanged);
                            }
                        }
                    } else {
                        dismiss();
                    }
                }
            };
            clipboardManager.addPrimaryClipChangedListener(clipListener);
        }
    }

    /**
     * Decides whether the result area is shown and whether a new lookup starts. For example,
     * copying the same text again while in SUCCESS with search allowed keeps the current result
     * and sends nothing. With search not allowed, changed text resets to NONE.
     */
    private void refreshResult(boolean textChanged) {
        String query = normalizeText(clipText);
        boolean search = canSearchNow() && !TextUtils.isEmpty(query);
        // NONE, FAIL and ERROR count as changed, so a repeated clip in these states retries
        // instead of leaving a stale or empty result.
        textChanged = textChanged || state == State.NONE || state == State.FAIL || state == State.ERROR;

        setResultVisible(search);
        updateLabels(search);

        if (search && textChanged) {
            startSearch(query);
        } else {
            if (textChanged) {
                setState(State.NONE);
            }
        }

        // Called on every refresh so the 5000 ms timer restarts from the latest copy.
        scheduleAutoHide();
    }

    /**
     * For URL clips with search allowed, shows a larger full-width "click to open" label without
     * the quote mark. Without search, it shows a smaller label that embeds the clip text. Non-URL
     * clips get the search label and icons. The title shows the clip in every case.
     */
    private void updateLabels(boolean search) {
        ViewGroup.LayoutParams params = searchTextLabel.getLayoutParams();
        if (UrlUtils.isUrl(clipText)) {
            if (search) {
                searchTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                searchTextLabel.setText(R.string.click_to_open);
                rootView.findViewById(R.id.search_text_label_quot).setVisibility(View.GONE);
                params.width = LayoutParams.MATCH_PARENT;
            } else {
                searchTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                searchTextLabel.setText(Html.fromHtml(searchTextLabel.getContext().getString(
                        R.string.click_to_open_without_result, clipText)));
                rootView.findViewById(R.id.search_text_label_quot).setVisibility(View.VISIBLE);
                params.width = LayoutParams.WRAP_CONTENT;
            }
            searchTextLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            titleView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.clipboard_search_icon_url, 0, 0, 0);
        } else {
            searchTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            searchTextLabel.setText(Html.fromHtml(searchTextLabel.getContext().getString(
                    R.string.click_to_search, clipText)));
            rootView.findViewById(R.id.search_text_label_quot).setVisibility(View.VISIBLE);
            searchTextLabel.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.clipboard_search_icon_search, 0, 0, 0);
            titleView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.clipboard_search_icon_translate, 0, 0, 0);
            params.width = LayoutParams.WRAP_CONTENT;
        }
        // The params object was changed in place, and setting it again makes the width change take
        // effect.
        searchTextLabel.setLayoutParams(params);
        titleView.setText(clipText);
    }

    private void unregisterClipListener() {
        if (clipListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipListener);
            clipListener = null;
        }
    }

    /**
     * The mobile-network switch is greyed out while clipboard search is off, but its stored value
     * is kept.
     */
    private void syncSwitches() {
        clipboardSearchSwitch.setOn(enabled);
        mobileNetworkSwitch.setOn(mobileNetworkEnabled);
        mobileNetworkSwitch.setEnabled(enabled);
    }

    /**
     * apply writes the preference asynchronously. Both flags are saved on every toggle, whichever
     * switch changed.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("clipboard_search_mobile_network_enabled", mobileNetworkEnabled);
        editor.apply();
        SettingsManager.getInstance().setClipboardSearchEnabled(enabled);
    }

    /**
     * True on Wi-Fi, or on mobile data only when the mobile-network toggle allows it.
     */
    private boolean canSearchNow() {
        return (mobileNetworkEnabled && DeviceInfoUtils.isMobileNetwork(service))
                || DeviceInfoUtils.isWifiConnected(service);
    }

    /**
     * The separator follows the container, so no divider is left when the result area is gone.
     */
    private void setResultVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        resultContainer.setVisibility(visibility);
        rootView.findViewById(R.id.separator).setVisibility(visibility);
    }

    /**
     * Existing callbacks are removed first so repeated calls do not stack timers. While the result
     * area is visible, no timer is set and the bar stays until the user acts.
     */
    private void scheduleAutoHide() {
        rootView.removeCallbacks(dismissRunnable);
        if (resultContainer.getVisibility() != View.VISIBLE) {
            rootView.postDelayed(dismissRunnable, 5000);
        }
    }

    /**
     * Adds the preference panel as a second overlay without an animation and cancels auto-hide so
     * the bar is not dismissed underneath it. After 100 ms the bar's own area is made INVISIBLE.
     */
    private void showBar() {
        if (preferenceShown) {
            return;
        }

        rootView.removeCallbacks(dismissRunnable);
        WindowManager.LayoutParams params = createLayoutParams();
        params.windowAnimations = 0;
        ViewUtils.addView(windowManager, preferenceView, params);

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.clipboard_search_bar_area).setVisibility(View.INVISIBLE);
            }
        }, 100);

        preferenceShown = true;
    }

    /**
     * Removes the preference window and re-arms auto-hide. With animation false, from the back
     * button or Back key, it also restores the bar area that showBar hid. dismiss passes true
     * because the whole bar is closing.
     */
    private void hideBar(boolean animation) {
        if (!preferenceShown) {
            return;
        }

        // Reads the params of the window that is already attached, so the animation style is set
        // on the live layout.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)(preferenceView.getLayoutParams());

        if (animation) {
            params.windowAnimations = R.style.ClipboardSearchBarAnimation;
            ViewUtils.removeView(windowManager, preferenceView);
        } else {
            rootView.findViewById(R.id.clipboard_search_bar_area).setVisibility(View.VISIBLE);
        }

        ViewUtils.removeView(windowManager, preferenceView);
        preferenceShown = false;

        scheduleAutoHide();
    }

    /*package*/ void dismiss() {
        // No-op when the bar is hidden, so the many triggers (close, Back, Home, outside touch,
        // timer) can all call it freely.
        if (!barShown) {
            return;
        }

        // The preference panel is closed first so no orphan overlay remains after the bar's window
        // is removed.
        hideBar(true);

        rootView.removeCallbacks(dismissRunnable);

        ViewUtils.removeView(windowManager, rootView);
        homeWatcher.stopWatch();
        barShown = false;

        // Turning the toggle off takes effect here: the service is told to disable clipboard
        // search and stop if idle only once the bar goes away.
        if (!enabled) {
            this.service.disableClipboardSearch();
            this.service.stopSelfIfIdle();
        }
    }

    /*package*/ void show() {
        // Resets the bar area to VISIBLE because showBar may have left it INVISIBLE. The window is
        // then added with the slide animation style and Home watching starts.
        if (barShown) {
            return;
        }

        rootView.findViewById(R.id.clipboard_search_bar_area).setVisibility(View.VISIBLE);
        final WindowManager.LayoutParams params = createLayoutParams();
        params.windowAnimations = R.style.ClipboardSearchBarAnimation;
        ViewUtils.addView(windowManager, rootView, params);
        homeWatcher.startWatch();
        barShown = true;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        // NOT_TOUCH_MODAL lets touches outside the bar reach the app below, and
        // WATCH_OUTSIDE_TOUCH delivers them as ACTION_OUTSIDE to onTouch, which dismisses.
        // FLAG_NOT_FOCUSABLE is absent, so the window can take key focus for the Back key.
        int flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                | LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission and API level 26 or
        // later.
        int type = LayoutParams.TYPE_APPLICATION_OVERLAY;

        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.WRAP_CONTENT;

        int format = PixelFormat.TRANSLUCENT;

        final WindowManager.LayoutParams params = new LayoutParams(width, height, type, flags, format);
        params.gravity = Gravity.BOTTOM;
        // With bottom gravity, this lifts the window by 10% of the screen height above the bottom
        // edge.
        params.verticalMargin = 0.1f;

        return params;
    }

    /*package*/ void setState(State newState) {
        // Setting the same state again does nothing, except IN_PROGRESS, which re-posts the
        // 8000 ms timeout so a new search gets its own full timer.
        if (state == newState && newState != State.IN_PROGRESS) {
            return;
        }
        // Every state except IN_PROGRESS clears responseHandler and the timeout, so callbacks from
        // only one request at a time can change the views.
        state = newState;

        switch (state) {
            // Shows the spinner and progress text, blocks taps on the container while loading, and
            // clears any earlier text and URL results.
            case IN_PROGRESS:
                rootView.removeCallbacks(timeoutRunnable);
                rootView.postDelayed(timeoutRunnable, 8000);

                pronunciationView.setText("");
                pronunciationView.setVisibility(View.INVISIBLE);
                resultContainer.setClickable(false);
                stateView.setVisibility(View.VISIBLE);
                stateView.findViewById(R.id.search_progress_spinner).setVisibility(View.VISIBLE);
                ((TextView) stateView.findViewById(R.id.search_result_state_title))
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                ((TextView) stateView.findViewById(R.id.search_result_state_title))
                        .setText(R.string.search_in_progress);

                clearResult();
                clearUrlResult();
                break;
            // Only hides the state view here; handleResponse has already filled the result text
            // and pronunciation. The pronunciation line is shown only when that text is non-empty.
            case SUCCESS:
                responseHandler = null;

                rootView.removeCallbacks(timeoutRunnable);

                resultContainer.setClickable(true);
                stateView.setVisibility(View.GONE);
                pronunciationView.setVisibility(TextUtils.isEmpty(pronunciationView.getText())
                        ? View.GONE : View.VISIBLE);
                break;
            // Shows the raw clip text as the result. A tap then finds no Result tag and runs a web
            // search for the text.
            case FAIL:
                responseHandler = null;

                rootView.removeCallbacks(timeoutRunnable);

                pronunciationView.setText("");
                pronunciationView.setVisibility(View.GONE);
                resultContainer.setClickable(true);
                stateView.setVisibility(View.GONE);
                resultView.setText(clipText);
                resultView.setVisibility(View.VISIBLE);

                clearUrlResult();
                break;
            // Shows a reload icon with retry text. A tap calls refreshResult(false), which treats
            // ERROR as changed and starts the lookup again.
            case ERROR:
                responseHandler = null;

                rootView.removeCallbacks(timeoutRunnable);

                pronunciationView.setText("");
                pronunciationView.setVisibility(View.INVISIBLE);
                resultContainer.setClickable(true);
                stateView.setVisibility(View.VISIBLE);
                stateView.findViewById(R.id.search_progress_spinner).setVisibility(View.GONE);
                ((TextView) stateView.findViewById(R.id.search_result_state_title))
                        .setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.clipboard_search_reload, 0, 0, 0);
                ((TextView) stateView.findViewById(R.id.search_result_state_title))
                        .setText(Html.fromHtml(service.getString(R.string.clipboard_search_again)));

                clearResult();
                clearUrlResult();
                break;
            // Idle: nothing is clickable and the result, URL and state views are all hidden.
            case NONE:
                responseHandler = null;

                rootView.removeCallbacks(timeoutRunnable);

                pronunciationView.setText("");
                pronunciationView.setVisibility(View.INVISIBLE);
                resultContainer.setClickable(false);
                stateView.setVisibility(View.GONE);

                clearResult();
                clearUrlResult();
                break;
        }
    }

    private void clearResult() {
        resultView.setText("");
        // INVISIBLE, unlike GONE, keeps the view's layout space.
        resultView.setVisibility(View.INVISIBLE);
    }

    private void clearUrlResult() {
        TextView title = (TextView) urlResultView.findViewById(R.id.url_search_result_title);
        title.setText(null);

        ImageView favIcon = (ImageView) urlResultView.findViewById(R.id.url_search_result_fav_icon);
        favIcon.setImageDrawable(null);
        favIcon.setVisibility(View.GONE);

        urlResultView.setVisibility(View.INVISIBLE);
    }

    /**
     * Stored as the container's tag after a successful response. It pairs the response type (for
     * translations, the subtype) with the URL a tap should open.
     */
    static class Result {
        String type;
        String url;
        private Result(String type, String url) {
            this.type = type;
            this.url = url;
        }
    }

    /*package*/ void handleResponse(JSONObject json) {
        String type = json.optString("type");
        boolean success = false;
        String url = null;
        String pronu = null;

        if ("translation".equals(type)) {
            JSONObject result = json.optJSONObject("result");
            if (result != null) {
                JSONArray array = result.optJSONArray("results");
                if (array != null && array.length() > 0) {
                    JSONObject result2 = array.optJSONObject(0);
                    if (result2 != null) {
                        // type is replaced by the subtype, so Result.type ends up as "dict",
                        // "translation" or another subtype string for toSourceTag.
                        type = result2.optString("subtype");
                        StringBuilder sb = new StringBuilder();
                        // Example: parts
                        // [{part:"n.",means:["apple","fruit"]},{part:"v.",means:["eat"]}] builds
                        // "n.\tapple; fruit; \nv.\teat; ". The newline is added only after a part
                        // that produced a meaning and is not the last part.
                        if  ("dict".equals(type)) {
                            JSONArray parts = result2.optJSONArray("parts");
                            for (int i = 0; parts != null && i < parts.length(); ++i) {
                                JSONObject part = parts.optJSONObject(i);
                                boolean added = false;
                                if (part != null) {
                                    String p = part.optString("part");
                                    if (!TextUtils.isEmpty(p)) {
                                        sb.append(p).append("\t");
                                    }
                                    JSONArray means = part.optJSONArray("means");
                                    for (int j = 0; means != null && j < means.length(); ++j) {
                                        String s = means.optString(j);
                                        if (!TextUtils.isEmpty(s)) {
                                            sb.append(s).append("; ");
                                            added = true;
                                            success = true;
                                        }
                                    }
                                }
                                if (added) {
                                    if (i != parts.length() - 1) {
                                        sb.append("\n");
                                    }
                                }
                            }

                            // Each pronunciation is formatted through its own string resource,
                            // with a space after the first. If both are empty, pronu is "" and
                            // SUCCESS hides the pronunciation line.
                            String am = result2.optString("am");
                            String en = result2.optString("en");
                            if (!TextUtils.isEmpty(am)) {
                                am = service.getResources().getString(R.string.am_pronunciation, am) + " ";
                            } else {
                                am = "";
                            }
                            if (!TextUtils.isEmpty(en)) {
                                en = service.getResources().getString(R.string.en_pronunciation, en);
                            } else {
                                en = "";
                            }
                            pronu = am + en;
                        } else if ("translation".equals(type)) {
                            // optString returns "" for a missing element, so any non-empty array
                            // marks success. For example, ["a","b"] becomes "a\nb".
                            JSONArray trans = result2.optJSONArray("translation");
                            if (trans != null) {
                                for (int i = 0; i < trans.length(); ++i) {
                                    String s = trans.optString(i);
                                    if (s != null) {
                                        sb.append(s);
                                        if (i != trans.length() - 1) {
                                            sb.append("\n");
                                        }
                                        success = true;
                                    }
                                }
                            }
                        }
                        // The URL is read even when nothing was parsed, but it is used only when
                        // success builds a Result.
                        url = result2.optString("url");
                        if (success) {
                            resultView.setText(sb.toString());
                            // For the translation subtype pronu is still null, which leaves the
                            // pronunciation empty and hidden by SUCCESS.
                            pronunciationView.setText(pronu);
                            resultView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else if ("url".equals(type)) {
            JSONObject result = json.optJSONObject("result");
            if (result != null) {
                JSONArray array = result.optJSONArray("results");
                if (array != null && array.length() > 0 && array.optJSONObject(0) != null) {
                    JSONObject result2 = array.optJSONObject(0);
                    String title = result2.optString("title");
                    // The title decides success for URL results, so a favicon without a title
                    // gives FAIL.
                    if (!TextUtils.isEmpty(title)) {
                        TextView titleView = (TextView) urlResultView.findViewById(R.id.url_search_result_title);
                        titleView.setText(Html.fromHtml(service.getString(R.string.clipboard_url_title, title)));
                        urlResultView.setVisibility(View.VISIBLE);

                        if (result2.has("favicon")) {
                            // decodeByteArray returns null when the bytes are not an image, and
                            // the icon then stays hidden.
                            Bitmap icon = decodeIcon(result2.optString("favicon"));
                            if (icon != null) {
                                ImageView fav = (ImageView) urlResultView.findViewById(R.id.url_search_result_fav_icon);
                                fav.setImageBitmap(icon);
                                fav.setVisibility(View.VISIBLE);
                            }
                        }

                        success = true;
                    }
                    url = result2.optString("url");
                }
            }
        }

        resultContainer.setTag(success ? new Result(type, url) : null);
        setState(success ? State.SUCCESS : State.FAIL);
    }

    private Bitmap decodeIcon(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    // Always empty, so refreshResult never starts a network search.
    private String normalizeText(CharSequence text) {
        return "";
    }

    /**
     * Hashes a fixed prefix joined to the text. A null result from the hash call becomes "", so
     * the hash parameter is always added.
     */
    private String computeHash(String text) {
        String sign = StringUtils.md5("YOUR_HASH_SALT" + text);
        return sign == null ? "" : sign;
    }

    /**
     * Uri.Builder encodes the text as a single path segment, then adds the hash and version=2. For
     * example, "cat" gives .../search/cat?hash=<hash of prefix+"cat">&version=2.
     */
    private String buildSearchUrl(String text) {
        Uri.Builder builder = Uri.parse("http://search-service.example/search").buildUpon();
        builder.appendPath(text);
        builder.appendQueryParameter("hash", computeHash(text));
        builder.appendQueryParameter("version", "2");
        return builder.build().toString();
    }

    /*package*/ void cancelPending() {
        // Cancels with interruption allowed. The reference is cleared either way, so a second call
        // does nothing.
        if (pendingRequest != null) {
            RequestHandle pending = pendingRequest.get();
            if (pending != null) {
                pending.cancel(true);
            }
            pendingRequest = null;
        }
    }

    /**
     * Creates a new handler for each lookup and makes it current before sending. The previous
     * request is cancelled, and any callbacks it still delivers fail isCurrent because
     * responseHandler already points to the new handler. IN_PROGRESS is set last and starts the
     * 8000 ms timeout.
     */
    private void startSearch(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        responseHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                pendingRequest = null;
                // Only the latest handler may change the views; replies to replaced or abandoned
                // requests are dropped.
                if (isCurrent()) {
                    handleResponse(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                handleFailure(statusCode, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                handleFailure(statusCode, throwable);
            }

            // Both failure overloads lead here, for JSON and non-JSON error bodies alike, and show
            // the retry state.
            private void handleFailure(int statusCode, Throwable throwable) {
                pendingRequest = null;
                if (isCurrent()) {
                    setState(State.ERROR);
                }
            }

            private boolean isCurrent() {
                // Reference comparison with the field, which setState clears on every non-progress
                // state.
                return responseHandler == this;
            }
        };

        cancelPending();
        RequestHandle handle = searchClient.get(service,
                buildSearchUrl(text), responseHandler);
        // Kept weakly, so a handle the library has already released is not held here.
        pendingRequest = new WeakReference<RequestHandle>(handle);
        setState(State.IN_PROGRESS);
    }

    /**
     * Opens the URL in the browser activity. NEW_TASK is needed because the intent is started from
     * a service context. An empty URL does nothing.
     */
    private void launchBrowser(String url, String src) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), service,
                OperaStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IntentHandler.setType(intent, IntentHandler.LaunchType.CLIPBOARD_SEARCH);
        // src is the event tag from toSourceTag or searchCurrentText.
        intent.putExtra("launchBrowserIntent", src);
        intent.putExtra("invokeByDrarino", invokeByDrarino);
        service.startActivity(intent);
    }

    /**
     * Maps the result type to an event tag. For example, "dict" gives "GlobWord", and any unknown
     * or empty type gives "GlobOther".
     */
    private String toSourceTag(String type) {
        return "dict".equals(type) ? "GlobWord" :
                "translation".equals(type) ? "GlobTrans" :
                        "url".equals(type) ? "GlobURL" : "GlobOther";
    }

    /**
     * A URL clip is opened as it is. Other text is encoded into a fixed search-page URL; for
     * example, "hi there" becomes word=hi%20there.
     */
    private void searchCurrentText() {
        String url;
        String eventValue;
        if (UrlUtils.isUrl(clipText)) {
            url = clipText;
            eventValue = "GlobURL";
        } else {
            url = String.format("http://m.baidu.com/s?from=YOUR_PARTNER_ID&bd_page_type=1&word=%s",
                    Uri.encode(clipText));
            eventValue = "GlobOther";
        }
        launchBrowser(url, eventValue);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
            case R.id.search_result_container:
                // On SUCCESS or FAIL, a tagged result with a URL opens that URL. Otherwise the
                // clip text is opened or searched. Both paths close the bar.
                if (state == State.SUCCESS || state == State.FAIL) {
                    Object tag = resultContainer.getTag();
                    if (tag != null) {
                        Result result = (Result) tag;
                        if (!TextUtils.isEmpty(result.url)) {
                            launchBrowser(result.url, toSourceTag(result.type));
                            dismiss();
                            break;
                        }
                    }
                    searchCurrentText();
                    dismiss();
                } else if (state == State.ERROR) {
                    // Retry: ERROR counts as changed text, so a new lookup starts if one is
                    // allowed.
                    refreshResult(false);
                }
                break;
            case R.id.clipboard_search_preference:
                showBar();
                break;
            case R.id.preference_back:
                hideBar(false);
                break;
            case R.id.search_text_label_field:
                searchCurrentText();
                dismiss();
                break;
        }
    }

    @Override
    public boolean onKeyEvent(View v, KeyEvent event) {
        // Acts on key-up only and returns true to consume the key. Back closes the preference
        // panel first and the bar on a second press. Menu and Search close everything.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (preferenceShown) {
                    hideBar(false);
                } else {
                    dismiss();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH) {
                dismiss();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. Returning false leaves
        // touches inside the bar for its children.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
        }
        return false;
    }

    @Override
    public void onHomePressed() {
        // Home presses, short or long, close the bar. The watcher runs only between show and
        // dismiss.
        dismiss();
    }

    @Override
    public void onHomeLongPressed() {
        dismiss();
    }

    @Override
    public void onToggled(ToggleSwitch toggleSwitch) {
        switch (toggleSwitch.getId()) {
            case R.id.enable_use_clipboard_search:
                enabled = toggleSwitch.isOn();
                // Logs the new setting as an on/off value under a fixed event name.
                EventStore.addRecord(EventLogger.Scope.UI, false,
                        "GlobSearchSetting", EventLogger.toOnOff(enabled));
                if (!enabled) {
                    final Toast toast = Toast.makeText(service,
                            R.string.clipboard_search_disable_toast_message,
                            Toast.LENGTH_SHORT);
                    // When the toast has a view, a second line is appended to it. -2 is
                    // WRAP_CONTENT for both width and height.
                    LinearLayout contentView = (LinearLayout) toast.getView();

                    TextView detailView = new TextView(service);
                    detailView.setText(Html.fromHtml(searchTextLabel.getContext().getString(
                            R.string.clipboard_search_disable_toast_detail)));
                    // The detail line is added only when the toast has a default view to attach it
                    // to.
                    if (contentView != null) {
                        contentView.addView(detailView, -2, -2);
                    }

                    toast.show();
                }
                break;
            case R.id.enable_use_mobile_network:
                mobileNetworkEnabled = toggleSwitch.isOn();
                break;
        }
        syncSwitches();
        savePreferences();
    }
}
