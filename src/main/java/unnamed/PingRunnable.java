package unnamed;

/**
 * Posted by a ping's onError to run flush after the backoff delay.
 */
final class PingRunnable implements Runnable {
	final PingRequest ping;

	PingRunnable(PingRequest pingRequest) {
		ping = pingRequest;
	}

	public final void run() {
		ping.flush();
	}
}
