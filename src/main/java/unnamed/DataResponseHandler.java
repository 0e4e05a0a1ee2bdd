/*
 * Adapts a text HTTP response to a PingRequest: a success hands the decoded body to onResponse,
 * and a failure calls onError, which counts the failure. Unlike PingResponseHandler, this handler
 * passes the body on, so subclasses that override onResponse can read it.
 */
package unnamed;

import org.apache.http.Header;
import com.loopj.android.http.TextHttpResponseHandler;

final class DataResponseHandler extends TextHttpResponseHandler {
    final PingRequest request;

    DataResponseHandler(PingRequest request, String iso) {
        super(iso);
        this.request = request;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String data) {
        request.onResponse(data);
        String tag = "Ping " + request.getUrl() + " succeeded.";
        String logData = "getData: " + data;
    }


    @Override
    public final void onFailure(int statusCode, Header[] headers, String data, Throwable error) {
        request.onError();
        String errormsg = "Ping " + request.getUrl() + " failed, status code: " + statusCode + ", excetption: ";
    }
}
