/*
 * Holds one Tab.TabEntry, fixed at construction, in a final field.
 */
package unnamed;

public class ActionHolder {
    final Tab.TabEntry action;

    public ActionHolder(Tab.TabEntry action) {
        this.action = action;
    }
}
