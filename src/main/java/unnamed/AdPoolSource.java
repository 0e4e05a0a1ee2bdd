/*
 * Marker subtype of AdPool; it adds no members of its own.
 */
package unnamed;

public interface AdPoolSource extends AdPool {
}
