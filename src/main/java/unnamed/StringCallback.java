package unnamed;

/**
 * Hands on one text, such as the title of a page that was typed into the address bar.
 */
public interface StringCallback {
    void accept(String text);
}
