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

public class PluginHttpClient extends HttpRequester2 {

    private static PluginHttpClient instance;
    private static Context appContext;

    public static void init(Context context) {
        if (instance == null) {
            instance = new PluginHttpClient();
            appContext = context;
        }
    }

    public static PluginHttpClient getInstance() {
        init(SystemUtil.getAppContext());
        return instance;
    }

    @Override
    protected HttpResponse2 sendRequest(DefaultHttpClient client,
            HttpContext httpContext, HttpUriRequest request,
            String contentType,
            ResponseHandler2 responseHandler, Context context) {
        try{
            URI uri = new URI("http://www.browser.example");
            PluginCookies.syncCookies(getHttpClient(), context, uri);
        }catch (URISyntaxException e){
            Log.e("HttpRequester", e.toString());
        }
        return super.sendRequest(client, httpContext, request, contentType, responseHandler, context);

    }

    public static void post(String url, HttpEntity entity, String contentType,
            ResponseHandler2 responseHandler) {
        getInstance().post(appContext,
                url, entity, contentType, responseHandler);
    }

    public static void get(String url, ResponseHandler2 responseHandler) {
        getInstance().get(appContext, url, responseHandler);
    }

}
