/*
 * Parses a JSON patch description into a version and a list of per-file entries. Each entry gives
 * the file name, the hash of its patch, and the hashes the file must have before and after
 * patching. parse returns null on null input or on any JSON error, such as a missing key or a
 * wrong type, so callers get either a complete manifest or none.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Information of patch to be applied to library binary and it's files.
 */
public class PatchManifest {

    /**
     * One manifest entry, where patchFileName is derived from the name rather than read from the
     * JSON.
     */
    public static class PatchFile {
        public String name;
        public String md5;
        public String oldFileMd5;
        public String newFileMd5;

        public String patchFileName;
    }

    private int version;
    private final List<PatchFile> files = new ArrayList<PatchFile>();

    public int getVersion() {
        return version;
    }

    /**
     * Returns the live list, not a copy, and an empty patchfiles array gives an empty list.
     */
    public List<PatchFile> getFiles() {
        return files;
    }

    public static PatchManifest parse(String json) {
        if (json == null)
            return null;

        PatchManifest manifest;
        try {
            JSONObject obj = new JSONObject(json);
            manifest = new PatchManifest();
            manifest.version = obj.getInt("version");

            JSONArray patchfiles = obj.getJSONArray("patchfiles");
            for (int i = 0; i < patchfiles.length(); i++) {
                JSONObject file = patchfiles.getJSONObject(i);
                PatchFile libraryFile = new PatchFile();
                libraryFile.name = file.getString("name");
                libraryFile.md5 = file.getString("md5");
                libraryFile.oldFileMd5 = file.getString("oldfilemd5");
                libraryFile.newFileMd5 = file.getString("newfilemd5");
                // For example, the name "opera.pak" gives "opera.pak.patch", the file that
                // LibraryPatcher looks for in its temp directory.
                libraryFile.patchFileName = libraryFile.name + ".patch";

                manifest.files.add(libraryFile);
            }
        } catch (JSONException e) {
            manifest = null;
        }
        return manifest;
    }

}
