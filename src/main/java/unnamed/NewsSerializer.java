/*
 * Groups the per-source JSON adapters under one type without adding members.
 */
package unnamed;

public interface NewsSerializer extends JsonAdapter{

}
