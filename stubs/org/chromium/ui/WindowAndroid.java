/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the window that content
 * views are shown in.
 */
package org.chromium.ui;

public class WindowAndroid {
}
