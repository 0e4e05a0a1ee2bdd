package com.opera.android.downloads;

/**
 * Declares no members.
 */
class PCSMediaPlayProxy$1 {
}
