/*
 * Strategy named "always" whose isReady is always true and whose start and stop do nothing.
 */
package unnamed;

public class AlwaysStrategy implements AdStrategy {
    @Override
    public String getName() {
        return "always";
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
