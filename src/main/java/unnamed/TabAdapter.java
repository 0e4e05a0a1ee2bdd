/*
 * Adds no behaviour of its own and hands the given Tab straight to TabHolder.
 */
package unnamed;

public class TabAdapter extends TabHolder {
    public TabAdapter(final Tab tabController) {
        super(tabController);
    }
}
