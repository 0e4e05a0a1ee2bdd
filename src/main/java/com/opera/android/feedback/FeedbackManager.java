/*
 * Sends feedback forms to a feedback server and keeps failed ones for later. Each submission
 * becomes a list of form pairs mapped to its remaining tries. RetryAsyncTask uploads each entry of
 * such a map off the UI thread and, on completion, merges failures into pendingFeedbacks. That map
 * is written to the "feedbacks" file and reloaded when the single instance is built. A fresh
 * submission starts with 3 tries and is the only kind whose result is posted as FeedbackSendEvent.
 * Pending entries are retried when connectivity returns, one retry task at a time.
 */
package com.opera.android.feedback;

import com.opera.android.utilities.CommandLine;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.ThreadEventDispatcher;
import com.opera.android.browser.TabManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

class FeedbackManager {
    /**
     * Keys are parameter lists and values are the remaining tries; the map is changed by
     * retryPending and onRetryComplete.
     */
    final Map pendingFeedbacks = new HashMap();
    private final EventHandler eventHandler = new EventHandler(this);
    private File feedbackFile;
    /**
     * Non-null while a retry of pending entries runs, which blocks a second one.
     */
    RetryAsyncTask retryTask;
    /**
     * Built eagerly at class load, so the file load and event registration in the constructor
     * happen once.
     */
    private static final FeedbackManager instance = new FeedbackManager();

    private FeedbackManager() {
        this.initialize();
    }

    public static synchronized FeedbackManager getInstance() {
        return instance;
    }

    private static List buildParams(String category, String desp, String contact, String connType) {
        List parameters = new ArrayList();

        parameters.add(new BasicNameValuePair("contact", contact));
        parameters.add(new BasicNameValuePair("content", desp));
        parameters.add(new BasicNameValuePair("category", category));
        parameters.add(new BasicNameValuePair("model", DeviceInfoUtils.getModel()));
        parameters.add(new BasicNameValuePair("version", DeviceInfoUtils.getVersionName(SystemUtil.getApplicationContext())));
        parameters.add(new BasicNameValuePair("screenshot_url", ""));
        // Boolean flags are sent as "1" or "0".
        parameters.add(new BasicNameValuePair(
            "is_offroad",
            SettingsManager.getInstance().getBoolean("compression") ? "1" : "0"
        ));
        parameters.add(new BasicNameValuePair(
            "is_nightmode",
            SettingsManager.getInstance().isNightMode() ? "1" : "0"
        ));
        parameters.add(new BasicNameValuePair("connection_type", connType));

        OperaMainActivity activity = SystemUtil.getMainActivity();
        // current_url is sent only when the main activity is a FragmentActivity, and it is empty
        // when there is no active tab.
        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity)activity;
            TabManager mgr = (TabManager)fragmentActivity
                .getSupportFragmentManager()
                .findFragmentById(R.id.browser_fragment);

            String url = "";
            if (mgr.getActiveTab() != null) {
                url = mgr.getActiveTab().getUrl();
            }

