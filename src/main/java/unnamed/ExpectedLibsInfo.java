package unnamed;

import com.opera.android.utilities.OpLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expected native library set: id, ABI, version and md5 hashes of its files
 */
public class ExpectedLibsInfo {

	private final String id;
	private final String abi;
	private final int version;
	// key is file name, value is its md5 hash
	private final HashMap<String, String> fileHashes;

	/**
	 * Create an instance not containing any files
	 *
	 * @param id id of the library set
	 * @param abi abi of native files
	 * @param version version of lib set
	 */
	private ExpectedLibsInfo(String id, String abi, int version){
		this.id = id;
		this.abi = abi;
		this.version = version;
		this.fileHashes = new HashMap<String, String>();
	}

	ExpectedLibsInfo(ExpectedLibsInfo info) {
		this.id = info.id;
		this.abi = info.abi;
		this.version = info.version;
		// Cloning gives the copy its own map, so later puts on either object do not affect the
		// other.
		this.fileHashes = (HashMap<String, String>) info.fileHashes.clone();
	}

	/**
	 * Registers exactly the two files "libopera.so" and "opera.pak" with the given hashes.
	 */
	ExpectedLibsInfo(String id, String abi, int version, String libHash, String pakHash) {
		this(id, abi, version);

		fileHashes.put("libopera.so", libHash);
		fileHashes.put("opera.pak", pakHash);
	}

	/**
	 * Get id of library set
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get ABI of library set
	 */
	public String getAbi() {
		return abi;
	}

	/**
	 * Get md5 hash from filename
	 *
	 * @param fileName name of file to get hash from
	 * @return string with md5 hash of file or null if there is no such file
	 */
	public String getFileHash(String fileName) {
		return fileHashes.get(fileName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ExpectedLibsInfo)) {
			return false;
		}

		ExpectedLibsInfo other = (ExpectedLibsInfo) o;
		// All fields take part, including the full file map. id and abi are dereferenced, so they
		// must not be null.
		boolean equals = id.equals(other.id) && abi.equals(other.abi)
				&& version == other.version && fileHashes.equals(other.fileHashes);

		return equals;
	}

	public String toJson() {
		JSONObject result = new JSONObject();
		JSONArray filesJsonArray = new JSONArray();
		try {
			result.put("id", id);
			result.put("abi", abi);
			result.put("version", version);

			// Files follow HashMap iteration order, so the JSON text may differ between equal
			// objects.
			for (Map.Entry<String, String> filehash : fileHashes.entrySet()) {
				JSONObject fileJson = new JSONObject();
				fileJson.put("name", filehash.getKey());
				fileJson.put("md5", filehash.getValue());
				filesJsonArray.put(fileJson);
			}
			result.put("files", filesJsonArray);
		} catch (JSONException e) {
			OpLog.logError("ExpectedLibsInfo", "failed to generate json string");
			// Returns null rather than partial JSON.
			return null;
		}
		return result.toString();
	}

	public static ExpectedLibsInfo fromJson(String json) {
		if (json == null)
			return null;
		ExpectedLibsInfo result = null;
		try {
			// Any missing or mistyped key yields null, never a partially filled object. fromJson
			// of toJson gives an object equal to the source.
			JSONObject jsonObj = new JSONObject(json);
			result = new ExpectedLibsInfo(jsonObj.getString("id"), jsonObj.getString("abi"),
					jsonObj.getInt("version"));
			JSONArray filesArrayJson = jsonObj.getJSONArray("files");
			for (int i = 0; i < filesArrayJson.length(); i++) {
				JSONObject fileJson = filesArrayJson.getJSONObject(i);
				result.fileHashes.put(fileJson.getString("name"), fileJson.getString("md5"));
			}
		} catch (JSONException e) {
			OpLog.logError("ExpectedLibsInfo", "Failed to parse expected library info");
			result = null;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// A constant keeps equal objects at equal hashes, but every instance shares one hash
		// bucket.
		return 42;
	}
}
