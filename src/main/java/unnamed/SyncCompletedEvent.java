package unnamed;

/**
 * Posted when a sync has applied the remote speed dial changes.
 */
public class SyncCompletedEvent {
}
