/*
 * Declares no members; the interface is empty.
 */
package com.opera.android.link;

public interface Constants {
}
