/*
 * Supplies the search engine currently active for a caller's context.
 */
package unnamed;

public interface SearchEngineProvider {

    public SearchEngineInfo getActiveSearchEngine();

}
