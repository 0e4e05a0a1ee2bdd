/*
 * Fetches app-store suggestions for typed text from a suggest server and hands them to the
 * provider that asked. A provider calls search on the shared instance, which stores the query and
 * starts an AppstoreHandler. The handler builds a GET URL from the query plus device, carrier and
 * search-engine details, reading device data through the context given to setContext, and runs it
 * through HttpHandler with itself as listener. A reply is parsed and dropped unless its echoed
 * query still equals the manager's latest one; the resulting suggestions and any back-off are
 * posted to the main thread.
 */
package com.opera.android.appstore;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.autocomplete.AppstoreSuggestion;
import com.opera.android.autocomplete.AppstoreSuggestionProvider;
import com.opera.android.autocomplete.Suggestion.Origin;
import com.opera.android.autocomplete.Suggestion.ScoreThreshold;
import com.opera.android.browser.obml.UserAgent;
import com.opera.android.search.Location;
import com.opera.android.search.SearchEngineManager;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandlerHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppstoreManager
{
    /**
     * Single shared instance, created when the class loads; getInstance always returns it.
     */
    private static AppstoreManager instance = new AppstoreManager();

    Context context;
    /**
     * Latest query, overwritten by each search and read by handler callbacks. Volatile so those
     * reads see the newest write.
     */
    volatile String query;

    /**
     * Main-looper handler; results and failures are posted through it so providers update the
     * suggestion controller on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    protected AppstoreManager()
    {
    }

    public static AppstoreManager getInstance()
    {
        return instance;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void search(AppstoreSuggestionProvider provider, String query, Suggestion.Origin origin)
    {
        // Set before the request is built, because buildUrl reads the query from the manager
        // rather than from a parameter, and replies are later matched against it.
        this.query = query;

        // Each search gets a fresh handler tied to the calling provider, so several can be in
        // flight; a successful reply is delivered only if its query equals the current one.
        AppstoreHandler handler = new AppstoreHandler(this, provider);

        handler.request(origin);
    }

    static class AppstoreHandler implements HttpHandler.Listener
    {
        final AppstoreManager manager;
        final AppstoreSuggestionProvider provider;

        /**
         * Set in request and read in parseResponse to choose the search-view channel types.
         */
        private volatile Suggestion.Origin origin;

        public AppstoreHandler(AppstoreManager manager, AppstoreSuggestionProvider provider)
        {
            this.manager = manager;
            this.provider = provider;
        }

        // Maps the network operator prefix to the carrier code sent with the request.
        private String getOperatorCode()
        {
            // The operator string is the MCC followed by the MNC; a value matching none of the
            // prefixes below keeps code "0".
            String operator = DeviceInfoUtils.getMcc(this.manager.context) + DeviceInfoUtils.getMnc(this.manager.context);
            String code = "0";

            if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007"))
            {
                code = "1";
            }
            else if (operator.startsWith("46001"))
            {
                code = "2";
            }
            else if (operator.startsWith("46003"))
            {
                code = "3";
            }

            return code;
        }

        /**
         * Appends each argument as key=value, joining the first with "?" and the rest with "&".
         * Values are percent-encoded with Uri.encode, except the fixed "v" and "l". Parameter
         * order follows HashMap iteration and is not fixed. Example: the query "a b" appears as
         * "q=a%20b".
         */
        private String buildUrl(String prefix, Suggestion.Origin origin)
        {
            Map<String, String> arguments = new HashMap<String, String>();
            StringBuilder url = new StringBuilder(prefix);

            arguments.put("q", Uri.encode(this.manager.query));
            arguments.put("c", Uri.encode(DeviceInfoUtils.getChannel(this.manager.context)));
            arguments.put("u", Uri.encode(DeviceInfoUtils.getDeviceIdentifier(this.manager.context)));

            arguments.put("a", Uri.encode(UserAgent.getUserAgent()));
            arguments.put("b", Uri.encode(DeviceInfoUtils.getBrand()));
            arguments.put("w", Uri.encode(String.valueOf(DeviceInfoUtils.getScreenWidth(this.manager.context))));
            arguments.put("h", Uri.encode(String.valueOf(DeviceInfoUtils.getScreenHeight(this.manager.context))));
            arguments.put("v", "3");

            arguments.put("m", Uri.encode(getOperatorCode()));
            arguments.put("t", Uri.encode(String.valueOf(System.currentTimeMillis())));

            // The search-view engine id is used for search-view requests; every other origin uses
            // the omnibar engine.
            if (origin == Suggestion.Origin.DRARINO_SEARCH_VIEW)
            {
                arguments.put("SEid", Uri.encode(SearchEngineManager.getProvider(Location.SEARCH_VIEW).getEngine().getId()));
            }
            else
            {
                arguments.put("SEid", Uri.encode(SearchEngineManager.getProvider(Location.OMNI_BAR).getEngine().getId()));
            }

            // Source flag is "1" for the omnibar and "2" for the search view. Any other origin
            // sends an empty "l=".
            String source = origin == Suggestion.Origin.OMNIBAR ? "1" : origin == Suggestion.Origin.DRARINO_SEARCH_VIEW ? "2" : "";
            arguments.put("l", source);

            String separator = "?";

            for (Map.Entry<String, String> e : arguments.entrySet())
            {
                url.append(separator).append(e.getKey()).append("=").append(e.getValue());
                separator = "&";
            }

            return url.toString();
        }

        /**
         * Records the origin and sends a request only for a non-null, non-empty query. Otherwise
         * nothing is sent and the provider gets no callback.
         */
        public void request(Suggestion.Origin origin)
        {
            this.origin = origin;

            if (!TextUtils.isEmpty(this.manager.query))
            {
                // Base URL comes from the "suggest-server-url" command-line option, with a
                // built-in default; the REST path is appended before the parameters.
                String url = buildUrl(CommandLine.getInstance().getString("suggest-server-url", "http://suggest.example") + "/rest/app/q", origin);
                new HttpHandler(url).execute(new HttpHandlerHelper.StringResponseHandler(), this);
            }
        }

        @Override
        public void onFailure(Exception exception)
        {
            this.manager.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A null list makes the provider clear its app-store entries. The query is
                    // read when the runnable runs, not when it was posted.
                    provider.onResults(manager.query, null);
                }
            });
        }

        @Override
        public void onSuccess(Object data)
        {
            String response = (String) data;

            this.parseResponse(response);
        }

        /**
         * Expects an object with "q" (the echoed query), an optional "t", and an array "r" of
         * entries with "p" type, "t" title, "l" link and an optional "d". An empty response is
         * ignored. A missing required field throws JSONException, which is reported as a failure.
         */
        public void parseResponse(String response)
        {
            if (!TextUtils.isEmpty(response))
            {
                try
                {
                    JSONObject root = new JSONObject(response);
                    final String query = root.getString("q");

                    // Replies for a query that has since been replaced are dropped silently.
                    if (this.manager.query.equals(query))
                    {
                        JSONArray result;
                        final int ttl;

                        // "t" is the back-off time in hours, converted to seconds.
                        if (root.has("t"))
                        {
                            String ttl1 = root.getString("t");
                            int seconds = 0;

                            // Text that does not parse as a number also gives 0 seconds, meaning
                            // no back-off. Example: "0.5" gives 1800 seconds.
                            if (!ttl1.equals("0"))
                            {
                                try
                                {
                                    float hours = Float.valueOf(ttl1);
                                    seconds = (int) (hours * 3600);
                                }
                                catch (final NumberFormatException e)
                                {
                                    seconds = 0;
                                }
                            }

                            ttl = seconds;
                        }
                        else
                        {
                            ttl = 0;
                        }

                        result = root.getJSONArray("r");

                        final Vector<AppstoreSuggestion> suggestions = new Vector<AppstoreSuggestion>();

                        for (int i = 0; i < result.length(); i++)
                        {
                            JSONObject single = result.getJSONObject(i);

                            String type = single.getString("p");
                            String title = single.getString("t");
                            String url = single.getString("l");
                            String description = "";

                            try
                            {
                                // The description is optional; a missing "d" leaves the empty
                                // string.
                                description = single.getString("d");
                            }
                            catch (final JSONException e)
                            {
                            }

                            // Type "1" becomes an app entry and "2" a read entry, each switched to
                            // its search-view variant for that origin; other types are skipped.
                            if (type.equals("1"))
                            {
                                AppstoreSuggestion.ChannelType channelType = AppstoreSuggestion.ChannelType.APP;

                                if (origin == Suggestion.Origin.DRARINO_SEARCH_VIEW)
                                {
                                    channelType = AppstoreSuggestion.ChannelType.APP_ON_SEARCHVIEW;
                                }

                                // Score counts down by position to keep server order. With 3
                                // entries, index 0 gets base+3 and index 2 gets base+1. Skipped
                                // entries still use up their position.
                                suggestions.add(new AppstoreSuggestion(title, description, url, Suggestion.ScoreThreshold.APPSTORE_BASE.getValue() + result.length() - i, channelType));
                            }
                            else if (type.equals("2"))
                            {
                                AppstoreSuggestion.ChannelType channelType = AppstoreSuggestion.ChannelType.READ;

                                if (origin == Suggestion.Origin.DRARINO_SEARCH_VIEW)
                                {
                                    channelType = AppstoreSuggestion.ChannelType.READ_ON_SEARCHVIEW;
                                }

                                suggestions.add(new AppstoreSuggestion(title, description, url, Suggestion.ScoreThreshold.APPSTORE_BASE.getValue() + result.length() - i, channelType));
                            }
                        }

                        this.manager.handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The back-off is stored before results are delivered; zero means
                                // the reply gave none.
                                if (ttl != 0)
                                {
                                    provider.backOff(ttl);
                                }

                                provider.onResults(query, suggestions);
                            }
                        });
                    }
                }
                catch (final JSONException e)
                {
                    // A malformed reply is handled like a network failure, so the provider clears
                    // its app-store entries.
                    this.onFailure(e);
                }
            }
        }
    }
}
