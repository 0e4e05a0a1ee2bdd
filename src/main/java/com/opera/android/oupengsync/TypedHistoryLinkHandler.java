/*
 * Syncs typed-history entries. buildRequest turns pending local modifications into
 * TypedHistoryData records and then appends deletions; applyRemoteChanges writes remote entries
 * into the TypedHistoryManager through the local delegate. The constructor hooks this handler's
 * local data listener into the manager singleton, so changes the manager reports reach this
 * handler's local state.
 */
package com.opera.android.oupengsync;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.List;
import java.util.Locale;

class TypedHistoryLinkHandler extends GenericLinkHandler {
    private final TypedHistoryLinkHandler$TypedHistoryLocalDelegate localDelegate = new TypedHistoryLinkHandler$TypedHistoryLocalDelegate();

    TypedHistoryLinkHandler(LinkHandlerDelegate delegate) {
        super(delegate);
        TypedHistoryManager.getInstance().setListener(localDataListener);
    }

    @Override
    protected int getHandlerType() {
        return 3;
    }

    @Override
    protected GenericLinkHandler.LocalDelegate createLocalDelegate() {
        return localDelegate;
    }

    @Override
    protected void buildRequest(LinkRequestBuilder builder) {

        super.buildRequest(builder);
        SparseArray<LinkLocalState.Modification> modifications = localState.getModifications();
        for (int i = 0, length = modifications.size(); i < length; i++) {

            LinkLocalState.Modification modification = modifications.valueAt(i);
            TypedHistoryData data = new TypedHistoryData();
            fillLinkData(data, modification);
            // A modification whose link name comes out empty from fillLinkData is skipped and
            // never sent.
            if (!TextUtils.isEmpty(data.name)) {
                // flag 1: url changed, flag 2: last visit time changed
                if ((modification.flags & 1) != 0) {
                    data.url = localDelegate.getUrl(modification.index);
                }
                if ((modification.flags & 2) != 0) {
                    data.lastVisitTime = localDelegate.getLastVisitTime(modification.index);
                }
                builder.addData(data);
            }

        }
        addDeletions(builder);

    }

    @Override
    protected void applyRemoteChanges() throws OutOfSyncException {
        super.applyRemoteChanges();
        for (Object od : responseHandler.items) {
            LinkData data = (LinkData) od;
            int index = findItemIndex(data.name);
            // This branch handles only items that are not additions and whose name matches no
            // local key; additions go through applyRemoteAdds below.
            if (!isAddition(data)) {
                TypedHistoryData typedData = (TypedHistoryData) data;
                if (index < 0) {
                    warnUnknownModify(index, typedData);
                    if (TextUtils.isEmpty(typedData.url)) {
                        throwOutOfSync(String.format(Locale.US, "New typed content %s without content", typedData.name));
                    }
                    // addEntry normalizes the URL. If that URL is already stored, it returns the
                    // existing key and only updates the visit time, so setUuid then gives that
                    // existing entry the remote UUID.
                    int key = localDelegate.addEntry(typedData.url, typedData.lastVisitTime);
                    localDelegate.setUuid(key, typedData.name);
                }
            }
        }
        applyRemoteAdds();
        // Local modifications are dropped only after all remote changes have been applied.
        localState.clear();
    }
}
