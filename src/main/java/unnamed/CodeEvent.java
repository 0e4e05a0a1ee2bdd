/*
 * Immutable event object that carries one integer code.
 */
package unnamed;

public class CodeEvent {
    public final int code;

    CodeEvent(int code) {
        this.code = code;
    }
}
