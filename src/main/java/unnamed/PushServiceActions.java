/*
 * Declares the four commands that a push service controller must accept.
 */
package unnamed;

public interface PushServiceActions {

    void start(String uid, boolean useTestServer);

    void stop();

    void reset();

    void schedule();

}
