/*
 * Base for per-type sync handlers that exchange changes with a HandlerManager. A round begins with
 * onSyncStarting, which clears the Changes buffer and writes this handler's id or removal marker,
 * its state and its items to the ChangeWriter. It ends with onSyncDone, which applies what the
 * Changes sink collected, adopts the received enablement and state, and persists them. The pending
 * flag brackets the round, so onSyncDone does nothing without a prior start, and applyingRemote is
 * raised while remote changes are applied. Local state is saved to and restored from disk storage
 * keyed by handlerId.
 */
package unnamed;

import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract class LinkHandler implements SyncObserver {
    private boolean enabled = true;

    protected int handlerId;

    // True after onSyncStarting and before onSyncDone
    protected boolean pending = false;

    // Remote state
    protected boolean remoteEnabled = false;
    /**
     * "0" is the default state tested by isDefaultState. A sync start with remote enabled resets
     * the state to it, and so does a login change.
     */
    private String state = "0";

    // The flag indicates we're currently applying remote changes
    protected boolean applyingRemote = false;

    protected final Changes changes;

    protected final HandlerManager manager;

    protected abstract int getType();

    LinkHandler(HandlerManager manager) {
        this.changes = new Changes();
        this.manager = manager;
    }

    /**
     * handlerId must be set before loadLocalState, because the storage key is built from it.
     * setEnabled(true) registers with the manager first, and the enabled flag loaded from disk may
     * then unregister it.
     */
    public void attach(OperaMainActivity activity) {
        handlerId = getType();
        setEnabled(true); // Also call mgr.addHandler
        loadLocalState();
    }

    public String describe(String state) {
        return "";
    }

    /**
     * Collects what one round received. onSyncStarting resets it through clear, and onSyncDone
     * reads enabled and newState after applyChanges has run.
     */
    public static class Changes implements ChangeSink {
        List<Change> items = new ArrayList<Change>();
        boolean enabled = false;
        String newState = null;

        protected Changes() {}

        public void onState(int handlerId, String state) {
            // Keep the last state
            newState = state;
        }

        public void onItem(Change item) {
            items.add(item);
        }

        public void onEnabled(int handlerId) {
            enabled = true;
        }

        void clear() {
            items.clear();
            enabled = false;
            newState = null;
        }
    }

    protected abstract void readState(DataInput input) throws IOException;

    protected abstract void writeState(DataOutput output) throws IOException;

    public void onSyncStarting(ChangeWriter writer) {
        pending = true;

        changes.clear();

        // Decide the current state
        if (remoteEnabled) {
            // With remote enabled, the state is reset and local changes are dropped. A
            // default-state handler drops its changes too and also writes a removal marker when
            // shouldRemove allows it. A non-default handler with remote disabled keeps its changes
            // and writes them.
            state = "0";
            writer.writeHandlerId(handlerId);
            clearChanges();
        } else if (isDefaultState()) {
            if (shouldRemove()) {
                writer.writeRemovedId(handlerId);
            }
            clearChanges();
        }

        // State and items are written in every branch, after any id or removal marker.
        writer.writeHandlerState(handlerId, state);
        writeItems(writer);

        afterSync();
    }

    protected boolean isDefaultState() {
        return state.equals("0");
    }

    protected abstract void writeItems(ChangeWriter writer);

    protected abstract void applyState(boolean enabled);

    protected boolean shouldRemove() {
        return false;
    }

    /**
     * Asks the manager to drop the id only while this handler is enabled.
     */
    protected void removeHandler() {
        if (isEnabled())
            manager.removeId(handlerId);
    }

    protected abstract void clearChanges();

    protected abstract void beforeApply();

    protected void addItem(ChangeWriter writer, int dataType, String name) {
        Change item = new Change();
        item.dataType = dataType;
        item.operation = NormalItem;
        item.name = name;
        writer.writeItem(item);
    }

    protected boolean isNormal(Change item) {
        return item.operation == NormalItem;
    }

    protected void fail(String message) throws InvalidDataException {
        throw new InvalidDataException(getType(), message);
    }

    /**
     * Only logs: a modify for a missing item (negative index) is left to the caller, which applies
     * it as an add.
     */
    protected void checkModify(int existedIndex, Change item) {
        if (existedIndex < 0 && item.operation == ModifiedItem) {
            log(String.format(Locale.US, "Try to modify an unexisted item %s, treat it as add", item.name));
        }
    }

    protected void warnRemoveMissing(String name) {
        log(String.format(Locale.US, "Try to remove unexisted item %s, do nothing", name));
    }

    protected void log(String message) {
    }

    protected abstract void afterSync();

    protected abstract void applyChanges() throws InvalidDataException;

    protected abstract void clearState();

    /**
     * Ends an open round as failed, so pending is cleared without applying any changes.
     */
    protected void cancelPending() {
        if (pending)
            onSyncDone(false);
    }

    /**
     * Layout is version byte 1, enabled, state, remoteEnabled, then subclass data from writeState.
     * loadLocalState reads fields in the same order. A write failure is only logged.
     */
    protected void saveLocalState() {
        DataOutputStream output = null;

        try {
            output = new DataOutputStream(DiskStorage.getInstance().openOutputStream("LinkHandler" + handlerId, "localState"));

            // State format version dependent, so the first is always version
            output.writeByte(1);

            output.writeBoolean(isEnabled());
            output.writeUTF(state);
            output.writeBoolean(remoteEnabled);

            writeState(output);
        } catch (IOException e) {
            OpLog.warning("link", "write link handler " + handlerId + " local state failed");
        } finally {
            IOUtils.closeQuietly(output);
        }
    }

    private void loadLocalState() {
        DataInputStream input = null;

        try {
            input = new DataInputStream(DiskStorage.getInstance().openInputStream("LinkHandler" + handlerId, "localState"));

            input.readByte(); // Version

            boolean enabled = input.readBoolean();
            String state = input.readUTF();
            boolean remoteEnabled = input.readBoolean();

            readState(input);

            // Fields are assigned only after every read has succeeded, subclass data included. On
            // IOException they keep their current values, and clearState resets the subclass data
            // instead.
            this.setEnabled(enabled);
            this.state = state;
            this.remoteEnabled = remoteEnabled;
        } catch (IOException e) {
            OpLog.warning("link", "load link handler " + handlerId + " local state failed");
            clearState();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Resets state to default and drops any pending round. On login, applyState(false) runs before
     * clearState. The reset is persisted at once.
     */
    public void onLoginChanged(boolean loggedIn) {
        state = "0";
        pending = false;
        remoteEnabled = false;
        if (loggedIn)
            applyState(false);
        clearState();

        saveLocalState();
    }

    public void onSyncDone(boolean success) {
        if (!pending)
            return;

        // beforeApply runs for failed rounds as well; a failure then only clears pending.
        beforeApply();

        if (!success) {
            pending = false;
            return;
        }

        final boolean prevRemoteEnabled = remoteEnabled;
        applyingRemote = true;
        try {
            applyChanges();

            // remoteEnabled follows whether onEnabled arrived this round. The state changes only
            // when a new one was received.
            remoteEnabled = changes.enabled;
            if (changes.newState != null)
                state = changes.newState;

        } catch (InvalidDataException e) {
            OpLog.error("link", "Error when applyRemoteChanges", e);
            // If applying throws, remoteEnabled is set to the inverse of its value before the
            // round, and the state is left unchanged.
            remoteEnabled = !prevRemoteEnabled;
        }

        saveLocalState();

        pending = false;
        applyingRemote = false;

        // An enabled remote side asks the manager for a change notification with zero delay.
        if (remoteEnabled)
            manager.notifyChanged(0);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling first ends any open round as failed. Enabling removes the handler before adding
     * it, so it is registered afresh.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            cancelPending();
            manager.removeHandlerObj(this);
        } else {
            manager.removeHandlerObj(this);
            manager.addHandler(this);
        }
    }

    // Item operations
    protected static final int NormalItem = 0;
    /**
     * Operation codes compared with Change.operation; addItem always writes NormalItem.
     */
    protected static final int ModifiedItem = 2;
}
