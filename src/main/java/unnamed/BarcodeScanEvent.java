package unnamed;

/**
 * Asks for the barcode scanner; fromOmniBar tells whether the omnibox asked.
 */
public class BarcodeScanEvent {
    public final boolean fromOmniBar;

    public BarcodeScanEvent(boolean fromOmniBar) {
        this.fromOmniBar = fromOmniBar;
    }
}
