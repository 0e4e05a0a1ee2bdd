package unnamed;

import com.opera.android.http.Http;
import com.opera.android.http.JsHttpRequest;

/**
 * Runs the HTTP request that a page's script describes as JSON (method, url, content, headers).
 */
public class JsonRequestRunner {
    public static void sendRequestFromJson(String json) {
        JsHttpRequest request = JsHttpRequest.fromJson(json);
        if (request != null) {
            Http.execute(request);
        }
    }
}
