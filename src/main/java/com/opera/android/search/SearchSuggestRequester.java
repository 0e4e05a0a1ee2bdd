/*
 * Debounces suggestion fetches with static state shared by all callers. request cancels any
 * pending request and posts a new one on the main looper 500 ms later. When it fires, a new thread
 * fetches the URL and posts the body back to the main thread. There it is parsed and handed to the
 * listener only if that request is still the pending one, so only the latest caller hears back.
 */
package com.opera.android.search;

import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class SearchSuggestRequester {

    private static final Handler handler = new Handler(Looper.getMainLooper());
    static SearchSuggestParser parser;
    static SearchEngine.SuggestionListener listener;

    /**
     * Identity token: SuggestionsDeliverer compares against it to drop stale responses.
     */
    static SuggestRequestRunnable pendingRequest;

    /**
     * After the runnable has fired this cannot stop the fetch thread, but clearing pendingRequest
     * and listener makes its later delivery a no-op.
     */
    public static void cancel() {
        parser = null;
        listener = null;
        if (pendingRequest != null) {
            handler.removeCallbacks(pendingRequest);
            pendingRequest = null;
        }
    }

    public static void request(final String url, final SearchSuggestParser parser,
            final SearchEngine.SuggestionListener listener) {
        cancel();

        SearchSuggestRequester.parser = parser;
        SearchSuggestRequester.listener = listener;
        pendingRequest = new SuggestRequestRunnable(url);
        // Example: requests at 0 ms and 200 ms; the second cancels the first, so only one fetch
        // runs, at 700 ms.
        handler.postDelayed(pendingRequest, 500);
    }

    static void postResult(final String responseBody, final Object requester) {

        handler.post(new SuggestionsDeliverer(responseBody, requester));
    }


    static final class SuggestionsDeliverer
      implements Runnable
    {
      final String response;
      final Object requestObject;

      SuggestionsDeliverer(String response, Object requestObject)
      {
        this.response = response;
        this.requestObject = requestObject;
      }

      public void run()
      {
        // A failed fetch yields an empty string, not null, so the parser is still called with it.
        if ((this.response != null) && (SearchSuggestRequester.pendingRequest != null) && (SearchSuggestRequester.pendingRequest.equals(this.requestObject)) && (SearchSuggestRequester.parser != null) && (SearchSuggestRequester.listener != null))
        {
          ArrayList suggestions = SearchSuggestRequester.parser.parse(this.response);
          SearchSuggestRequester.listener.onSuggestions((String[])suggestions.toArray(new String[suggestions.size()]));
        }
      }
    }

    static class SuggestRequestRunnable
      implements Runnable
    {
      private final String url;

      public SuggestRequestRunnable(String url)
      {
        this.url = url;
      }

      final void fetch()
      {
        HttpClient httpClient = new DefaultHttpClient();
        String res;
        try
        {
          BasicResponseHandler responseHandler = new BasicResponseHandler();
          HttpGet get = new HttpGet(this.url);
          ProxyUtils.applyProxyToHttpClient(httpClient, SystemUtil.getApplicationContext(), get.getURI());
          res = (String)httpClient.execute(get, responseHandler);
        }
        catch (Exception e)
        {
          // Any network or HTTP error is reduced to an empty body.
          res = "";
        }
        finally
        {
          if (httpClient != null)
            httpClient.getConnectionManager().shutdown();
        }
        SearchSuggestRequester.postResult(res, this);
      }

      public void run()
      {
        // run executes on the main looper, so the blocking fetch is moved to a new thread.
        new Thread(new FetchRunnable(this)).start();
      }

        static class FetchRunnable
          implements Runnable
        {
          final SuggestRequestRunnable requestRunnable;

          FetchRunnable(SuggestRequestRunnable requestRunnable)
          {
            this.requestRunnable = requestRunnable;
          }

          public void run()
          {
            this.requestRunnable.fetch();
          }
        }
    }
}
