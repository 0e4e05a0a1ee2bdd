/*
 * Empty event class with no state; only its type carries meaning.
 */
package com.opera.android.downloads;

class PCSLoginLogoutEvent {
}
