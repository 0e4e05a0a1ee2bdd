package unnamed;

import android.content.Context;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.RequestHandle;

final class CookieHttpClient extends AsyncHttpClient {

    @Override
    protected final RequestHandle sendRequest(DefaultHttpClient httpclient,
                                             HttpContext context, HttpUriRequest uriRequest,
                                             String contentType, ResponseHandlerInterface responseHandler,
                                             Context appContext) {

        URI uri;
        // Before each request, cookies are attached for a fixed URI to the store of the client the
        // request goes out on (PingRequest.client, which initClient sets to a CookieHttpClient).
        // If the URI fails to parse, this step is skipped and the request still goes out.
        try {
            uri = new URI("http://www.browser-home.example");
            CookieUtil.attachCookies(httpclient.getCookieStore(), DeviceIds.getContext(), uri);
        } catch (URISyntaxException e) {
        }

        return super.sendRequest(httpclient, context, uriRequest, contentType, responseHandler,
                appContext);
    }

}
