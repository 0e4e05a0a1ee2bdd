/*
 * Adds int and String values to the boolean callbacks, and each setter returns a listener for
 * chaining.
 */
package unnamed;

interface ValueListener extends StateListener {
    ValueListener setValue(int value);

    ValueListener setValue(String value);
}
