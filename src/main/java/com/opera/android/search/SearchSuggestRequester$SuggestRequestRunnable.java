package com.opera.android.search;

import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

class SearchSuggestRequester$SuggestRequestRunnable
  implements Runnable
{
  private final String url;

  public SearchSuggestRequester$SuggestRequestRunnable(String url)
  {
    this.url = url;
  }

  /**
   * Blocking GET that uses the app's proxy setup. Any failure, including a non-2xx status rejected
   * by BasicResponseHandler, yields an empty string instead of null, so a result is always posted.
   */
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
      res = "";
    }
    finally
    {
      // Releases the client's connections on every path.
      if (httpClient != null)
        httpClient.getConnectionManager().shutdown();
    }
    SearchSuggestRequester.postResult(res, this);
  }

  /**
   * Called on the main looper after the delay. It starts a thread so the network call does not
   * block that looper.
   */
  public void run()
  {
    new Thread(new SearchSuggestRequester$SuggestRequestRunnable$1(this)).start();
  }
}
