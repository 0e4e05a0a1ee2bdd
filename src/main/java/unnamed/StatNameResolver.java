package unnamed;

import java.util.HashMap;
import java.util.Map;

public class StatNameResolver {
    static enum StatKey {
        PV("Pv"), TIME("Time"), DW_REQUEST_ENTRANCE("DwReEntrance"), DW_REQUEST_SILENT("DwReSilent"), DOWNLOAD_CANCELED("DwCanceled"),
        DOWNLOAD_FAILED_ENTRANCE("DwFaEntrance"), DOWNLOAD_FAILED_SILENT("DwFaSilent");

        private String name;

        private StatKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    static enum ActionType {
        PLAYER("Player"), READER("Reader"), SCAN("Scan"), EZINE("Ezine"),
        SHARER("ShareWechat"), UNDEFINED("undefined");

        private String name;

        private ActionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }


    private static StatNameResolver instance = null;
    /**
     * Static, but filled by the private constructor, so it stays null until getInstance has run
     * once.
     */
    private static Map<String, ActionType> actionTypes = null;


    private StatNameResolver() {
        actionTypes = new HashMap<>();
        actionTypes.put("action://barcode", ActionType.SCAN);
        actionTypes.put("action://reader", ActionType.READER);
        actionTypes.put("action://player", ActionType.PLAYER);
        actionTypes.put("action://ezine", ActionType.EZINE);
        actionTypes.put("action://sharer", ActionType.SHARER);
    }

    public static StatNameResolver getInstance() {
        // Created on first use; later calls return the same instance.
        if (instance == null) {
            instance = new StatNameResolver();
        }

        return instance;
    }

    public String getPvKey(String plugin) {
        return getActionName(plugin) + StatKey.PV.getName();
    }

    public String getTimeKey(String plugin){
        return getActionName(plugin) + StatKey.TIME.getName();
    }

    public String getDwRequestEntranceKey(String plugin) {
        return getActionName(plugin) + StatKey.DW_REQUEST_ENTRANCE.getName();
    }

    /**
     * For an unknown plugin this gives "undefinedDwReSilent".
     */
    public String getDwRequestSilentKey(String plugin) {
        return getActionName(plugin) + StatKey.DW_REQUEST_SILENT.getName();
    }

    public String getDownloadCanceledKey(String plugin) {
        return getActionName(plugin) + StatKey.DOWNLOAD_CANCELED.getName();
    }

    public String getDownloadFailedEntranceKey(String plugin) {
        return getActionName(plugin) + StatKey.DOWNLOAD_FAILED_ENTRANCE.getName();
    }

    public String getDownloadFailedSilentKey(String plugin) {
        return getActionName(plugin) + StatKey.DOWNLOAD_FAILED_SILENT.getName();
    }

    private String getActionName(String plugin) {
        // The lookup is an exact match on the whole URL string, so a URL with any extra text, such
        // as a query, maps to UNDEFINED.
        ActionType actionType = plugin == null ? null : StatNameResolver.actionTypes.get(plugin);
        if (actionType == null) {
            actionType = ActionType.UNDEFINED;
        }
        return actionType.getName();
    }

}
