package com.opera.android.bream;

/**
 * The calls that the Bream VM makes into Java (BreamVMInvokes implements them), and the listener
 * types that Java hands to the VM through VMEntry and Bream. The nested types keep the binary
 * names (VMInvokes$HistoryListener, ...) that VMEntry's native signatures name.
 */
public abstract class VMInvokes {

    public abstract int checkSpecialLink(String url);

    public abstract void cancelFontCalculation();

    public abstract void startFontCalculation(int total);

    public abstract void httpGet(String url, String headers, int requestId);

    public abstract void httpPost(String url, String headers, String body, int requestId);

    public abstract byte[] encodeText(String text, String encoding);

    public abstract int[] getWordRanges(String text, boolean fillSpaces);

    public abstract NativeFileSystem getFileSystem();

    public abstract void ignore(String string);

    public abstract String getPlatformName();

    public abstract String lowerCase(String s);

    public abstract boolean getSetting(String name);

    public abstract String[] listMhtmlFiles();

    public abstract String[] listArchiveFiles();

    public abstract String getNativeIdentifier();

    public abstract String getNativeSignature();

    public abstract void resetPlatform();

    /** The device file system as the VM sees it. */
    public abstract static class NativeFileSystem {
        public abstract int getDrives();

        public abstract int openDocument(String path, String filter);

        public abstract int getFileChooser(String root, String mimeType, boolean saveMode, int vmId);

        public abstract long getAvailableSpace(String path);

        public abstract DirectoryIterator openDirectory(String path, String filter);

        public abstract NativeFileSystemDrive getDefaultDrive();

        public abstract boolean fileExists(String path);

        public abstract boolean deleteFile(String path);

        public abstract boolean createFolder(String path);

        public abstract int getPredefinedPathForMimeType(String mimeType);
    }

    /** A listing of one directory, handed to the VM. */
    public abstract static class DirectoryIterator {
    }

    /** A drive of the file system, handed to the VM. */
    public abstract static class NativeFileSystemDrive {
    }

    /**
     * Told of changes to the browsing history. Two generations of listeners use two sets of names
     * for the same three changes (added, changed, removed); a listener overrides the set it knows.
     */
    public abstract static class HistoryListener {
        public void onHistoryAdded(int id) {
        }

        public void onHistoryChanged(int id, boolean moved) {
        }

        public void onHistoryRemoved(int id, String url, boolean last) {
        }

        public void onItemAdded(int id) {
        }

        public void onItemChanged(int id, boolean moved) {
        }

        public void onItemRemoved(int id, String url, boolean last) {
        }
    }

    /** Told when the notification state of the favorite with the given URL changes. */
    public abstract static class FavNotificationListener {
        public abstract void onNotificationChanged(String favUrl);
    }

    /** The Java side's view of the VM's favorites. */
    public abstract static class FavoriteSourceListener {
    }

    /** Gets the settings of the gift pings and their outcomes. */
    public abstract static class MarketingClient {
        public abstract String getStringValue(String key);

        public abstract int getIntValue(String key);

        public abstract boolean onPingResponse(String data);

        public abstract void onPingReset();

        public abstract void onPingError(int error, String text);
    }

    /** A native text box of a page that the VM shows. */
    public abstract static class NativeTextBox {
    }

    /** Told when the pushed content has been loaded. */
    public abstract static class PushedContentListener {
        public abstract void onFinished(boolean hasIcons);
    }

    /** Told when the search history changes. */
    public abstract static class SearchHistoryListener {
        public abstract void onHistoryChanged();
    }

    /** Told of each tab of the state kept by an earlier version, in tab order. */
    public abstract static class TabStateMigrationListener {
        public abstract void onTab(String url, boolean active);
    }

    /** Gets the VM's search suggestions. */
    public abstract static class SuggestionListener {
    }

    /** Gets the outcome of a request: a(code, body) on failure, a(body) on success. */
    public abstract static class ObspClientListener {
        public abstract void a(int responseCode, String responseBody);

        public abstract void a(String responseBody);
    }
}
