package unnamed;

public interface UrlHandler {
	/**
	 * Call handle the url.
	 * @param url     The target url
	 * @param target  The object the url came from
	 * @return        True if the url was handled
	 */
	boolean handle(String url, Object target);
}
