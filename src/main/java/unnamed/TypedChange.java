/*
 * Change carrying typed content text and a content type number.
 */
package unnamed;

class TypedChange extends Change {
    String content;
    int contentType;
}
