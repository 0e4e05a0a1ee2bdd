package unnamed;

/**
 * Registers with the Xiaomi push channel again after a failed registration.
 */
public class MiPushRetryTask implements Runnable {
    private final MiPushManager manager;

    public MiPushRetryTask(MiPushManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        PushClient.register(manager.context);
    }
}
