/*
 * Checked exception whose message records the data type and reason, formatted with the US locale.
 */
package unnamed;

import java.util.Locale;

class InvalidDataException extends Exception {
    InvalidDataException(int type, String reason) {
        super(String.format(Locale.US, "dataType = %d reason = %s", type, reason));
    }
}
