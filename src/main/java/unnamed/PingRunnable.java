package unnamed;

/**
 * Posted by ConfigPing.onError to run flush after the backoff delay.
 */
final class PingRunnable implements Runnable {
	final ConfigPing ping;

	PingRunnable(ConfigPing configPing) {
		ping = configPing;
	}

	public final void run() {
		ping.flush();
	}
}
