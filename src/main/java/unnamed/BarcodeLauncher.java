package unnamed;

import android.content.Context;
import android.os.Build;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.PermissionUtils;

public class BarcodeLauncher {

    private static BarcodeLauncher instance;
    private final Context context;

    /**
     * Must run before any scan event is to be handled, since the listener is registered only by
     * the constructor.
     */
    public static void init(Context activity) {
        BarcodeLauncher.instance = new BarcodeLauncher(activity);
    }

    private static void openBarcodeScanner(
            final BarcodeEntry.ScanEntryPoint entryPoint, final String title
    ) {
        // On API level 23 and above, logging and opening happen only in the camera permission
        // callback's onGranted, and a denial does nothing. Older levels skip the request and log
        // and open at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.requestCameraPermissions(
                    new PermissionUtils.ChangeHmgListener() {
                        @Override
                        public void onDenied() {
                        }

                        @Override
                        public void onGranted() {
                            assert entryPoint != null;
                            EventLogger.logScoped(
                                    EventLogger.Scope.UI, true, entryPoint.getStatKey());
                            UrlDispatcher2.getInstance().openUrl("action://barcode");
                        }
                    }
            );
        } else {
            assert entryPoint != null;
            EventLogger.logScoped(EventLogger.Scope.UI, true, entryPoint.getStatKey());
            UrlDispatcher2.getInstance().openUrl("action://barcode");
        }
    }

    private BarcodeLauncher(Context context) {
        this.context = context;
        EventDispatcher.register(
                new BarcodeEventListener(),
                EventDispatcher.Group.Main);
    }

    class BarcodeEventListener {
        private BarcodeEventListener() {}

        @Subscribe
        public void onRequest(BarcodeScanEvent event) {
            // Omni bar requests map to OmniBar and every other request maps to QRButton. No label
            // is set, so the entry's label is null.
            BarcodeEntry.ScanEntryPoint scanPoint = null;
            if (event.fromOmniBar) {
                scanPoint = BarcodeEntry.ScanEntryPoint.OmniBar;
            } else {
                scanPoint = BarcodeEntry.ScanEntryPoint.QRButton;
            }
            BarcodeEntry entry = new BarcodeEntry(scanPoint);
            onScan(entry);
        }

        @Subscribe
        public void onScan(BarcodeEntry entry) {
            openBarcodeScanner(entry.source, entry.label);
        }
    }
}