            parameters.add(new BasicNameValuePair("current_url", url));
        }

        return parameters;
    }

    private static List toNameValuePairs(JSONObject obj) throws JSONException {
        List params = new ArrayList();
        Iterator iter = obj.keys();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            // Each value is read back as a string, matching how buildParams stores them.
            String value = obj.getString(key);
            params.add(new BasicNameValuePair(key, value));
        }

        return params;
    }

    // Each line holds the JSON-encoded parameters, a space and the remaining tries.
    private Map loadFeedbacks(File f, String name) {
        Map records = new HashMap();
        BufferedReader reader = null;

        try {
            String line;
            int pos;

            reader = new BufferedReader(new FileReader(f));
            while ((line = reader.readLine()) != null) {
                // The last space is used because the JSON part may itself contain spaces; for the
                // line {"content":"a b"} 2 the tries are 2.
                pos = line.lastIndexOf(' ');
                assert pos != -1;

                // A line that fails to parse, has a count that is not a number, or has no space
                // (substring then throws) is skipped, and later lines still load.
                try {
                    JSONObject jsonData = new JSONObject(line.substring(0, pos));
                    Integer value = Integer.valueOf(line.substring(pos+1));
                    List param = toNameValuePairs(jsonData);

                    records.put(param, value);
                } catch (JSONException e) {
                } catch (RuntimeException e) {
                }
            }

            return records;
        } catch (IOException e) {
            // On a read error, the records parsed so far are returned.
            return records;
        } finally {
            IOUtils.closeAllQuietly(new Closeable[]{reader});
        }
    }

    private static JSONObject toJson(List params) throws JSONException {
        assert params.size() != 0;
        JSONObject jsonObj = new JSONObject();
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
            NameValuePair pair = (NameValuePair)iter.next();
            jsonObj.put(pair.getName(), pair.getValue());
        }
        return jsonObj;
    }

    private void writeToFile(String records) {
        BufferedWriter writer = null;
        try {
            // Content goes to a temp file first and replaces "feedbacks" only after the write
            // returns, so an IOException leaves the old file in place.
            String path = this.feedbackFile.getParent() + File.separator + "feedbacks_tmp";
            File file = new File(path);
            if(file.exists()) {
                file.delete();
            }

            writer = new BufferedWriter(new FileWriter(file));
            writer.write(records, 0, records.length());

            this.feedbackFile.delete();
            file.renameTo(this.feedbackFile);
        } catch (IOException e) {
        } finally {
            IOUtils.closeAllQuietly(new Closeable[]{writer});
        }

    }

    final boolean upload(List params, int trys, long timestamp) {
        Context context = SystemUtil.getApplicationContext();
        String token = DeviceInfoUtils.getUserId(context);
        // The server address comes from the "feedback-server-url" command-line switch when it is
        // set; the user id is appended as the _u query value.
        String url = CommandLine.getInstance().getString("feedback-server-url", "http://feedback.example") + "/?_u=" + token;
        HttpPost httpPost = new HttpPost(url);
        HttpParams httpParams = httpPost.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        httpPost.setParams(httpParams);
        HttpClient client = null;
        boolean isSuccess = false;

        try {
            HttpEntity e = new UrlEncodedFormEntity(params, "UTF-8");
            httpPost.setEntity(e);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

            client = new DefaultHttpClient();
            ProxyUtils.applyProxyToHttpClient(client, context, httpPost.getURI());
            HttpResponse response = client.execute(httpPost);

            // Only status 200 counts as sent; any other code or any exception yields false.
            if(response.getStatusLine().getStatusCode() == 200) {
                isSuccess = true;
            } else {
                OpLog.logMessage("FeedbackManager", "Failed on uploading data, status code: " + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            OpLog.logException("FeedbackManager", "Error on posting ping data", e);
        } finally {
            if (client != null) {
                // A new client is made for each call, and its connections are shut down here.
                client.getConnectionManager().shutdown();
            }
            // Only a fresh submission carries 3 tries, so retries from pendingFeedbacks never
            // notify the form; the event is posted on both success and failure.
            if(trys == 3) {
                ThreadEventDispatcher.post(new FeedbackSendEvent(timestamp, isSuccess));
            }
        }

        return isSuccess;
    }

    private void initialize() {
        File dataDir = SystemUtil.getApplicationContext().getDir("drarino", 0);
        this.feedbackFile = new File(dataDir.getAbsolutePath(), "feedbacks");
        if(this.feedbackFile.exists()) {
            try {
                // A file that cannot be read simply leaves nothing pending.
                Map map = this.loadFeedbacks(this.feedbackFile, "feedbacks");
                this.pendingFeedbacks.putAll(map);
            } catch (Exception e) {
            }
        }

        // Registers for ConnectivityChangedEvent, which drives the retries.
        EventDispatcher.register(this.eventHandler, EventDispatcher.Group.Main);
    }

    final void retryPending() {
        if(this.retryTask == null ) {
            Map copy = new HashMap();
            // Entries move into the task's copy and the map is cleared, so the same form is not
            // queued twice; failures come back through onRetryComplete. Timestamp 0 is passed, and
            // these uploads post no event.
            copy.putAll(this.pendingFeedbacks);
            this.pendingFeedbacks.clear();
            this.retryTask = new RetryAsyncTask(this);
            this.retryTask.execute(new Param[]{new Param(copy, 0)});
        }
    }

    final void saveFeedbacks() {
        // The whole map is rewritten each time; an empty map leaves an empty file.
        StringBuilder builder = new StringBuilder();
        Set set = this.pendingFeedbacks.entrySet();
        Iterator iter = set.iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();

            try {
                JSONObject exception = toJson((List) entry.getKey());
                String data = exception.toString();
                // Each entry becomes one line in the format that loadFeedbacks reads.
                builder.append(data).append(" ").append(((Integer) entry.getValue()).toString()).append("\n");
            } catch (JSONException e) {
            }
        }

        this.writeToFile(builder.toString());
    }

    void submit(String category, String desp, String contact, String connType, long timestamp) {
        Map params = new HashMap();
        // Example: a failed send is kept with 2 tries, then 1, then 0 across later retries; a
        // failure at 0 is dropped, so a form is tried at most four times.
        params.put(buildParams(category, desp, contact, connType), 3);
        // This task is not stored in retryTask, so it can run alongside a retry of pending
        // entries.
        RetryAsyncTask asyncTask = new RetryAsyncTask(this);
        asyncTask.execute(new Param[]{new Param(params, timestamp)});
    }

    static class Unused {
    }

    static class EventHandler {
        final FeedbackManager manager;

        EventHandler(FeedbackManager manager) {
            this.manager = manager;
        }

        public void onConnectivityChanged(ConnectivityChangedEvent event) {
            // A retry starts only when the device is connected and something is pending.
            if(event.connected && this.manager.pendingFeedbacks.size() > 0) {
                this.manager.retryPending();
            }

        }
    }

    /**
     * Bundles the entries to upload with the submission time that is passed on to upload.
     */
    static class Param {
        public final Map map;
        public final long timestamp;

        Param(Map map, long timestamp) {
            this.map = map;
            this.timestamp = timestamp;
        }
    }

    static class RetryAsyncTask extends AsyncTask {
        final FeedbackManager manager;

        RetryAsyncTask(FeedbackManager manager) {
            this.manager = manager;
        }

        protected Map retryAll(Param... params) {
            Map newmap = new HashMap();
            // Only the first Param is read.
            Iterator iter = params[0].map.entrySet().iterator();

            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                boolean isSuccess = this.manager.upload((List)entry.getKey(), ((Integer)entry.getValue()).intValue(), params[0].timestamp);
                // Successes and failures with no tries left drop out; the rest return with one try
                // fewer.
                if(!isSuccess && ((Integer)entry.getValue()).intValue() > 0) {
                    newmap.put(entry.getKey(), Integer.valueOf(((Integer)entry.getValue()).intValue() - 1));
                }
            }

            return newmap;
        }

        protected void onRetryComplete(Map map) {
            // Runs on the UI thread after doInBackground: merges the survivors, persists them, and
            // clears retryTask so the next connectivity event can start another retry.
            this.manager.pendingFeedbacks.putAll(map);
            this.manager.saveFeedbacks();
            this.manager.retryTask = null;
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            return this.retryAll((Param[])arg);
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onRetryComplete((Map)result);
        }
    }
}
