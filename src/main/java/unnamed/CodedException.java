/*
 * Checked exception carrying a numeric code and a reason string.
 */
package unnamed;

class CodedException extends Exception {
    final int code;
    final String reason;

    CodedException(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }
}
