package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the context and handler of the Xiaomi push channel once it is started; until then it is
 * not available and push callbacks do not reach the service.
 */
public class MiPushManager {
    /** Delay before a failed registration is tried again. */
    public static final long RETRY_DELAY = 60 * 1000L;

    private static MiPushManager instance;

    public final Context context;
    public final Handler handler;

    private MiPushManager(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new MiPushManager(context);
        }
    }

    public static synchronized boolean isAvailable() {
        return instance != null;
    }

    public static synchronized MiPushManager getInstance() {
        return instance;
    }
}
