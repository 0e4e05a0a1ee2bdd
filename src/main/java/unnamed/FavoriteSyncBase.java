/*
 * Shared sync machinery: a ChangeStore model of per-id flags and named entries, a Store supplied
 * by the subclass through loadLocalState when attached, and a BaseListener that turns local edits
 * into model entries. clearChanges seeds the model with every store id flagged -1, which bindItem
 * reports as operation 1. Store is null until attach runs, and the listener callbacks,
 * removeStale, clearChanges and applyState all dereference it.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.OperaMainActivity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

abstract class FavoriteSyncBase extends LinkHandler {
    /**
     * Persisted by writeState and readState and emptied by clearState.
     */
    protected ChangeStore model = new ChangeStore();
    protected BaseListener listener = new BaseListener();
    private Store store;

    /**
     * isLocked defaults to false, so applyState(false) removes every id unless a subclass
     * overrides it.
     */
    public static abstract class Store {
        abstract int findIdByUuid(String uuid);

        abstract int[] getAllIds();

        abstract String getTitle(int id);

        abstract boolean isSyncable(int id);

        abstract void remove(int id);

        protected Store() {
        }

        boolean isLocked(int id) {
            return false;
        }
    }

    protected abstract Store loadLocalState();

    FavoriteSyncBase(HandlerManager manager) {
        super(manager);
    }

    @Override
    public void attach(OperaMainActivity activity) {
        super.attach(activity);
        this.store = loadLocalState();
    }

    @Override
    protected void writeItems(ChangeWriter writer) {
    }

    protected int getSyncFlags() {
        return 0;
    }

    protected void addAllItems(ChangeWriter writer) {
        for (ChangeStore.NamedEntry pair : this.model.getNamedEntries()) {
            addItem(writer, pair.kind, pair.name);
        }
    }

    /**
     * Flags -1 give operation 1, any other value gives 2; the name is the id's title, null when
     * the id is negative.
     */
    protected void bindItem(Change info, ChangeStore.FlagEntry entry) {
        info.dataType = getType();
        info.operation = entry.flags == -1 ? 1 : 2;
        info.name = getTitle(entry.id);
        info.flags = entry.flags;
    }

    @Override
    protected void beforeApply() {
        this.manager.activate(getType());
    }

    @Override
    protected void afterSync() {
        this.manager.registerSink(getType(), this.changes);
    }

    /**
     * Removes every change that isNormal selects; a uuid with no local id only produces a warning.
     */
    protected void removeStale() {
        for (Change item : this.changes.items) {
            if (isNormal(item)) {
                int id = findIdByUuid(item.name);
                if (id >= 0) {
                    this.store.remove(id);
                } else {
                    warnRemoveMissing(item.name);
                }
            }
        }
    }

    @Override
    protected void applyChanges() throws InvalidDataException {
        // With remote enabled, local state is fully cleared before the subclass applies changes.
        if (this.remoteEnabled) {
            applyState(true);
        }
    }

    @Override
    protected void writeState(DataOutput output) throws IOException {
        this.model.write(output);
    }

    @Override
    protected void readState(DataInput input) throws IOException {
        this.model.read(input);
    }

    @Override
    protected void clearState() {
        this.model.clear();
    }

    @Override
    protected void clearChanges() {
        // Every id gets flag -1, whose bits are all set, so the next write sends each item in
        // full.
        this.model.clear();
        for (int id : this.store.getAllIds()) {
            this.model.addFlag(id, -1);
        }
    }

    /**
     * Negative ids, such as -1 for "no sibling", yield null instead of reaching the store.
     */
    protected String getTitle(int id) {
        if (id < 0) {
            return null;
        }
        return this.store.getTitle(id);
    }

    protected int findIdByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return -1;
        }
        return this.store.findIdByUuid(uuid);
    }

    public class BaseListener implements DownloadListener2 {
        protected BaseListener() {
        }

        @Override
        public void onStart() {
            FavoriteSyncBase.this.saveLocalState();
        }

        @Override
        public void onErrorCode(int errorCode) {
            removeItem(errorCode);
        }

        protected boolean removeItem(int id) {
            return moveItem(id, -1);
        }

        @Override
        public void onProgress(int flags, int step) {
            moveItem(flags, step);
        }

        protected boolean moveItem(int id, int step) {
            // Ignored during a remote apply and for ids that are not syncable. With w = 3, step 1
            // becomes 3, step 4 stays 4, and -1 stays -1, since -1 | 3 = -1.
            if (FavoriteSyncBase.this.applyingRemote || !FavoriteSyncBase.this.store.isSyncable(id)) {
                return false;
            }
            FavoriteSyncBase.this.cancelPending();
            int w = FavoriteSyncBase.this.getSyncFlags();
            if ((step & w) != 0) {
                step |= w;
            }
            FavoriteSyncBase.this.model.addFlag(id, step);
            FavoriteSyncBase.this.removeHandler();
            return true;
        }

        @Override
        public void onMessage(String uuid) {
            addUuid(uuid, FavoriteSyncBase.this.handlerId);
        }

        /**
         * The pending sync is cancelled and the uuid is stored under flags; during a remote apply
         * it returns false and records nothing.
         */
        protected boolean addUuid(String uuid, int flags) {
            if (FavoriteSyncBase.this.applyingRemote) {
                return false;
            }
            FavoriteSyncBase.this.cancelPending();
            FavoriteSyncBase.this.model.addNamed(uuid, flags);
            FavoriteSyncBase.this.removeHandler();
            return true;
        }
    }

    /**
     * With all false, only ids whose isLocked returns true survive.
     */
    @Override
    protected void applyState(boolean all) {
        for (int id : this.store.getAllIds()) {
            if (all || !this.store.isLocked(id)) {
                this.store.remove(id);
            }
        }
    }
}
