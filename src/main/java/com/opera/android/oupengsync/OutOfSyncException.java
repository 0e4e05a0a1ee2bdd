/*
 * Exception whose message records the given data type number and reason.
 */
package com.opera.android.oupengsync;

import java.util.Locale;

class OutOfSyncException extends Exception {
	OutOfSyncException(int dataType, String reason) {
		super(String.format(Locale.US, "dataType = %d reason = %s", dataType, reason));
	}

}
