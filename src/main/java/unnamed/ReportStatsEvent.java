package unnamed;

/**
 * Asks for the statistics snapshot to be reported.
 */
public class ReportStatsEvent {

    public ReportStatsEvent() {
    }
}
