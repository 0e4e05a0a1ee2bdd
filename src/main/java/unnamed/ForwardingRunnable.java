package unnamed;

/**
 * Runnable that calls flush on the given StatisticPing when run.
 */
final class ForwardingRunnable implements Runnable {
	final StatisticPing flusher;

	ForwardingRunnable(StatisticPing statisticPing) {
		flusher = statisticPing;
	}

	public final void run() {
		flusher.flush();
	}
}
