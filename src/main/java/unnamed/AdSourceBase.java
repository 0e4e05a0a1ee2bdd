/*
 * Adds no members to AdSource; BaiduAdSource implements it.
 */
package unnamed;

public interface AdSourceBase extends AdSource {
}
