/*
 * Callback receiving a flag that switches night mode on or off.
 */
package unnamed;

public interface NightModeListener {
    public void setNightMode(boolean night);
}
