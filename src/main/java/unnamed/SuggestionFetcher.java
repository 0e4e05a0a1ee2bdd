/*
 * Debounces suggestion requests: start replaces any pending request and schedules a fetch 500 ms
 * later on the main looper, while cancel drops it. The source, callback and pending task are
 * static, so only the latest request is live. When the task fires, FetchTask does the HTTP GET on
 * a new thread. deliver then hops back to the main thread and passes the response body through the
 * source only if that task is still the pending one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class SuggestionFetcher {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static FetchTask pendingTask;
    private static SuggestionSource2 source;
    private static SearchEngineInfo.ResultCallback listener;

    public static void start(final String url, final SuggestionSource2 source, final SearchEngineInfo.ResultCallback listener) {
        cancel();
        SuggestionFetcher.source = source;
        SuggestionFetcher.listener = listener;
        pendingTask = new FetchTask(url);
        // A new start within the 500 ms window removes this task before it runs.
        handler.postDelayed(pendingTask, 500);
    }

    public static void cancel() {
        listener = null;
        source = null;
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    static class FetchTask implements Runnable {

        private final String url;

        public FetchTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetch();
                }
            }).start();
        }

        /**
         * Any exception gives an empty string, including BasicResponseHandler rejecting a status
         * of 300 or above; the connection manager is shut down either way.
         */
        private void fetch() {
            String result = "";
            HttpClient client = new DefaultHttpClient();

            try {
                final BasicResponseHandler handler = new BasicResponseHandler();
                final HttpGet request = new HttpGet(url);
                ProxyUtils.applyProxyToHttpClient(client, SystemUtil.getContext(), request.getURI());
                result = client.execute(request, handler);
            } catch (Exception e) {
                // a failed request delivers an empty result
                result = "";
            } finally {
                client.getConnectionManager().shutdown();
            }
            deliver(result, FetchTask.this);
        }
    }

    private static void deliver(final String query, final Object task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The identity check on the task drops results from requests that were cancelled
                // or superseded while in flight; an empty body is still passed to the source.
                if (query != null && pendingTask != null && pendingTask.equals(task)
                    && source != null && listener != null) {
                    ArrayList<String> suggestions = source.getSuggestions(query);
                    listener.onResult(
                        suggestions.toArray(new String[suggestions.size()])
                    );
                }
            }
        });
    }

}
