/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the client of a content
 * view.
 */
package org.chromium.content.browser;

public class ContentViewClient {
}
