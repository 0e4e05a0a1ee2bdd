package unnamed;

/**
 * Posted when the search hot words were replaced; receivers read the new words back from
 * SearchHotWordsManager.
 */
public class HotWordsChangedEvent {
}
