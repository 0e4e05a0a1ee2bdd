/*
 * Gives every instance a random UUID, fixed at construction, as its getTitle() value.
 */
package unnamed;

import java.util.UUID;

public abstract class UuidFlowItem extends BaseNewsItem {
    private final String uuid = UUID.randomUUID().toString();

    @Override
    public String getTitle() {
        return uuid;
    }
}
