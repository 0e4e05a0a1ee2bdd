package unnamed;

import org.apache.http.Header;
import com.loopj.android.http.TextHttpResponseHandler;

/**
 * Routes a text HTTP result to its PingRequest: success calls onResponse with null, so the body is
 * ignored, and failure calls onError, which adds a failure and clears inFlight.
 */
final class PingResponseHandler extends TextHttpResponseHandler {
    final PingRequest request;

    PingResponseHandler(PingRequest request, String charset) {
        super(charset);
        this.request = request;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String getData) {
        request.onResponse((String) null);
        String tag = "Ping " + request.getUrl() + " succeeded.";
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, String getData, Throwable error) {
        request.onError();
        String errormsg = "Ping " + request.getUrl() + " failed, status code: " + statusCode + ", excetption: ";
    }
}
