/*
 * Carries one scroll request: a ratio that can change after construction, plus fixed smooth and
 * from-user flags.
 */
package unnamed;

/**
 * Params of Scroll operation
 */
public class ScrollParams {
    public float ratio;
    public final boolean smooth;
    public final boolean fromUser;

    public ScrollParams(float ratio, boolean smooth, boolean fromUser) {
        this.ratio = ratio;
        this.smooth = smooth;
        this.fromUser = fromUser;
    }
}
