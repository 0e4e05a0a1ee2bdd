/*
 * Holds the StartupPing whose payload was given to the event listener, so that ping travels with
 * the request.
 */
package unnamed;

final class StartupPingCallback implements StatisticsSdk.EventData {

    final StartupPing owner;

    StartupPingCallback(StartupPing owner) {
        this.owner = owner;
    }
}
