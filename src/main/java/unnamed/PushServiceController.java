/*
 * Sends control commands to the push service as explicit start-service intents, one action string
 * per command. A single instance is built when the class loads, using the context that SystemUtil
 * supplies. Failures to start the service are printed and swallowed, so callers get no error back.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.opera.android.pushsdk.PushService;
import com.opera.android.utilities.SystemUtil;

public class PushServiceController implements PushServiceActions {

    private static PushServiceController INSTANCE = new PushServiceController(SystemUtil.getContext());

    private Context context;

    public static PushServiceController getInstance() {
        return INSTANCE;
    }

    private PushServiceController(Context context) {
        this.context = context;
    }

    @Override
    public void start(String uid, boolean userServer) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.START");
        intent.putExtra("uid", uid);
        // The test-server flag travels under the extra use_test_server, next to the uid extra.
        intent.putExtra("use_test_server", userServer);
        startServiceSafely(intent);
    }

    @Override
    public void stop() {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.STOP");
        startServiceSafely(intent);
    }

    @Override
    public void reset() {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.RESET");
        startServiceSafely(intent);
    }

    @Override
    public void schedule() {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.opera.android.pushsdk.action.internal.SCHEDULE");
        startServiceSafely(intent);
    }

    /**
     * Catches every exception from starting the service, so a refused command is dropped instead
     * of propagating to the caller.
     */
    private void startServiceSafely(Intent intent) {
        try {
            SystemUtil.startServiceCompat(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
