/*
 * Turns one string into a value of type T.
 */
package unnamed;

public interface Converter<T> {
    T convert(String str);
}
