package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast with a message.
 */
public class MessageToast {
    private final Context context;
    private final String message;

    public MessageToast(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void show() {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
