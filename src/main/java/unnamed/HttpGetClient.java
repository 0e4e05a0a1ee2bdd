package unnamed;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHeader;

/**
 * The shared asynchronous client of HttpRequester, with the request forms that it adds to the
 * library's: headers without parameters, and a choice of keeping the connection alive.
 */
public class HttpGetClient extends AsyncHttpClient {

    /**
     * @param fixNoHttpResponseException whether to accept servers whose certificates do not
     *        verify, as the library's flag of that name does
     */
    public HttpGetClient(boolean fixNoHttpResponseException) {
        super(fixNoHttpResponseException, 80, 443);
    }

    public HttpClient getDefaultClient() {
        return getHttpClient();
    }

    /** A GET that asks the server to close the connection afterwards unless keepAlive is set. */
    public RequestHandle get(String url, ResponseHandlerInterface handler, boolean keepAlive) {
        Header[] headers = keepAlive ? null : new Header[] {new BasicHeader("Connection", "close")};
        return get(null, url, headers, null, handler);
    }

    public RequestHandle get(Context context, String url, Header[] headers,
            ResponseHandlerInterface handler) {
        return get(context, url, headers, null, handler);
    }

    public RequestHandle post(Context context, String url, Header[] headers, RequestParams params,
            ResponseHandlerInterface handler) {
        return post(context, url, headers, params, null, handler);
    }
}
