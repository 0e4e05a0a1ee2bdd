package unnamed;

/**
 * The kind of content a news channel holds; the news configuration names it as the constant's
 * name, and ChannelManager creates the matching channel.
 */
public enum ChannelType {
    DRARINO_NEWS,
    DRARINO_MEITU,
    DRARINO_JOKE,
    DRARINO_NOVEL_17K
}
