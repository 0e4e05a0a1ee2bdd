/*
 * The full share list screen: it inflates share_more, binds its grid to a ShareMoreAdapter created
 * on attach, and closes through handleBack from the done area. It registers no listener itself;
 * ShareManager attaches the favourite grid's adapter so that choices made here reach the pinned
 * recents.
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

public class ShareMoreFragment extends ShareFragment {
    @Override
    protected BaseAdapter createAdapter(Context context, List<ShareTarget> targets) {
        return new ShareMoreAdapter(context, targets);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_more, container, false);
        final GridView grid = (GridView) view.findViewById(R.id.share_more_grid);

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
    public String getLayoutName() {
        return "share_more";
    }
}
