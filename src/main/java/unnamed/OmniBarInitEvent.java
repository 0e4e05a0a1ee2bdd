package unnamed;

/**
 * The address bar has bound its views.
 */
public class OmniBarInitEvent {
}
