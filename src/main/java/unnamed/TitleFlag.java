/*
 * An immutable pair of a title and a boolean flag, readable both as public final fields and
 * through getters.
 */
package unnamed;

public class TitleFlag {
    public final String title;
    public final boolean enabled;

    public TitleFlag(String title, boolean enabled) {
        this.title = title;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
