/*
 * Shows the pinned share grid by inflating share_favorite, binding its grid to the
 * ShareGridAdapter built in onAttach, and closing through handleBack when the done area is tapped.
 * The adapter is also registered as a listener on this fragment, so each recordable target chosen
 * here updates the adapter's own recent list.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.tencent.mtt.R;

import java.util.List;

public class FavoriteShareFragment extends ShareFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_favorite, container, false);
        final GridView grid = (GridView) view.findViewById(R.id.fav_list);

        // bindGrid uses the adapter created in onAttach, which the fragment lifecycle runs before
        // onCreateView.
        bindGrid(grid);

        view.findViewById(R.id.done_container)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBack();
                    }
                });
        return view;
    }

    @Override
    protected BaseAdapter createAdapter(Context context, List<ShareTarget> targets) {
        ShareGridAdapter adapter = new ShareGridAdapter(context, targets);
        addListener(adapter);

        return adapter;
    }

    @Override
    public String getLayoutName() {
        return "share_favorite";
    }
}
