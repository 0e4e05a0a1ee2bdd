package unnamed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

/**
 * The list of one news channel's cards. Its feed view saves and restores the list's scroll state
 * through it, so the state calls are public here.
 */
public class NewsRecyclerView extends RecyclerView {

    public NewsRecyclerView(Context context) {
        super(context);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
