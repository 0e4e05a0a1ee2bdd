package unnamed;

import android.content.Context;
import android.util.Log;

import com.opera.android.utilities.SystemUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestHandle;

/**
 * The push client's HTTP client: each request first takes the browser's cookies and runs on the
 * caller's thread, which reads the result when the call returns. The static get
 * and post would clash with AsyncHttpClient's own, so the client is a nested subclass.
 */
public class PluginHttpClient {

    private static Client instance;
    private static Context appContext;

    public static void init(Context context) {
        if (instance == null) {
            instance = new Client();
            appContext = context;
        }
    }

    public static AsyncHttpClient getInstance() {
        init(SystemUtil.getAppContext());
        return instance;
    }

    static class Client extends SyncHttpClient {
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client,
            HttpContext httpContext, HttpUriRequest request,
            String contentType,
            ResponseHandlerInterface responseHandler, Context context) {
        try{
            URI uri = new URI("http://www.browser.example");
            PluginCookies.syncCookies(getHttpClient(), context, uri);
        }catch (URISyntaxException e){
            Log.e("HttpRequester", e.toString());
        }
        return super.sendRequest(client, httpContext, request, contentType, responseHandler, context);

    }
    }

    public static void post(String url, HttpEntity entity, String contentType,
            ResponseHandlerInterface responseHandler) {
        getInstance().post(appContext,
                url, entity, contentType, responseHandler);
    }

    public static void get(String url, ResponseHandlerInterface responseHandler) {
        getInstance().get(appContext, url, responseHandler);
    }

}
