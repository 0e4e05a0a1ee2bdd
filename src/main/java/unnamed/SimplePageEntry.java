/*
 * A page entry whose URL is fixed at construction, while the title and description can be changed.
 * Ids are always -1 and entries are always valid.
 */
package unnamed;

public class SimplePageEntry implements PageEntry {
    private final String url;
    private String title;
    private String description;

    public SimplePageEntry(String title) {
        // With only a title, the title doubles as the URL and the description is empty.
        this(title, title, "");
    }

    public SimplePageEntry(String title, String url, String description) {
        this.title = title;
        this.url = url;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int getId() {
        return -1;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
