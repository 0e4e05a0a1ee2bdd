/*
 * Implements the index-based half of a sync handler. A LocalDelegate, made by the subclass in
 * attach, reaches stored items by int index and string key. GenericLocalDataListener turns local
 * storage events into entries in LinkLocalState, either per-index modification flags or name-based
 * deletions, and then signals the delegate. That state is saved and restored through the base
 * class's local-state stream. localDelegate exists only after attach, so every method that uses it
 * needs attach first.
 */
package com.opera.android.oupengsync;

import android.text.TextUtils;

import com.opera.android.OperaMainActivity;
import com.opera.android.link.LinkLocalDataListener;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Base class for handlers with a generic (index based) LinkData.name field implementation.
 */
abstract class GenericLinkHandler extends LinkHandler {
  /**
   * Access the local data storage
   */
  public abstract static class LocalDelegate {
    protected LocalDelegate() {
    }

    /** Locate the item index by its name.
     * @return return the index, or a negative value if not found
     */
    abstract int findIndex(String name);
    abstract void removeItem(int itemIndex);
    abstract int[] getItemIndices();
    abstract boolean hasItem(int itemIndex);
    abstract String getItemKey(int itemIndex);
    /**
     * Defaults to no item being protected, so clearLocalItems(false) removes every item unless a
     * subclass overrides this.
     */
    boolean isItemProtected(int itemIndex) {
      return false;
    }
  }

  /**
   * A non-static inner class, so it reads and changes the enclosing handler's localState,
   * applyingRemote and pending request.
   */
  public class GenericLocalDataListener implements LinkLocalDataListener {
    protected GenericLocalDataListener() {
    }

    @Override
    public void onItemRemoved(int itemIndex) {
      recordRemoval(itemIndex);
    }

    @Override
    public void onSyncProgress(int itemIndex, int flags) {
      recordModification(itemIndex, flags);
    }

    @Override
    public void onSyncError(String itemName) {
      // Uses handlerId as the deletion type, so the record is sent under this handler's own type.
      recordDeletion(itemName, handlerId);
    }

    @Override
    public void onSyncComplete() {
      saveLocalState();
    }

    /**
     * Returns false and queues nothing while a server response is being applied, or when the index
     * is not present in storage.
     */
    protected boolean recordModification(int itemIndex, int flags) {
      if (applyingRemote || !localDelegate.hasItem(itemIndex)) {
        return false;
      }

      // Cancels any in-flight request first; that request's later onSyncFinished then returns
      // early because requestPending is false.
      cancelPendingSync();

      int forcedFlags = getForcedFlags();
      // If any forced bit is present, all forced bits are added; e.g. forced 0b0110 and flags
      // 0b0010 give 0b0110, while flags 0b0001 stay unchanged.
      if ((flags & forcedFlags) != 0) {
        flags |= forcedFlags;
      }

      localState.addModification(itemIndex, flags);
      notifyLocalChange();
      return true;
    }

    protected boolean recordRemoval(int itemIndex) {
      // A removal is stored as a modification with REMOVE (-1) flags, which absorb any other flags
      // under OR.
      return recordModification(itemIndex, LinkLocalState.Modification.REMOVE);
    }

    /**
     * Unlike modifications, deletions are kept by name and type and are never merged, so repeated
     * calls queue duplicates.
     */
    protected boolean recordDeletion(String name, int type) {
      if (applyingRemote) {
        return false;
      }

      cancelPendingSync();

      localState.addDeletion(name, type);
      notifyLocalChange();
      return true;
    }
  }

  protected LinkLocalState localState;
  protected GenericLocalDataListener localDataListener;
  /**
   * Null until attach creates it.
   */
  LocalDelegate localDelegate;

  GenericLinkHandler(LinkHandlerDelegate delegate) {
    super(delegate);
    // getHandlerType runs here, before subclass field initializers, so overrides must not depend
    // on subclass fields.
    localState = new LinkLocalState(getHandlerType());
    localDataListener = new GenericLocalDataListener();
  }

  /**
   * Retrieve the name of an item by its index, or null for a negative index
   */
  protected String getItemName(int index) {
    // Negative indices, such as a not-found result, give a null name without calling the delegate.
    return index < 0 ? null : localDelegate.getItemKey(index);
  }

  protected abstract LocalDelegate createLocalDelegate();

  @Override
  public void attach(OperaMainActivity activity) {
    super.attach(activity);

    // Runs after super.attach, which has already set handlerId, registered the listener and loaded
    // saved state.
    localDelegate = createLocalDelegate();
  }

  /**
   * Fill the common operation data fields for a local modification
   */
  protected void fillLinkData(LinkData linkData, LinkLocalState.Modification m) {
    linkData.handlerType = getHandlerType();
    linkData.operation = m.flags == LinkLocalState.Modification.REMOVE ? 1 : LinkConstants.OPERATION_MODIFY;
    // The name is looked up from current storage when the data is built, not when the change was
    // queued.
    linkData.name = getItemName(m.index);
    linkData.flags = m.flags;
  }

  @Override
  protected void readLocalState(DataInput in) throws IOException {
    localState.readFrom(in);
  }

  @Override
  protected void writeLocalState(DataOutput out) throws IOException {
    localState.writeTo(out);
  }

  /** Locate the item index by its name.
   * @return return the index or -1 if not found
   */
  protected int findItemIndex(String name) {
    // A null or empty name short-circuits to -1 without calling the delegate.
    return TextUtils.isEmpty(name) ? -1 : localDelegate.findIndex(name);
  }

  @Override
  protected void buildRequest(LinkRequestBuilder requestBuilder) {
  }

  /**
   * Add all the local deletion records to the builder
   */
  protected void addDeletions(LinkRequestBuilder requestBuilder) {
    // Sends deletions in the order they were queued, each with its stored type.
    for (LinkLocalState.Deletion d : (List<LinkLocalState.Deletion>) localState.getDeletions()) {
      addDeletion(requestBuilder, d.type, d.name);
    }
  }

  @Override
  protected void clearLocalItems(boolean onlyRemote) {
    for (int itemIndex : localDelegate.getItemIndices()) {
      // With onlyRemote true every item is removed; with false, protected items are kept.
      if (onlyRemote || !localDelegate.isItemProtected(itemIndex)) {
        localDelegate.removeItem(itemIndex);
      }
    }
  }

  @Override
  protected void beginSync() {
    delegate.startSync(getHandlerType());
  }

  @Override
  protected void sendSyncRequest() {
    delegate.sendRequest(getHandlerType(), responseHandler);
  }

  @Override
  protected void applyRemoteChanges() throws OutOfSyncException {
    if (resetRequired) {
      // Clears all local items when the current round carries a reset.
      clearLocalItems(true);
    }
  }

  protected int getForcedFlags() {
    // No forced flags by default, so recordModification leaves flags unchanged.
    return 0;
  }

  protected void applyRemoteAdds() {
    for (LinkData linkData : (List<LinkData>) responseHandler.items) {
      if (isAddition(linkData)) {
        int i = findItemIndex(linkData.name);
        // i is negative for an empty or unknown name, and that case only logs.
        if (i >= 0) {
          localDelegate.removeItem(i);
        } else {
          warnUnknownRemove(linkData.name);
        }
      }
    }
  }

  @Override
  protected void resetLocalState() {
    localState.clear();
  }

  @Override
  protected void markAllItemsForSync() {
    // Drops queued deletions and modifications, then queues every current index with REMOVE flags.
    localState.clear();

    for (int index : localDelegate.getItemIndices()) {
      localState.addModification(index, LinkLocalState.Modification.REMOVE);
    }
  }
}
