package unnamed;

import android.net.Uri;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

/**
 * Builds URLs from a base URL plus query pairs, always trying to add the device identifier.
 */
public class UrlBuilder {
	
	/**
	 * Append parameters to original url.<br>
	 * Parameters are specified by pairs of strings. 
	 * Each pair contains name and value of parameter.<br>
	 * This method do not check validity of parameters, 
	 * but adds a device identifier to all urls.
	 * 
	 * @param url original url
	 * @param queryArguments key-value pairs of arguments for query, should contain even number of strings
	 * @return url string with specified query arguments
	 */
	public static String buildUrl(final String url, String... queryArguments) {
		final Uri.Builder builder = Uri.parse(url).buildUpon();
		final int len = queryArguments.length;
		// An odd count would leave a key without a value, so it is rejected before anything is
		// appended.
		if (len % 2 != 0) {
			throw new IllegalArgumentException("keyValues.length should be even, now it's = "
				+ len);
		}
		for (int i = 0; i < len; i += 2) {
			final String key = queryArguments[i];
			final String value = queryArguments[i + 1];
			builder.appendQueryParameter(key, value);
		}
		try {
			final String deviceIdentifier = DeviceInfoUtils.getDeviceIdentifier(
					SystemUtil.getContext());
			// Appended after the caller's pairs, e.g. "a", "1" gives "?a=1&_u=<id>". If the lookup
			// throws, the URL is returned without "_u".
			builder.appendQueryParameter("_u", deviceIdentifier);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return builder.build().toString();
	}

	public static void doNothing(String hello) {
	
	}
	
}
