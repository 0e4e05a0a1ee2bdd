/*
 * Checked exception that reports why a download stopped, carrying a Cause whose short text codes
 * include HTTP status numbers for authentication and range errors.
 */
package com.opera.android.browser.webview.downloads;

public class DownloadStoppedException extends Exception {

    /**
     * Set once in the constructor; handlers read it directly.
     */
    public final Cause cause;

    public DownloadStoppedException(Cause cause, String message) {
        super(message);
        this.cause = cause;
    }

    public enum Cause {
        UNHANDLED_ERROR("UnhandledError"),

        UNHANDLED_SERVER_STATUS("UnhandledServerStatus"),

        HTTP_AUTHENTICATE_FAILED("401"),

        PROXY_AUTHENTICATE_FAILED("407"),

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

        Cause(String text) {
            this.text = text;
        }

        /**
         * Returns the short code given to the constant, such as "416" for RANGE_NOT_SATISFIABLE.
         */
        public String getText() {
            return text;
        }
    }
}
