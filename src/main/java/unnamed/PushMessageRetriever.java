/*
 * Fetches the push config from the server, one request at a time, and then runs a caller's
 * callback. init creates the message store once and must precede retrieve. A fetch runs the HTTP
 * GET synchronously on an AsyncTask's worker thread, where the reply is parsed into the store and
 * notification images are downloaded. onPostExecute then applies the config on the main thread,
 * clears the task and runs the callback.
 */
package unnamed;

import com.opera.android.utilities.CommandLine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.Header;
import com.loopj.android.http.TextHttpResponseHandler;

public class PushMessageRetriever {

    private static PushMessageRetriever instance = new PushMessageRetriever();

    private PushMessageRetriever() {
    }

    public static PushMessageRetriever getInstance() {
        return instance;
    }

    private PushMessageStore store;

    private boolean initialized;

    private Runnable onComplete;

    private FetchTask fetchTask;

    public void init(Context app) {
        if (initialized) {
            return;
        }
        initialized = true;

        store = new PushMessageStore(app, "push_messages");
    }

    public void retrieve(Runnable complete) {
        // The callback still runs here at once, so a skipped fetch looks to the caller like a
        // finished one.
        if (fetchTask != null || store.getPingInterval() == 0) {
            // already in fetching or no need to fetch
            complete.run();
            return;
        }

        onComplete = complete;
        fetchTask = new FetchTask();
        fetchTask.execute();
    }

    class FetchTask extends AsyncTask<Void, Void, Void> {

        private FetchTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            int pingTime = store.getPingInterval();
            if (pingTime == 0) { // 不需要拉消息 直接返回
                return null;
            }
            // The command-line "push-server-url" overrides either default base; a ping value of
            // 300 makes the path <base>/300.json.
            String url = (store.isBeijingServer() ?
                    CommandLine.getInstance().getString("push-server-url", "http://message.bj.browser.example") + "/"
                    : CommandLine.getInstance().getString("push-server-url", "http://messaged.rtp.browser.example") + "/")
                    + "" + pingTime + ".json";
            PluginHttpClient.get(url, new TextHttpResponseHandler("UTF-8") {
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString,
                        Throwable throwable) {
                    Log.e("MessageRetriever", "download message fail: "
                            + statusCode + " : " + throwable);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d("MessageRetriever", "PushMessage server response: " + responseString);
                    store.updateConfig(responseString);
                    store.showNotifications();
                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            store.applyConfig();
            // Cleared before the callback so the callback itself may start another retrieve.
            fetchTask = null;
            onComplete.run();
            onComplete = null;
        }
    }
}
