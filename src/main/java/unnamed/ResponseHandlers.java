package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;

/**
 * Shared response handlers. getInstance is the one for requests whose answer nobody reads (a
 * request sent only to be counted or followed): it drops the response and any failure.
 */
public class ResponseHandlers {
    private static final ResponseHandlerInterface IGNORING = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        }
    };

    public static ResponseHandlerInterface getInstance() {
        return IGNORING;
    }
}
