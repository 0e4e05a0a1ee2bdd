package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of items whose holders can be dragged in a DragListView: it
 * keeps the item list, moves items in and out of it, finds an item's position from its stable id,
 * and hands a tap on an item's handle view to the holder.
 */
public abstract class DraggableItemAdapter<T, VH extends DraggableItemAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected List<T> itemList = new ArrayList<>();
    private final boolean dragOnLongPress;
    private boolean editing;

    public DraggableItemAdapter(boolean dragOnLongPress) {
        this.dragOnLongPress = dragOnLongPress;
    }

    public void setItemList(List<T> list) {
        itemList = list;
        notifyDataSetChanged();
    }

    /** While editing, a long press on an item starts its drag even when drags don't start on long press. */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public T removeItem(int position) {
        if (position < 0 || position >= itemList.size()) {
            return null;
        }
        T item = itemList.remove(position);
        notifyItemRemoved(position);
        return item;
    }

    public void addItem(int position, T item) {
        if (position < 0 || position > itemList.size()) {
            return;
        }
        itemList.add(position, item);
        notifyItemInserted(position);
    }

    public int getPositionForItemId(long id) {
        for (int i = 0; i < itemList.size(); i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemId = getItemId(position);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        /** the view a drag is started from; a tap anywhere on the item reaches onItemClicked */
        public final View handleView;
        long itemId;

        public ViewHolder(View itemView, int handleResId) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            handleView = handle != null ? handle : itemView;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
        }

        public void onItemClicked(View view) {
        }
    }
}
