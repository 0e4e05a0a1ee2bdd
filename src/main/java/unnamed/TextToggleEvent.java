/*
 * Event tying a piece of text and an on/off flag to a tab, both fixed at construction.
 */
package unnamed;

public class TextToggleEvent extends TabHolder {
    public final String text;
    public final boolean enabled;

    public TextToggleEvent(Tab tab, String text, boolean enabled) {
        super(tab);
        this.text = text;
        this.enabled = enabled;
    }
}
