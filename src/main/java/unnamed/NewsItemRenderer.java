/*
 * Contract for objects that bind a feed entry into a card view holder, plus the ViewType table
 * that maps each kind of row to its layout. A view type is identified by its enum ordinal, so
 * getValue and fromValue round-trip through declaration order. createView inflates the layout,
 * except for FOOTER, which builds a FooterView in code. ViewTypeHolder resolves an ordinal once
 * and creates views for it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.R;

public interface NewsItemRenderer {

    String getKey();

    void bindItem(CardAdapter.CardViewHolder holder, int position, NewsChannelFeed feed);

    void bindHeader(CardAdapter.CardViewHolder holder, NewsChannelFeed feed);

    int getViewType();

    ViewType getLayoutType();

    enum ViewType {
        DUMMY(R.layout.news_item_placeholder),
        /**
         * Layout id 0 is never inflated because this constant overrides createView.
         */
        FOOTER(0) {
            @Override
            public View createView(Context context, ViewGroup viewGroup) {
                return new FooterView(context);
            }
        },
        TIP_NEW_CONTENT(R.layout.news_item_tip_newcontent),
        TIP_LAST_POSITION(R.layout.news_item_tip_lastposition),
        NEWS_TEXT(R.layout.news_item_noimage),
        NEWS_ONE_IMAGE(R.layout.news_item_oneimage),
        NEWS_THREE_IMAGE(R.layout.news_item_threeimage),
        NEWS_RECOMMEND(R.layout.news_item_recommend),
        NEWS_STICK_TOP(R.layout.news_item_stick_top),
        NEWS_VIDEO(R.layout.news_item_video),
        NEWS_YOUKU_VIDEO(R.layout.news_item_youku_video),
        MEITU_HEADER(R.layout.news_item_meitu_header),
        MEITU_CONTENT(R.layout.news_item_meitu),
        MEITU_DUMMY(R.layout.news_item_meitu_placeholder),
        NEWS_AD(R.layout.ad_item_placeholder),
        MEITU_AD(R.layout.ad_item_placeholder),
        JOKE(R.layout.joke_item_joke),
        JOKE_SUBJECT(R.layout.joke_item_subject),
        CARD(R.layout.card_item_placeholder),
        HISTORY(R.layout.history_folder_item),
        DRARINO_17k_NOVEL(R.layout.novel_item_17k),
        DRARINO_17k_HEADER(R.layout.novel_item_17k_header);

        private int layoutID;

        /**
         * Linear search by ordinal; a value outside the range, such as -1 or 99, returns null.
         */
        public static ViewType fromValue(int ordinal) {
            for (ViewType viewType : values()) {
                if (viewType.ordinal() == ordinal) {
                    return viewType;
                }
            }
            return null;
        }

        ViewType(int value) {
            layoutID = value;
        }

        /**
         * Reordering or inserting constants changes every later value; NEWS_TEXT, for example, is
         * 4 with the current order.
         */
        public int getValue() {
            return ordinal();
        }

        public View createView(Context context, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(layoutID, parent, false);
        }
    }

    class ViewTypeHolder {
        ViewType viewType;

        public ViewTypeHolder(int ordinal) {
            viewType = ViewType.fromValue(ordinal);
        }

        /**
         * Returns null when the ordinal matched no constant, rather than inflating anything.
         */
        public View createView2(Context context, ViewGroup parent) {
            return viewType != null ? viewType.createView(context, parent) : null;
        }
    }
}
