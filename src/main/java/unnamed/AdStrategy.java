/*
 * Gate that ConditionalEntry checks: isReady decides whether its pool's ads are offered.
 */
package unnamed;

public interface AdStrategy {
    String getName();

    boolean isReady();

    void start();

    void stop();
}
