/*
 * Immutable holder of one Target set at construction.
 */
package unnamed;

public class TargetHolder {

    public final Target target;

    public TargetHolder(Target _target) {
        target = _target;
    }
}
