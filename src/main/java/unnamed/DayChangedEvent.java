package unnamed;

import android.content.Context;
import android.content.Intent;

/**
 * Forwards a date or time change broadcast.
 */
public class DayChangedEvent {
    public final Context context;
    public final Intent intent;

    public DayChangedEvent(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }
}
