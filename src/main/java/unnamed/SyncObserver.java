/*
 * Callbacks the sync manager makes at sync start, sync end, and login change.
 */
package unnamed;

public interface SyncObserver {
	public void onSyncStarting(ChangeWriter changeWriter);

	public void onLoginChanged(boolean loggedIn);

	public void onSyncDone(boolean ok);

}
