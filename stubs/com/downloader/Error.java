/*
 * Stand-in for the PRDownloader library, which no registry serves: why a download failed.
 */
package com.downloader;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
