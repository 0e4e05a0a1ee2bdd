/*
 * Callback pair for a boolean state, one method for each value.
 */
package unnamed;

interface StateListener {
    void onTrue();

    void onFalse();
}
