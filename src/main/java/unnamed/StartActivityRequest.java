package unnamed;

import android.content.Intent;

/**
 * Asks the main activity to start an activity for the intent; handled is set once it did. Goes
 * through ThreadEventBus.
 */
@ThreadEventBus.ThreadObject
public class StartActivityRequest {
    public final Intent intent;
    public boolean handled;

    public StartActivityRequest(Intent intent) {
        this.intent = intent;
    }
}
