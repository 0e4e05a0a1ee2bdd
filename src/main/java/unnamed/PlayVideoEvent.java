package unnamed;

/**
 * Asks to play the named video at the given address.
 */
public class PlayVideoEvent {
    public final String name;
    public final String url;

    public PlayVideoEvent(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
