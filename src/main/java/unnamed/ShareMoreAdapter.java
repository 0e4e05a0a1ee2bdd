/*
 * Backs the full share list. It keeps the resolved targets in their given order, leaves out each
 * one ShareManager reports as pinned in the favourite grid, and renders each as an icon-and-label
 * cell tagged with its target for ShareFragment's click handling.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class ShareMoreAdapter extends BaseAdapter {
    protected final Context context;
    private final List<ShareTarget> targets;

    public ShareMoreAdapter(Context context, List<ShareTarget> targets) {
        this.context = context;
        this.targets = new ArrayList<ShareTarget>();

        filterTargets(targets);
    }

    private void filterTargets(List<ShareTarget> targets) {
        for (ShareTarget target : targets) {
            // Filtering happens once, at construction, so pins made after this adapter is built do
            // not show here until a new fragment attaches.
            if (!ShareManager.getInstance().isFavoriteTarget(target)) {
                this.targets.add(target);
            }
        }
    }

    @Override
    public int getCount() {
        return targets.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        if (cView == null) {
            cView = LayoutInflater.from(context).inflate(
                    R.layout.share_fragment_item, null);
        }

        ShareTarget target = targets.get(position);
        Drawable drawable = target.getIcon();
        CharSequence title = target.getLabel();

        // ShareFragment.onItemClick reads this tag to launch the tapped target.
        cView.setTag(target);

        ImageView image = (ImageView) cView.findViewById(
                R.id.share_fragment_item_icon);
        image.setImageDrawable(drawable);

        TextView textView = (TextView) cView.findViewById(
                R.id.share_fragment_item_title);
        textView.setText(title);

        return cView;
    }
}
