/*
 * Image loading levels, each carrying an int value from 1 (NO_IMAGES) to 4 (HIGH).
 */
package unnamed;

public enum ImageLoadMode {
    NO_IMAGES(1),
    LOW(2),
    MEDIUM(3),
    HIGH(4);

    final int value;

    private ImageLoadMode(int i) {
        value = i;
    }
}
