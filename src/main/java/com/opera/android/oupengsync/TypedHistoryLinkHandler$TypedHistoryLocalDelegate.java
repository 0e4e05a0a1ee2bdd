/*
 * Adapts the generic link handler's local-item interface to the TypedHistoryManager singleton,
 * using the manager's integer keys as item indices and entry UUIDs as item keys. Each method
 * forwards one call to the manager.
 */
package com.opera.android.oupengsync;

class TypedHistoryLinkHandler$TypedHistoryLocalDelegate extends GenericLinkHandler.LocalDelegate {
    private final TypedHistoryManager manager = TypedHistoryManager.getInstance();

    @Override
    int findIndex(String guid) {
        return this.manager.findKeyByUuid(guid);
    }

    int addEntry(String url, int lastVisitTime) {
        return this.manager.addEntry(url, lastVisitTime);
    }

    @Override
    void removeItem(int index) {
        this.manager.remove(index);
    }

    void setUuid(int index, String uuid) {
        this.manager.setUuid(index, uuid);
    }

    String getUrl(int index) {
        return this.manager.getUrl(index);
    }

    @Override
    int[] getItemIndices() {
        return this.manager.getKeys();
    }

    int getLastVisitTime(int index) {
        return this.manager.getLastVisitTime(index);
    }

    /**
     * Reports every index as present, including keys the manager no longer holds.
     */
    @Override
    boolean hasItem(int index) {
        return true;
    }

    @Override
    String getItemKey(int index) {
        return this.manager.getUuid(index);
    }
}
