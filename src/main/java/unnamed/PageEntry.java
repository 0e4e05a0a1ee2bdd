/*
 * One page in a list: id, URL, title, description and a validity flag.
 */
package unnamed;

public interface PageEntry {
    public int getId();

    public boolean isValid();

    public String getUrl();

    public String getTitle();

    public String getDescription();
}
