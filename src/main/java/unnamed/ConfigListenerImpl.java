/*
 * Empty final implementation of the turbo controller's config listener interface.
 */
package unnamed;

final class ConfigListenerImpl implements TurboController.ConfigListener {
}
