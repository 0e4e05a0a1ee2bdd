/*
 * Runs one sync round per handler. writeRequest marks a request pending and clears the response
 * buffer. It then adds a reset or remove-all plus the sync token, lets the subclass add data, and
 * sends. The response arrives through DataHandler callbacks, and onSyncFinished applies it,
 * updates the token and reset flag, and saves. The enabled flag, token and reset flag are stored
 * together with subclass state under a key built from handlerId. A token of "0" means none.
 */
package com.opera.android.oupengsync;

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

/**
 * Base class for link handler.
 */
abstract class LinkHandler implements LinkClientListener {
  protected final LinkHandlerDelegate delegate;
  protected int handlerId;
  private boolean enabled = true;
  /**
   * True from writeRequest until onSyncFinished runs or the request is cancelled.
   */
  private boolean requestPending = false;
  /**
   * Set when the server asks for a reset or applying its response throws OutOfSyncException; it is
   * persisted.
   */
  protected boolean resetRequired = false;
  private String syncToken = "0";
  /**
   * True only while onSyncFinished applies a response.
   */
  protected boolean applyingRemote = false;
  protected final DataHandler responseHandler = new DataHandler();

  /**
   * Buffers one response; writeRequest resets it before each request, and the localId arguments
   * are ignored.
   */
  public class DataHandler implements LinkResponseHandler {
    List items = new ArrayList();
    boolean resetRequested = false;
    String newToken = null;

    protected DataHandler() {
    }

    void reset() {
      items.clear();
      resetRequested = false;
      newToken = null;
    }

    @Override
    public void onReset(int localId) {
      resetRequested = true;
    }

    @Override
    public void onToken(int localId, String token) {
      newToken = token;
    }

    @Override
    public void onItem(LinkData linkData) {
      items.add(linkData);
    }
  }

  LinkHandler(LinkHandlerDelegate linkDelegate) {
    delegate = linkDelegate;
  }

  protected abstract int getHandlerType();

  public String getDisplayName(String l10n) {
    return "";
  }

  protected void warnUnknownModify(int modifyIndex, LinkData remoteLinkData) {
    if (modifyIndex < 0 && remoteLinkData.operation == LinkConstants.OPERATION_MODIFY) {
      logMessage(String.format(Locale.US, "Try to modify an unexisted item %s, treat it as add", remoteLinkData.name));
    }
  }

  protected void warnUnknownRemove(String name) {
    logMessage(String.format(Locale.US, "Try to remove unexisted item %s, do nothing", name));
  }

  public void attach(OperaMainActivity activity) {
    // Must be set before loadLocalState, which builds its storage key from handlerId.
    handlerId = getHandlerType();
    setEnabled(true);
    loadLocalState();
  }

  @Override
  public void writeRequest(LinkRequestBuilder requestBuilder) {
    requestPending = true;

    responseHandler.reset();
    // Reset path: the token returns to "0", a reset is requested and every item is queued again.
    if (resetRequired) {
      syncToken = "0";
      requestBuilder.addReset(handlerId);
      markAllItemsForSync();
    } else if (hasNoSyncToken()) {
      // Only sent when there is no token and a subclass overrides shouldSendReset.
      if (shouldSendReset()) {
        requestBuilder.addRemoveAll(handlerId);
      }
      markAllItemsForSync();
    }
    // The token is always sent, and it is "0" after a reset.
    requestBuilder.addToken(handlerId, syncToken);
    buildRequest(requestBuilder);
    sendSyncRequest();
  }

  protected abstract void buildRequest(LinkRequestBuilder requestBuilder);

  /**
   * Add a deletion by a handler type id and an item name
   */
  protected void addDeletion(LinkRequestBuilder requestBuilder, int handlerType, String name) {
    LinkData linkData = new LinkData();
    linkData.handlerType = handlerType;
    // A remove record carries only type and name; flags stay 0.
    linkData.operation = LinkConstants.OPERATION_REMOVE;
    linkData.name = name;
    requestBuilder.addData(linkData);
  }

