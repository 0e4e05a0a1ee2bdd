package unnamed;

/**
 * Marks a view group whose ThumbnailImageView descendants size their thumbnails to themselves.
 */
public interface ThumbnailContainer {
}
