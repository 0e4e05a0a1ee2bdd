/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the failure to start the
 * browser process.
 */
package org.chromium.content.common;

public class ProcessInitException extends Exception {
    public ProcessInitException(String message) {
        super(message);
    }
}
