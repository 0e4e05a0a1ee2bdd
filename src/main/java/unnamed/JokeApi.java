/*
 * Fetches joke lists and sends like or click reactions over HTTP to a joke server whose base
 * address can be changed from the command line. fetchJokes picks an endpoint from the category,
 * adds device and paging parameters, and passes the JSON reply to parseJokes. parseJokes turns
 * each array element into a JokeItem2 through JokeItem2.parse4. Every handler path, including
 * transport errors and replies that are not JSON objects, reports through a single
 * JokeCallback.onJokes call carrying success, has-data and the list.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

public class JokeApi {

    /**
     * Result of parseJokes: success mirrors the server's status field; jokes stays null when the
     * status is not 1 and is an empty list when data is missing.
     */
    static class JokeResponse {
        boolean success;
        List<JokeItem2> jokes;

        private JokeResponse() {
        }
    }

    public interface JokeCallback {
        /**
         * success is false on any transport or format failure; hasData is true only when the
         * parsed list holds at least one item; data may be null.
         */
        void onJokes(boolean success, boolean hasData, List<JokeItem2> data);
    }

    public enum LoadType {
        OPEN,
        PULL_UP,
        PULL_DOWN,
        NA;

        /**
         * Maps an int back to a constant by ordinal: 0 gives OPEN, 1 gives PULL_UP and 2 gives
         * PULL_DOWN, while any other value, including negatives, gives NA.
         */
        public static LoadType from(int val) {
            if (val == OPEN.ordinal()) {
                return OPEN;
            }
            if (val == PULL_UP.ordinal()) {
                return PULL_UP;
            }
            if (val == PULL_DOWN.ordinal()) {
                return PULL_DOWN;
            }
            return NA;
        }
    }

    /**
     * The joke server's address; the "joke-server-url" switch of the command line file points it
     * at another server.
     */
    private static String host() {
        return com.opera.android.utilities.CommandLine.getInstance().getString("joke-server-url", "http://humor.example");
    }

    public static void fetchJokes(final Context context, final String category, final String subjectId,
                                  final LoadType loadType, int hot, final JokeCallback callback) {
        String url = "";
        RequestParams requestParams = new RequestParams();
        NewsChannel.ContentType type = NewsChannel.ContentType.fromName(category);
        // A category that matches none of these cases leaves url empty, though a non-empty
        // subjectId below still replaces it with the topic detail endpoint.
        switch (type) {
        case RECOMENDED:
            url = host() + "/client/recommend";
            break;
        case IMAGE:
            url = host() + "/client/image";
            break;
        case TEXT:
            url = host() + "/client/text";
            break;
        case GIF:
            url = host() + "/client/gift";
            break;
        }

        requestParams.put("did", "12");
        requestParams.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        // Without a subject, the load direction travels in at as its ordinal (OPEN 0 through NA
        // 3), together with the sort order. With a subject, only tid is sent and the endpoint
        // switches to topic detail, so at and sort are dropped.
        if (TextUtils.isEmpty(subjectId)) {
            requestParams.put("at", loadType.ordinal());
            requestParams.put("sort", hot);
        } else {
            requestParams.put("tid", subjectId);
            url = host() + "/client/topicDetail";
        }

        HttpRequester.getWithParams(context, url, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onJokes(false, false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onJokes(false, false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                boolean has = false;
                // Only HTTP 200 is parsed, and parseJokes can still report success with hasData
                // false, for example when the server omits data.
                if (statusCode == 200) {
                    final JokeResponse resp = parseJokes(subjectId, response);
                    if (resp.jokes != null && !resp.jokes.isEmpty()) {
                        has = true;
                    }
                    callback.onJokes(resp.success, has, resp.jokes);
                } else {
                    callback.onJokes(false, false, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onJokes(false, false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onJokes(false, false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onJokes(false, false, null);
            }
        });
    }

    public static void reactToJoke(Context context, boolean good, String jokeId) {
        // good selects the like endpoint, otherwise the click endpoint is used. The empty handler
        // means the reply is ignored, so the caller never learns whether it arrived.
        String url = good ? host() + "/client/like" : host() + "/client/click";
        RequestParams requestParams = new RequestParams();
        requestParams.put("id", jokeId);
        HttpRequester.getWithParams(context, url, requestParams, new JsonHttpResponseHandler() {
        });
    }

    private static JokeResponse parseJokes(String subjectId, JSONObject response) {
        final JokeResponse resp = new JokeResponse();
        // status must equal 1. A missing status defaults to 0 and counts as failure, so the method
        // returns with jokes still null.
        resp.success = response.optInt("status", 0) == 1;
        if (!resp.success) {
            return resp;
        }

        final JSONArray data = response.optJSONArray("data");
        if (data == null) {
            resp.jokes = new ArrayList<>(1);
            return resp;
        }
        resp.jokes = new ArrayList<>(data.length());
        for (int i = 0; i < data.length(); ++i) {
            try {
                // Each element is turned back into a string and parsed on its own, so a bad
                // element (null result or JSONException) is skipped without dropping the rest.
                // Kept items are stamped with the requested subjectId.
                final JokeItem2 j2 = JokeItem2.parse4(data.get(i).toString());
                if (j2 != null) {
                    j2.setSubjectId(subjectId);
                    resp.jokes.add(j2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resp;
    }
}
