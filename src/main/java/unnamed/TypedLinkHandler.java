/*
 * Handler for type 3 that syncs typed history through a TypedState adapter over
 * TypedHistoryManager. TypedState maps the Store operations onto that manager and stores each sync
 * name as an entry's title. After the base output, writeItems adds one TypedChange per recorded
 * flag entry, filling content when bit 1 is set and the content type when bit 2 is set. After the
 * base apply, applyChanges creates local entries for incoming non-normal items not found locally,
 * then calls removeStale and clears the change model.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Locale;

class TypedLinkHandler extends FavoriteSyncBase {

    static class TypedState extends Store {
        private final TypedHistoryManager store = TypedHistoryManager.getInstance();

        private TypedState() {
        }

        @Override
        void remove(int id) {
            store.removeEntry(id);
        }

        @Override
        int[] getAllIds() {
            return store.getIds();
        }

        @Override
        String getTitle(int id) {
            return store.getTitle(id);
        }

        @Override
        int findIdByUuid(String uuid) {
            // The sync name is stored as the entry's title (see setNameById), so the lookup goes
            // by title.
            return store.getIdByTitle(uuid);
        }

        void setNameById(int id, String name) {
            store.setTitle(id, name);
        }

        int addName(String name, int contentType) {
            return store.recordTypedUrl(name, contentType);
        }

        String getNameAt(int id) {
            return store.getUrl(id);
        }

        int getFlagAt(int id) {
            return store.getVisitCount(id);
        }

        @Override
        boolean isSyncable(int id) {
            return true;
        }
    }

    private final TypedState typedState = new TypedState();

    TypedLinkHandler(HandlerManager manager) {
        super(manager);
        TypedHistoryManager.getInstance().setListener(listener);
    }

    @Override
    protected Store loadLocalState() {
        return typedState;
    }

    @Override
    protected void writeItems(ChangeWriter writer) {
        super.writeItems(writer);

        SparseArray<ChangeStore.FlagEntry> flags = model.getFlagEntries();
        for (int i = 0, n = flags.size(); i < n; i++) {
            ChangeStore.FlagEntry record = flags.valueAt(i);
            TypedChange item = new TypedChange();
            bindItem(item, record);

            // Only items that could be bound to a name are written
            if (!TextUtils.isEmpty(item.name)) {
                // Flag bits select fields: flags 3 fills both content and contentType, and flags 1
                // fills only content. Fields left unset stay null and 0.
                if ((record.flags & 1) != 0)
                    item.content = typedState.getNameAt(record.id);
                if ((record.flags & 2) != 0)
                    item.contentType = typedState.getFlagAt(record.id);

                writer.writeItem(item);
            }
        }

        addAllItems(writer);
    }

    @Override
    protected void applyChanges() throws InvalidDataException {
        super.applyChanges();

        TypedChange item;
        int index;
        for (Change itemX : changes.items) {
            // The index is looked up before the normal-item check but is used only for non-normal
            // items.
            index = this.findIdByUuid(itemX.name);
            if (isNormal(itemX))
                continue;

            // Non-normal items are cast to TypedChange, so they must arrive as that type.
            item = (TypedChange) itemX;

            // Only items missing locally are added
            if (index < 0) {
                checkModify(index, item);
                // A missing item with empty content throws InvalidDataException. This stops the
                // loop and skips removeStale and the model clear.
                if (TextUtils.isEmpty(item.content))
                    fail(String.format(Locale.US, "New typed content %s without content", item.name));

                // The new entry's title is set to the sync name, so later lookups by name find it.
                index = typedState.addName(item.content, item.contentType);
                typedState.setNameById(index, item.name);
            }
        }

        removeStale();

        // Clear records of the model
        model.clear();
    }

    @Override
    protected int getType() {
        return 3;
    }
}
