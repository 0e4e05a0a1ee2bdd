/*
 * Base class for both share grids. On attach it queries the activities that accept a text/plain
 * ACTION_SEND built from the fragment arguments, turns each one into a ShareTarget, and asks the
 * subclass for an adapter. Subclasses inflate a view and call bindGrid. After that, a tap closes
 * the fragment, launches the tapped target with the same arguments, and notifies every registered
 * ShareListener when the target is recordable. Arguments must be set before attach, because both
 * the query and launch read getArguments.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.opera.android.utilities.DrarinoUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ShareFragment extends BaseFragment
        implements AdapterView.OnItemClickListener {
    /**
     * Listeners are kept in registration order and never removed; each recordable choice notifies
     * all of them.
     */
    private final List<ShareListener> listeners = new ArrayList<ShareFragment.ShareListener>();
    private BaseAdapter adapter;
    private Activity activity;

    public interface ShareListener {
        public void onTargetChosen(ShareTarget target);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // handleBack runs before launch, so the fragment is dismissed even when the target fails
        // to start.
        handleBack();

        // Relies on the adapter's getView having tagged each cell view with its ShareTarget.
        ShareTarget target = (ShareTarget) view.getTag();
        target.launch(getArguments());

        if (target.isRecordable()) {
            notifyTargetChosen(target);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The field is stored before loadTargets runs, because addWeChatTimeline reads this field
        // and not the parameter.
        this.activity = activity;
        this.adapter = createAdapter(activity, loadTargets(activity));
    }

    public BaseAdapter getAdapter() {
        return this.adapter;
    }

    private List<ResolveInfo> queryTargets(Activity activity) {
        Intent intent = ShareUtils.createShareIntent(getArguments());
        List<ResolveInfo> infos = activity.getPackageManager()
                .queryIntentActivities(intent, 0);
        addWeChatTimeline(infos);
        return infos;
    }

    protected List<ShareTarget> loadTargets(Activity activity) {
        List<ResolveInfo> infos = queryTargets(activity);
        List<ShareTarget> targets = new ArrayList<ShareTarget>(infos.size());
        ShareTargetFactory factory = new ShareTargetFactory();

        for (ResolveInfo info : infos) {
            ShareTarget target = factory.createTarget(activity, info);
            targets.add(target);
        }

        return targets;
    }

    protected abstract BaseAdapter createAdapter(Context context,
            List<ShareTarget> targets);

    public void addListener(ShareListener listener) {
        listeners.add(listener);
    }

    private void notifyTargetChosen(ShareTarget target) {
        for (ShareListener listener : listeners) {
            listener.onTargetChosen(target);
        }
    }

    /**
     * Must run after onAttach has created the adapter; before that the field is null.
     */
    protected void bindGrid(GridView grid) {
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    public abstract String getLayoutName();

    /**
     * If the com.tencent.mm package is installed, finds its ShareToTimeLineUI activity among the
     * image-share handlers. It inserts that entry into infos just before the first other
     * com.tencent.mm entry, or at the front when there is none.
     */
    private void addWeChatTimeline(List<ResolveInfo> infos) {
        if (infos == null) {
            return;
        }

        if (!DrarinoUtils.isPackageInstalled(activity, "com.tencent.mm")) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        PackageManager pm = activity.getPackageManager();
        ResolveInfo timeLine = null;
        ResolveInfo shareUi = null;

        // Activities that accept shared images
        List<ResolveInfo> wechatInfos = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo wechatInfo : wechatInfos) {
            if (wechatInfo.activityInfo.packageName.equals("com.tencent.mm")
                    && wechatInfo.activityInfo.name.contains("ShareToTimeLineUI")) {
                timeLine = wechatInfo;
                break;
            }
        }

        if (timeLine != null) {
            for (ResolveInfo info : infos) {
                if (info.activityInfo.packageName.equals("com.tencent.mm")
                        && !info.activityInfo.name.contains("ShareToTimeLineUI")) {
                    shareUi = info;
                    break;
                }
            }

            int index = 0;
            if (shareUi != null) {
                int shareUiIndex = infos.indexOf(shareUi);
                index = shareUiIndex;
            }

            // Example: with infos [A, mm.ShareImgUI, B], shareUi is at index 1, so the timeline
            // entry lands there, giving [A, timeline, mm.ShareImgUI, B]; with no other
            // com.tencent.mm entry, index stays 0.
            infos.add(index, timeLine);
        }
    }
}
