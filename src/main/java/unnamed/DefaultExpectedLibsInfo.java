/*
 * Wraps ExpectedLibsInfo with the same constructors and JSON output, and adds a factory that
 * parses JSON and wraps the result.
 */
package unnamed;

public class DefaultExpectedLibsInfo extends ExpectedLibsInfo {

    public DefaultExpectedLibsInfo(ExpectedLibsInfo info) {
        super(info);
    }

    public DefaultExpectedLibsInfo(String id, String abi, int version,
                                   String libHash, String pakHash) {
        super(id, abi, version, libHash, pakHash);
    }

    @Override
    public String toJson() {
        return super.toJson();
    }

    /**
     * Returns null whenever ExpectedLibsInfo.fromJson does, such as for null or malformed input;
     * otherwise it copies the parsed id, ABI, version and file hashes.
     */
    public static DefaultExpectedLibsInfo fromJson10(String json) {
        ExpectedLibsInfo expectedLibs = ExpectedLibsInfo.fromJson(json);
        if (expectedLibs == null) {
            return null;
        }
        return new DefaultExpectedLibsInfo(expectedLibs);
    }
}
