/*
 * Checked exception that carries a fixed ErrorType category alongside its message, so callers can
 * branch on the kind of download failure instead of parsing text.
 */
package unnamed;

public class DownloadException extends Exception {
	public static enum ErrorType {
		/**
		 * The four HTTP status cases keep the numeric code as their text, and the other cases keep
		 * a short label; getString returns either form.
		 */
		UNHANDLED_ERROR("UnhandledError"),
		UNHANDLED_SERVER_STATUS("UnhandledServerStatus"),
		HTTP_AUTHENTICATE_FAILED("401"),
		PROXY_AUTHENTICATE_FAILED("407"),
		PRECONDITION_FAILED("412"),
		RANGE_NOT_SATISFIABLE("416"),
		NET_IOEXCEPTION("NetIOException"),
		NET_WIFI_IS_OFF("WifiIsOff"),
		FILE_IOEXCEPTION("FileIOExc"),
		DOWNLOAD_RESTART("Restart"),
		INTERRUPTED("Interrupted"),
		DOWNLOAD_NEED_RETRY("Retry"),
		FILE_BROKEN("FileBroken"),
		HTTP_NEED_REDIRECT("Redirect");

		private final String text;

		private ErrorType(String text) {
			this.text = text;
		}

		public String getString() {
			return text;
		}
	}

	public final ErrorType type;

	public DownloadException(ErrorType type, String message) {
		super(message);
		this.type = type;
	}
}
