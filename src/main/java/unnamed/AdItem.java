/*
 * One ad slot in the feed, tagged with a random UUID. It counts as read only after a non-null ad
 * unit has been stored, and it renders through an AdItemFactory.
 */
package unnamed;

import java.util.UUID;

public class AdItem implements NewsItem2 {
    private String uuid;
    private boolean loaded;
    private AdObject adUnit;

    public AdItem() {
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public ItemType getType() {
        return ItemType.AD;
    }

    @Override
    public final boolean isRead() {
        return loaded;
    }

    @Override
    public ItemFactory createFactory() {
        return new AdItemFactory(this);
    }

    public AdObject getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(AdObject adObject) {
        // Only the first non-null unit is kept and later calls are ignored. A null argument leaves
        // the slot empty and unread, so a later call can still fill it.
        if (adUnit == null) {
            adUnit = adObject;
            loaded = adObject != null;
        }
    }
}
