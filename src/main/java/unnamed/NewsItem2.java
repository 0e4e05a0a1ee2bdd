/*
 * Shared contract for feed entries: a type tag, a read flag and a factory that yields the entry's
 * renderer. ItemType pairs each tag with a lowercase name.
 */
package unnamed;

public interface NewsItem2 {
    ItemType getType();

    boolean isRead();

    ItemFactory createFactory();

    enum ItemType {
        AD("ad"),
        DUMMY("dummy"),
        UNKNOWN("unknown"),
        OUPENGNEWS("oupengnews"),
        MEITU_ALBUM("meitu_album"),
        MEITU_HEADER("meitu_header"),
        MEITU_PHOTO("meitu_photo"),
        TIP("tip"),
        CARD("card"),
        NEW_ARRIVE_TIP("new_arrive_tip"),
        NEW_CONTENT_REFRESH_TIP("new_content_refresh_tip"),
        LAST_POSITION_TIP("last_position_tip"),
        HISTORY("history"),
        NOVEL_17K_ITEM("novel_17k_item"),
        NOVEL_17K_HEADER("novel_17k_header");

        String mTypeName;

        ItemType(String s) {
            mTypeName = s;
        }

        /**
         * Returns the name given to the constant, so HISTORY gives "history" and NOVEL_17K_ITEM
         * gives "novel_17k_item".
         */
        public String getTypeName() {
            return mTypeName;
        }
    }
}
