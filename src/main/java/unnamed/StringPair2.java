package unnamed;

/**
 * Holds a pair of strings.
 */
public class StringPair2 {
	/**
	 * Both fields are final. Nothing checks either of them for null.
	 */
	public final String key;
	public final String value;

	public StringPair2(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
