/*
 * Holds the production update endpoint and the QA update endpoint as constants.
 */
package unnamed;

public final class UpdateUrls {
	public static final String UPDATE_URL;
	public static final String QA_UPDATE_URL = "http://qaupdate.server.example/1/update";

	static {
		UPDATE_URL = "http://update1.server.example/1/update";
	}
}
