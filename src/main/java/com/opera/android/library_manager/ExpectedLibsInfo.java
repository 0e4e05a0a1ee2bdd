/*
 * Describes one library build as its id, ABI, version number and a map from file name to MD5 hash,
 * and converts it to and from a JSON object. The JSON has the keys "id", "abi" and "version", plus
 * a "files" array of objects holding "name" and "md5". fromJson builds an instance through the
 * private three-argument constructor and then fills the map from that array. equals compares all
 * four parts, so two instances match only when every file hash matches too.
 */
package com.opera.android.library_manager;

import com.opera.android.utilities.OpLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds information about all files that make up a library:
 * its id, MD5 hashes for each file, ABI and the version of the
 * manifest format.
 */
public class ExpectedLibsInfo {
    private final String libraryId;
    private final String abi;
    private final int version;

    /**
     * Maps file name to MD5 string; a file name can appear at most once, so getFileHash returns
     * null for any file not listed.
     */
    private final HashMap fileHashes;

    ExpectedLibsInfo(ExpectedLibsInfo info) {
        libraryId = info.libraryId;
        abi = info.abi;
        version = info.version;
        // The map is cloned so that the copy has its own map: later puts on either instance do not
        // reach the other.
        fileHashes = (HashMap)info.fileHashes.clone();
    }

    private ExpectedLibsInfo(String libraryId, String abi, int version) {
        this.libraryId = libraryId;
        this.abi = abi;
        this.version = version;
        this.fileHashes = new HashMap();
    }

    /**
     * Fills only the two entries "libopera.so" and "opera.pak", so these two names are all that a
     * later getFileHash can find.
     */
    ExpectedLibsInfo(String libraryId, String abi, int version,
                         String libHash, String pakHash) {
        this(libraryId, abi, version);
        fileHashes.put("libopera.so", libHash);
        fileHashes.put("opera.pak", pakHash);
    }

    /**
     * Returns null for null input, and also when any key is missing or has the wrong type, since
     * every such JSONException lands in the catch. For example, {"id":"x","abi":"arm","version":1}
     * with no "files" array gives null. If two entries share a name, the later one replaces the
     * earlier hash.
     */
    public static ExpectedLibsInfo fromJson(String info) {
        ExpectedLibsInfo objInfo = null;
        if (info != null) {
            try {
                JSONObject json = new JSONObject(info);
                objInfo = new ExpectedLibsInfo(json.getString("id"),
                        json.getString("abi"),
                        json.getInt("version"));
                JSONArray files = json.getJSONArray("files");
                for (int i = 0; i < files.length(); i++) {
                    json = files.getJSONObject(i);
                    objInfo.fileHashes.put(json.getString("name"), json.getString("md5"));
                }
            } catch (JSONException e) {
                objInfo = null;
                OpLog.error("ExpectedLibsInfo", "Failed to parse expected library info");
            }

        }
        return objInfo;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getFileHash(String file) {
        return (String)fileHashes.get(file);
    }

    public String getAbi() {
        return abi;
    }

    /**
     * The order of the "files" array follows HashMap iteration, not insertion order. The method
     * returns null when a JSONException is thrown.
     */
    public String toJson() {
        JSONObject json = new JSONObject();
        JSONArray files = new JSONArray();
        String res;
        try {
            json.put("id", libraryId);
            json.put("abi", abi);
            json.put("version", version);
            Set entrySet = fileHashes.entrySet();
            for (Object aFileEntrySet : entrySet) {
                Map.Entry<String, String> file = (Map.Entry<String, String>) aFileEntrySet;
                JSONObject fileJson = new JSONObject();
                fileJson.put("name", file.getKey());
                fileJson.put("md5", file.getValue());
                files.put(fileJson);
            }
            json.put("files", files);
            res = json.toString();
        } catch (JSONException e) {
            res = null;
            OpLog.error("ExpectedLibsInfo", "failed to generate json string");
        }
        return res;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof ExpectedLibsInfo) {
            ExpectedLibsInfo another = (ExpectedLibsInfo) obj;
            return libraryId.equals(another.libraryId)
                    && abi.equals(another.abi)
                    && version == another.version
                    && fileHashes.equals(another.fileHashes);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Every instance hashes to the same constant, which still agrees with equals; with
        // assertions enabled the call fails before it returns.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }
}
