/*
 * Describes one request to open the barcode scanner: the UI entry point that started it and an
 * optional label. Each entry point stores the statistics key of its matching EventLogger event
 * name, read once when the enum constants are built.
 */
package unnamed;

public class BarcodeEntry {

    public enum ScanEntryPoint {
        QRButton(EventLogger.EventName.SCAN_ENTRY_INPUT_BAR.getString()),
        OmniBar(EventLogger.EventName.SCAN_ENTRY_OMNI_BAR.getString()),
        ShortCut(EventLogger.EventName.SCAN_ENTRY_SHORT_CUT.getString()),
        SpeedDial(EventLogger.EventName.SCAN_ENTRY_SPDL.getString());

        private final String mStatKey;

        ScanEntryPoint(String statKey) {
            this.mStatKey = statKey;
        }

        public String getStatKey() {
            return this.mStatKey;
        }
    }

    public final ScanEntryPoint source;
    public final String label;

    public BarcodeEntry(ScanEntryPoint source) {
        this(source, null);
    }

    public BarcodeEntry(ScanEntryPoint source, String label) {
        this.source = source;
        this.label = label;
    }
}
