/*
 * Mutable boolean wrapper whose flag is given at construction and can change.
 */
package unnamed;

public class FlagHolder2 {
    public boolean flag;

    public FlagHolder2(boolean _flag) {
        flag = _flag;
    }
}
