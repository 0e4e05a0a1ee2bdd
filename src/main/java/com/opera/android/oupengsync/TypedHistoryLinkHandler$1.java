/*
 * Empty class with no members or behavior.
 */
package com.opera.android.oupengsync;

class TypedHistoryLinkHandler$1 {
}
