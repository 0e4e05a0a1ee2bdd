/*
 * Immutable event naming the kind of share that was launched, such as other.
 */
package unnamed;

public class ShareTypeEvent {
    private final String name;

    public ShareTypeEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
