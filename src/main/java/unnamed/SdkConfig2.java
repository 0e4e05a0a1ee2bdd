package unnamed;

/**
 * Static SDK settings filled by StatisticsSdk.init from preferences; intervals in milliseconds.
 */
final class SdkConfig2 {
	static long startupPingInterval;
	static long dsPingInterval;
	static long statisticPingInterval;
    static boolean dsPingOnlyWifi;
    static int retryTimes;
}
