package com.opera.android.library_manager;

/**
 * Holds information about a library dirent installed on the device:
 * its id, MD5 hashes for each file, its ABI.
 *
 */
public class InstalledLibsInfo extends ExpectedLibsInfo {

    /**
     * Goes through the copy constructor, so the file-hash map is cloned.
     */
    public InstalledLibsInfo(ExpectedLibsInfo info) {
        super(info);
    }

    public InstalledLibsInfo(String libraryId, String abi, int version,
                             String libHash, String pakHash) {
        super(libraryId, abi, version, libHash, pakHash);
    }

    // parses the JSON form and wraps the result as installed info
    public static InstalledLibsInfo parseInstalled(String info) {
        // Null whenever fromJson gives null, which covers null input and malformed JSON.
        ExpectedLibsInfo objInfo = ExpectedLibsInfo.fromJson(info);
        return objInfo != null ? new InstalledLibsInfo(objInfo) : null;
    }

    @Override
    public String toJson() {
        return super.toJson();
    }
}