  private void loadLocalState() {
    DataInputStream in = null;
    try {
      in = new DataInputStream(DataStore.getInstance().openInputStream("LinkHandler" + handlerId, "localState"));
      // The version byte is read and ignored.
      in.readByte();
      boolean enabled = in.readBoolean();
      String syncToken = in.readUTF();
      boolean resetRequired = in.readBoolean();
      readLocalState(in);

      // Applied only after subclass state reads without error; on IOException these fields keep
      // their current values and the subclass state is cleared.
      setEnabled(enabled);
      this.syncToken = syncToken;
      this.resetRequired = resetRequired;
    } catch (IOException e) {
      OpLog.logError("link", "load link handler " + handlerId + " local state failed");
      resetLocalState();
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  protected void saveLocalState() {
    DataOutputStream out = null;
    try {
      // Layout: version byte, enabled, token, reset flag, then subclass state; the order must
      // match loadLocalState.
      out = new DataOutputStream(DataStore.getInstance().openOutputStream("LinkHandler" + handlerId, "localState"));
      out.writeByte(1); // version
      out.writeBoolean(isEnabled());
      out.writeUTF(syncToken);
      out.writeBoolean(resetRequired);
      writeLocalState(out);
    } catch (IOException e) {
      OpLog.logError("link", "write link handler " + handlerId + " local state failed");
    } finally {
      IOUtils.closeQuietly(out);
    }
  }

  protected abstract void readLocalState(DataInput in) throws IOException;
  protected abstract void writeLocalState(DataOutput out) throws IOException;

  @Override
  public void onSyncReset(boolean clearAllChanges) {
    syncToken = "0";
    requestPending = false;
    resetRequired = false;

    if (clearAllChanges) {
      // When clearAllChanges is set, local items are removed as well as queued changes.
      clearLocalItems(false);
    }
    resetLocalState();
    saveLocalState();
  }

  protected abstract void clearLocalItems(boolean onlyRemote);

  protected abstract void resetLocalState();

  @Override
  public void onSyncFinished(boolean success) {
    // Ignores results for cancelled or never-sent requests.
    if (!requestPending) {
      return;
    }

    // beginSync runs on failure as well as success.
    beginSync();
    if (success) {
      boolean wasReset = resetRequired;
      applyingRemote = true;
      try {
        applyRemoteChanges();
        resetRequired = responseHandler.resetRequested;
        if (responseHandler.newToken != null) {
          // A null token leaves the previous one in place.
          syncToken = responseHandler.newToken;
        }
      } catch (OutOfSyncException e) {
        OpLog.logException("link", "Error when applyRemoteChanges", e);
        // If this round was not a reset, a reset is scheduled; if it already was, resetRequired
        // becomes false, so a second reset is not scheduled.
        resetRequired = !wasReset;
      }
      saveLocalState();

      applyingRemote = false;
      requestPending = false;
      if (resetRequired) {
        // Notifies with 0, not handlerId.
        delegate.notifyRemoteChanged(0);
      }
    } else {
      requestPending = false;
    }
  }

  protected boolean shouldSendReset() {
    return false;
  }

  protected abstract void beginSync();

  protected abstract void markAllItemsForSync();

  protected abstract void applyRemoteChanges() throws OutOfSyncException;

  protected abstract void sendSyncRequest();

  protected void throwOutOfSync(String message) throws OutOfSyncException {
    throw new OutOfSyncException(getHandlerType(), message);
  }

  protected void logMessage(String message) {
  }

  protected boolean hasNoSyncToken() {
    return syncToken.equals("0");
  }

  protected boolean isAddition(LinkData remoteLinkData) {
    return remoteLinkData.operation == LinkConstants.OPERATION_REMOVE;
  }

  protected void notifyLocalChange() {
    // Changes made while disabled are still queued but not signalled.
    if (isEnabled()) {
      delegate.notifyHandlerChanged(handlerId);
    }
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (!enabled) {
      // Cancelling runs onSyncFinished(false) before the handler is unregistered.
      cancelPendingSync();
      delegate.removeListener(this);
    } else {
      // re-order the listeners
      delegate.removeListener(this);
      delegate.addListener(this);
    }
  }

  protected void cancelPendingSync() {
    if (requestPending) {
      onSyncFinished(false);
    }
  }
}
