/*
 * Declares an interface with no members.
 */
package com.opera.android.oupengsync;

interface LinkRequest {
}
