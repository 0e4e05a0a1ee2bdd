/*
 * Keeps the turbo controller in step with user settings and app state. A listener registered on
 * the main event group when the class is initialized reacts to setting changes, network changes,
 * cache clearing and lifecycle events by pushing fresh values to the WifiTurboController instance.
 * The values are always re-read from SettingsManager rather than taken from the event, so the
 * controller sees the stored setting. Nothing is forwarded until this class has been loaded.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;

/**
 * Forwards image, compression and ad filter settings to the turbo controller.
 */
public class ImageSettings {

    static {
        // Runs once, on first use of ImageSettings, so events posted before the class loads are
        // not seen by this listener.
        EventDispatcher.register(new SettingsEventListener(), EventDispatcher.Group.Main);
    }

    /**
     * Maps the stored image mode to a load mode by identity comparison; any value other than
     * NO_IMAGES, LOW or MEDIUM, a null included, falls through to HIGH.
     */
    private static ImageLoadMode getImageMode() {
        SettingsManager.ImageMode mode = SettingsManager.getInstance().getImageMode();
        if (mode == SettingsManager.ImageMode.NO_IMAGES) {
            return ImageLoadMode.NO_IMAGES;
        } else {
            if (mode == SettingsManager.ImageMode.LOW) {
                return ImageLoadMode.LOW;
            } else if (mode == SettingsManager.ImageMode.MEDIUM){
                return ImageLoadMode.MEDIUM;
            } else {
                return ImageLoadMode.HIGH;
            }
        }
    }

    public static boolean isCompressionEnabled() {
        return SettingsManager.getInstance().isCompressionEnabled();
    }

    private static boolean isPopupBlockingEnabled() {
        return SettingsManager.getInstance().isAdFilterEnabled();
    }

    public static void applyIntValue(final int id) {
    }

    public static void applyStringValue(String on) {
    }

    public static void applyFlagValue(final boolean onOrOff,
                                      final String apiFlagName,
                                      final int cmsFlagId) {
    }

    /**
     * Subscriber object for the event dispatcher; its only instance is created by the static
     * initializer above.
     */
    static class SettingsEventListener {
        private SettingsEventListener() {
        }

        @Subscribe
        public void onSettingChanged(final SettingChangedEvent event) {
            // All three image-related keys recompute the level from the current stored mode, so
            // any of them changing yields the same single update.
            if ("image_mode".equals(event.key)
                    || "load_images".equals(event.key)
                    || "smart_no_image".equals(event.key)) {
                WifiTurboController.getInstance3().setImageLevel(ImageSettings.getImageMode());
            } else if (event.key.equals("compression")) {
                WifiTurboController.getInstance3().setMobileTurbo(isCompressionEnabled());
            } else if ("turbo_wifi_enable".equals(event.key)) {
                WifiTurboController.getInstance3().setMobileTurbo(isCompressionEnabled());
            } else if (event.key.equals("ad_filter_webpage_ads_and_block_popups")) {
                WifiTurboController.getInstance3().setWifiTurbo(isPopupBlockingEnabled());
            }
        }

        @Subscribe
        public void onConnectionChanged(final NetworkState state) {
            // Every network state change re-sends the compression flag, whatever the new state is.
            WifiTurboController.getInstance3().setMobileTurbo(isCompressionEnabled());
        }

        @Subscribe
        public void onCacheCleared(@SuppressWarnings("unused") PageDataClearEvent event) {
            // Clearing page data restarts the turbo controller so it does not keep working from
            // cleared state.
            WifiTurboController.getInstance3().startTurbo();
        }

        @Subscribe
        public void onLifecycleChanged(final LifecycleEvent event) {
            // Only PAUSE and RESUME change the data-active flag; any other lifecycle state is
            // ignored.
            if (event.state == LifecycleEvent.AppState.PAUSE) {
                WifiTurboController.getInstance3().setDataActive(false);
            } else if (event.state == LifecycleEvent.AppState.RESUME) {
                WifiTurboController.getInstance3().setDataActive(true);
            }
        }
    }
}
