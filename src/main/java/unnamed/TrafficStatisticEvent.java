package unnamed;

/**
 * Asks for the traffic statistics.
 */
public class TrafficStatisticEvent {

    public TrafficStatisticEvent() {
    }
}
