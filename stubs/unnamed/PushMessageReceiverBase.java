package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Xiaomi push SDK's message receiver, as the app names it. The SDK is not
 * rebuilt: its broadcasts carry the message type and fields as extras, and this receiver hands
 * them to the callbacks.
 */
public abstract class PushMessageReceiverBase extends BroadcastReceiver {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("type");
        if ("command".equals(type) || "register".equals(type)) {
            String[] args = intent.getStringArrayExtra("arguments");
            List<String> arguments = args == null ? null : Arrays.asList(args);
            MiPushCommandResult result = new MiPushCommandResult(intent.getStringExtra("command"),
                    arguments, intent.getLongExtra("result_code", 0), intent.getStringExtra("reason"));
            if ("register".equals(type)) {
                onReceiveRegisterResult(context, result);
            } else {
                onCommandResult(context, result);
            }
        } else if (type != null) {
            PushMessage message = new PushMessage(intent.getStringExtra("content"));
            if ("arrived".equals(type)) {
                onNotificationMessageArrived(context, message);
            } else if ("clicked".equals(type)) {
                onNotificationMessageClicked(context, message);
            } else if ("pass_through".equals(type)) {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onCommandResult(Context context, MiPushCommandResult message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandResult message) {
    }

    public void onNotificationMessageArrived(Context context, PushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, PushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, PushMessage message) {
    }
}
